/* Stand-in for the crypto and ASN.1 library (not available): X.509 extension parse error. */
package iaik.x509;

/** Thrown when an X.509 certificate extension cannot be built from its encoded value. */
public class X509ExtensionInitException extends X509ExtensionException {

    private static final long serialVersionUID = 1L;

    public X509ExtensionInitException(String message) {
        super(message);
    }
}
