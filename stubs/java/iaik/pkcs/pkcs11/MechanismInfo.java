/* Stand-in for the PKCS#11 wrapper library (not available): the features of a mechanism. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.CK_MECHANISM_INFO;

/**
 * What a token offers for a mechanism (C_GetMechanismInfo: CKF_ feature flags and key sizes), or,
 * built empty and set by the caller, what a caller needs of it.
 */
public class MechanismInfo {

    private long flags_;
    private long minKeySize_;
    private long maxKeySize_;

    public MechanismInfo() {
    }

    MechanismInfo(CK_MECHANISM_INFO info) {
        flags_ = info.flags;
        minKeySize_ = info.ulMinKeySize;
        maxKeySize_ = info.ulMaxKeySize;
    }

    /** The features of both, with the key size range covering both. */
    public MechanismInfo or(MechanismInfo other) {
        MechanismInfo result = new MechanismInfo();
        result.flags_ = flags_ | other.flags_;
        result.minKeySize_ = Math.min(minKeySize_, other.minKeySize_);
        result.maxKeySize_ = Math.max(maxKeySize_, other.maxKeySize_);
        return result;
    }

    /**
     * True if every feature set in the required info is set here and the required key sizes (where
     * set, i.e. not 0) lie in this key size range.
     */
    public boolean supports(MechanismInfo required) {
        if ((flags_ & required.flags_) != required.flags_) {
            return false;
        }
        if (required.minKeySize_ != 0 && required.minKeySize_ < minKeySize_) {
            return false;
        }
        return required.maxKeySize_ == 0 || required.maxKeySize_ <= maxKeySize_;
    }

    public void setMinKeySize(int minKeySize) {
        minKeySize_ = minKeySize;
    }

    public void setMaxKeySize(int maxKeySize) {
        maxKeySize_ = maxKeySize;
    }

    private boolean isSet(long flag) {
        return (flags_ & flag) != 0;
    }

    private void set(long flag, boolean value) {
        flags_ = value ? (flags_ | flag) : (flags_ & ~flag);
    }

    public boolean isEncrypt() {
        return isSet(PKCS11Constants.CKF_ENCRYPT);
    }

    public boolean isDecrypt() {
        return isSet(PKCS11Constants.CKF_DECRYPT);
    }

    public boolean isDigest() {
        return isSet(PKCS11Constants.CKF_DIGEST);
    }

    public boolean isSign() {
        return isSet(PKCS11Constants.CKF_SIGN);
    }

    public boolean isSignRecover() {
        return isSet(PKCS11Constants.CKF_SIGN_RECOVER);
    }

    public boolean isVerify() {
        return isSet(PKCS11Constants.CKF_VERIFY);
    }

    public boolean isVerifyRecover() {
        return isSet(PKCS11Constants.CKF_VERIFY_RECOVER);
    }

    public boolean isWrap() {
        return isSet(PKCS11Constants.CKF_WRAP);
    }

    public boolean isUnwrap() {
        return isSet(PKCS11Constants.CKF_UNWRAP);
    }

    public boolean isDerive() {
        return isSet(PKCS11Constants.CKF_DERIVE);
    }

    public void setEncrypt(boolean value) {
        set(PKCS11Constants.CKF_ENCRYPT, value);
    }

    public void setDecrypt(boolean value) {
        set(PKCS11Constants.CKF_DECRYPT, value);
    }

    public void setDigest(boolean value) {
        set(PKCS11Constants.CKF_DIGEST, value);
    }

    public void setSign(boolean value) {
        set(PKCS11Constants.CKF_SIGN, value);
    }

    public void setVerify(boolean value) {
        set(PKCS11Constants.CKF_VERIFY, value);
    }

    public void setVerifyRecover(boolean value) {
        set(PKCS11Constants.CKF_VERIFY_RECOVER, value);
    }

    public void setGenerate(boolean value) {
        set(PKCS11Constants.CKF_GENERATE, value);
    }

    public void setGenerateKeyPair(boolean value) {
        set(PKCS11Constants.CKF_GENERATE_KEY_PAIR, value);
    }

    public void setWrap(boolean value) {
        set(PKCS11Constants.CKF_WRAP, value);
    }

    public void setUnwrap(boolean value) {
        set(PKCS11Constants.CKF_UNWRAP, value);
    }

    public void setDerive(boolean value) {
        set(PKCS11Constants.CKF_DERIVE, value);
    }
}
