package iaik.pkcs.pkcs11.provider;

import java.security.Key;
import java.util.Arrays;
import java.util.Objects;

/**
 * Identity of a key and what it is used for as a map key: keys with equal algorithm, format and
 * encoding are the same key; a key without an encoding is only itself.
 */
public final class KeyIdentity {

    private final Key key;

    private final String algorithm;

    private final String format;

    private final byte[] encoding;

    private final Object usage;

    public KeyIdentity(Key key, Object usage) {
        this.key = key;
        this.usage = usage;
        algorithm = key.getAlgorithm();
        format = key.getFormat();
        encoding = key.getEncoded();
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof KeyIdentity)) {
            return false;
        }
        KeyIdentity other = (KeyIdentity) obj;
        if (!Objects.equals(usage, other.usage)) {
            return false;
        }
        if (encoding == null || other.encoding == null) {
            return key == other.key;
        }
        return Objects.equals(algorithm, other.algorithm) && Objects.equals(format, other.format)
            && Arrays.equals(encoding, other.encoding);
    }

    public int hashCode() {
        return (encoding == null) ? System.identityHashCode(key) : Arrays.hashCode(encoding);
    }
}
