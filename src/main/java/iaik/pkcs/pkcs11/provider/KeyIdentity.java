package iaik.pkcs.pkcs11.provider;

import java.security.Key;
import java.util.Arrays;
import java.util.Objects;

/**
 * Identity of a key as a map key: keys with equal algorithm, format and encoding are the same
 * key; a key without an encoding is only itself.
 */
public final class KeyIdentity {

    private final Key key;

    private final String algorithm;

    private final String format;

    private final byte[] encoding;

    public KeyIdentity(Key key) {
        this.key = key;
        algorithm = key.getAlgorithm();
        format = key.getFormat();
        // getEncoded is read once here, so a key changed afterwards keeps its old identity.
        encoding = key.getEncoded();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KeyIdentity)) {
            return false;
        }
        KeyIdentity other = (KeyIdentity) obj;
        // If either side lacks an encoding, only the very same key object matches.
        if (encoding == null || other.encoding == null) {
            return key == other.key;
        }
        return Objects.equals(algorithm, other.algorithm) && Objects.equals(format, other.format)
            && Arrays.equals(encoding, other.encoding);
    }

    public int hashCode() {
        // Algorithm and format are left out of the hash, which equals still allows, because equal
        // encodings hash alike.
        return (encoding == null) ? System.identityHashCode(key) : Arrays.hashCode(encoding);
    }
}
