/* Stand-in for the PKCS#11 wrapper library (not available): the session states. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/** A CKS_ session state; equal states have the same code. */
public class State {

    public static final State RO_PUBLIC_SESSION = new State(PKCS11Constants.CKS_RO_PUBLIC_SESSION);
    public static final State RO_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RO_USER_FUNCTIONS);
    public static final State RW_PUBLIC_SESSION = new State(PKCS11Constants.CKS_RW_PUBLIC_SESSION);
    public static final State RW_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RW_USER_FUNCTIONS);
    public static final State RW_SO_FUNCTIONS = new State(PKCS11Constants.CKS_RW_SO_FUNCTIONS);

    private final long code_;

    State(long code) {
        code_ = code;
    }

    public boolean equals(Object other) {
        return (other instanceof State) && ((State) other).code_ == code_;
    }

    public int hashCode() {
        return Long.hashCode(code_);
    }
}
