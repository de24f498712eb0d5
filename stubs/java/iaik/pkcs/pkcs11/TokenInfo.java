/* Stand-in for the PKCS#11 wrapper library (not available): the token information. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

/** What C_GetTokenInfo tells about a token; strings are trimmed. */
public class TokenInfo {

    private final String label_;
    private final String manufacturerID_;
    private final String model_;
    private final String serialNumber_;
    private final long flags_;
    private final long freePublicMemory_;
    private final long freePrivateMemory_;

    TokenInfo(CK_TOKEN_INFO info, Slot slot) {
        label_ = slot.text(info.label);
        manufacturerID_ = slot.text(info.manufacturerID);
        model_ = slot.text(info.model);
        serialNumber_ = slot.text(info.serialNumber);
        flags_ = info.flags;
        freePublicMemory_ = info.ulFreePublicMemory;
        freePrivateMemory_ = info.ulFreePrivateMemory;
    }

    public String getLabel() {
        return label_;
    }

    public String getManufacturerID() {
        return manufacturerID_;
    }

    public String getModel() {
        return model_;
    }

    public String getSerialNumber() {
        return serialNumber_;
    }

    public long getFreePublicMemory() {
        return freePublicMemory_;
    }

    public long getFreePrivateMemory() {
        return freePrivateMemory_;
    }

    private boolean isSet(long flag) {
        return (flags_ & flag) != 0;
    }

    public boolean isRNG() {
        return isSet(PKCS11Constants.CKF_RNG);
    }

    /**
     * Package-private in this stub, so outside code reaches the flag only through
     * Token.isLoginRequired, unlike the library's TokenInfo, where isLoginRequired is public.
     */
    boolean isLoginRequired() {
        return isSet(PKCS11Constants.CKF_LOGIN_REQUIRED);
    }

    public boolean isProtectedAuthenticationPath() {
        return isSet(PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH);
    }

    public boolean isUserPinFinalTry() {
        return isSet(PKCS11Constants.CKF_USER_PIN_FINAL_TRY);
    }

    public boolean isUserPinLocked() {
        return isSet(PKCS11Constants.CKF_USER_PIN_LOCKED);
    }

    public boolean isSoPinFinalTry() {
        return isSet(PKCS11Constants.CKF_SO_PIN_FINAL_TRY);
    }

    public boolean isSoPinLocked() {
        return isSet(PKCS11Constants.CKF_SO_PIN_LOCKED);
    }
}
