/* Stand-in for the PKCS#11 wrapper library (not available): a version parameter. */
package iaik.pkcs.pkcs11.parameters;

import sun.security.pkcs11.wrapper.CK_VERSION;

/** CK_VERSION, e.g. the client version of CKM_SSL3_PRE_MASTER_KEY_GEN. */
public class VersionParameters implements Parameters {

    private final int major_;
    private final int minor_;

    public VersionParameters(int major, int minor) {
        major_ = major;
        minor_ = minor;
    }

    public Object toCkParameter() {
        return new CK_VERSION(major_, minor_);
    }
}
