/* Stand-in for the PKCS#11 wrapper library (not available): its checked exception. */
package iaik.pkcs.pkcs11;

/** An error of a token operation, possibly wrapping the exception that caused it. */
public class TokenException extends Exception {

    private final Exception encapsulatedException_;

    public TokenException(String message) {
        super(message);
        encapsulatedException_ = null;
    }

    public TokenException(Exception encapsulatedException) {
        super(encapsulatedException == null ? null : encapsulatedException.toString(), encapsulatedException);
        encapsulatedException_ = encapsulatedException;
    }

    /** The wrapped exception, or null. */
    public Exception getEncapsulatedException() {
        return encapsulatedException_;
    }
}
