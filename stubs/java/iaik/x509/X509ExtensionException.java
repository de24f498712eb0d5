/* Stand-in for the crypto and ASN.1 library (not available): X.509 extension error. */
package iaik.x509;

import java.security.GeneralSecurityException;

/** Thrown on an error with an X.509 certificate extension. */
public class X509ExtensionException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public X509ExtensionException(String message) {
        super(message);
    }
}
