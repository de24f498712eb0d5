#!/bin/bash
# Stand-in for a hardware PKCS#11 token: makes a fresh SoftHSM2 token (Debian's softhsm2) for
# the tests and the example. Usage: make-token.sh DIR SO_PIN USER_PIN
# Writes DIR/softhsm2.conf with its token directory DIR/tokens; point SOFTHSM2_CONF at that file.
set -e
dir="$1"; so_pin="$2"; user_pin="$3"
rm -rf "$dir"
mkdir -p "$dir/tokens"
cat > "$dir/softhsm2.conf" <<CONF
directories.tokendir = $dir/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
CONF
SOFTHSM2_CONF="$dir/softhsm2.conf" softhsm2-util --init-token --free --label "Security Token" \
  --so-pin "$so_pin" --pin "$user_pin" > /dev/null
echo "SoftHSM2 token made in $dir"
