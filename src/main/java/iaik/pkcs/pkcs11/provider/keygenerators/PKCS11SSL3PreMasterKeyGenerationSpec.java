package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.parameters.VersionParameters;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * Spec for an SSL 3 pre-master secret (CKM_SSL3_PRE_MASTER_KEY_GEN): the template of the key
 * and the client's SSL version, e.g. 3.0.
 */
public class PKCS11SSL3PreMasterKeyGenerationSpec extends PKCS11KeyGenerationSpec {

    /** The client's SSL version. */
    protected int majorVersion_;

    /**
     * The minor part of the version, e.g. 0 for SSL 3.0.
     */
    protected int minorVersion_;

    public PKCS11SSL3PreMasterKeyGenerationSpec(TokenManager tokenManager,
        SecretKey secretKeyTemplate, int majorVersion, int minorVersion, boolean useROSession,
        boolean useUserSession) {
        super(tokenManager, secretKeyTemplate, useROSession, useUserSession);
        // The version numbers are stored as given and not checked.
        majorVersion_ = majorVersion;
        minorVersion_ = minorVersion;
    }

    /**
     * This is for the default token, like the base class's template-only constructor.
     */
    public PKCS11SSL3PreMasterKeyGenerationSpec(SecretKey secretKeyTemplate, int majorVersion,
        int minorVersion) {
        super(secretKeyTemplate);
        majorVersion_ = majorVersion;
        minorVersion_ = minorVersion;
    }

    /** The version as the mechanism's parameter. */
    public Parameters getVersionParameter() {
        // A new parameter object is made on each call, e.g. (3, 0) for SSL 3.0.
        return new VersionParameters(majorVersion_, minorVersion_);
    }
}
