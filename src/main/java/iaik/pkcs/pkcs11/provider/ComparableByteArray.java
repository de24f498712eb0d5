package iaik.pkcs.pkcs11.provider;

import java.util.Arrays;

/**
 * A byte array as a map key, equal to another by content.
 */
public final class ComparableByteArray {

    private final byte[] bytes;

    public ComparableByteArray(byte[] bytes) {
        // The array is kept, not copied, so changing it later changes the hash of a key already in
        // a map.
        this.bytes = bytes;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ComparableByteArray)
            && Arrays.equals(bytes, ((ComparableByteArray) obj).bytes);
    }

    /**
     * This agrees with equals: equal contents give equal hashes, and a null array hashes to 0.
     */
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
