/* Stand-in for the crypto and ASN.1 library (not available): RFC 2253 name error. */
package iaik.utils;

/** Thrown when a name cannot be read or written in RFC 2253 form. */
public class RFC2253NameParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public RFC2253NameParserException(String message) {
        super(message);
    }
}
