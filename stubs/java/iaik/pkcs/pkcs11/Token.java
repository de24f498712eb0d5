/* Stand-in for the PKCS#11 wrapper library (not available): the token in a slot. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.PKCS11;

/** The token present in a slot. */
public class Token {

    private final Slot slot_;

    Token(Slot slot) {
        slot_ = slot;
    }

    public Slot getSlot() {
        return slot_;
    }

    private PKCS11 pkcs11() {
        return slot_.getModule().getPKCS11();
    }

    /** C_GetTokenInfo. */
    public TokenInfo getTokenInfo() throws TokenException {
        try {
            return new TokenInfo(pkcs11().C_GetTokenInfo(slot_.getSlotID()), slot_);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /** True if the token has CKF_LOGIN_REQUIRED set. */
    public boolean isLoginRequired() throws TokenException {
        return getTokenInfo().isLoginRequired();
    }

    /** C_GetMechanismList. */
    public Mechanism[] getMechanismList() throws TokenException {
        long[] codes;
        try {
            codes = pkcs11().C_GetMechanismList(slot_.getSlotID());
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
        Mechanism[] mechanisms = new Mechanism[codes.length];
        for (int i = 0; i < codes.length; i++) {
            mechanisms[i] = Mechanism.get(codes[i]);
        }
        return mechanisms;
    }

    /** C_GetMechanismInfo. */
    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        try {
            return new MechanismInfo(pkcs11().C_GetMechanismInfo(slot_.getSlotID(), mechanism.getMechanismCode()));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /**
     * C_OpenSession. Application data and notify callbacks are not passed through the JDK's
     * binding here; both must be null.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        // This stub throws IllegalArgumentException for non-null application data or a notify
        // callback, while the IAIK wrapper passes both on to the module.
        if (application != null || notify != null) {
            throw new IllegalArgumentException("Session application data and notify callbacks are not supported.");
        }
        long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0)
            | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
        try {
            return new Session(this, pkcs11().C_OpenSession(slot_.getSlotID(), flags, null, null));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /** Tokens are equal when they are in the same slot. */
    public boolean equals(Object other) {
        return (other instanceof Token) && ((Token) other).slot_.equals(slot_);
    }

    public int hashCode() {
        return slot_.hashCode();
    }
}
