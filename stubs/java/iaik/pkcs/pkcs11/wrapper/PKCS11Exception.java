/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 function's error code. */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/** A PKCS#11 call returned a CKR_ code other than CKR_OK; the message is the CKR_ name. */
public class PKCS11Exception extends TokenException {

    private final long errorCode_;

    public PKCS11Exception(long errorCode) {
        // the JDK's exception knows the CKR_ names
        super(new sun.security.pkcs11.wrapper.PKCS11Exception(errorCode, null).getMessage());
        errorCode_ = errorCode;
    }

    /** The CKR_ code. */
    public long getErrorCode() {
        return errorCode_;
    }
}
