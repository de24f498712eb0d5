/* Stand-in for the crypto and ASN.1 library (not available): EC decoding error. */
package iaik.security.ec.errorhandling;

/** Thrown when an encoded elliptic curve point cannot be decoded. */
public class DecodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public DecodingException(String message) {
        super(message);
    }
}
