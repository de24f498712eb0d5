/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 coding error. */
package iaik.asn1;

/** Thrown when an ASN.1 value cannot be encoded or decoded, or has not the expected structure. */
public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CodingException(String message) {
        super(message);
    }
}
