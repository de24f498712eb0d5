/* Stand-in for the crypto and ASN.1 library (not available): the provider's settings. */
package iaik.security.provider;

/** Settings of the crypto library. */
public final class IAIK {

    /** Whether PKCS#5 unpadding checks every padding byte, not only the last one. */
    private static final boolean CHECK_PKCS5_PADDING_BYTES = true;

    private IAIK() {
    }

    public static boolean getCheckPKCS5PaddingBytes() {
        return CHECK_PKCS5_PADDING_BYTES;
    }
}
