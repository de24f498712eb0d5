/* Stand-in for the PKCS#11 wrapper library (not available): the session information. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;

/** What C_GetSessionInfo tells about a session. */
public class SessionInfo {

    private final State state_;
    private final long flags_;

    SessionInfo(CK_SESSION_INFO info) {
        state_ = new State(info.state);
        flags_ = info.flags;
    }

    public State getState() {
        return state_;
    }

    public boolean isRwSession() {
        return (flags_ & PKCS11Constants.CKF_RW_SESSION) != 0;
    }
}
