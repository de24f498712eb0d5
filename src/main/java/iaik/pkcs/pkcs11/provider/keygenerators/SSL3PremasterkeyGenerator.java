/*
 * Configures a PKCS#11 key generator for the SSL 3 pre-master key mechanism that can only be
 * initialized with a PKCS11SSL3PreMasterKeyGenerationSpec, since the key-size form of engineInit
 * always throws. Initialization stores the spec and its token manager, puts the spec's version
 * parameter on the cached mechanism, and then calls initializePkcs11Operation before setting
 * initialized_.
 */
package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generic provider for CKM_SSL3_PRE_MASTER_KEY_GEN key generators.
 */
public class SSL3PremasterkeyGenerator extends PKCS11KeyGenerator
{

    private Mechanism mechanism;
    /**
     * Synchronized so that concurrent first calls create only one Mechanism for this generator
     * instance.
     */
    protected synchronized Mechanism getMechanism()
    {
        if (mechanism == null) mechanism = Mechanism.get(PKCS11Constants.CKM_SSL3_PRE_MASTER_KEY_GEN);
        return mechanism;
    }
    protected String getAlgorithmName()
    {
        return "SSL3/PreMaster";
    }

    protected void engineInit(int keysize, SecureRandom random) throws InvalidParameterException
    {
        throw new InvalidParameterException("PKCS11SSL3PreMasterKeyGenerationSpec have to be provided");
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
    {
        // A null spec also fails the instanceof test and is rejected here.
        if (!(params instanceof PKCS11SSL3PreMasterKeyGenerationSpec)) throw new InvalidParameterException("PKCS11SSL3PreMasterKeyGenerationSpec have to be provided");
        keyGenerationSpec_ = (PKCS11KeyGenerationSpec) params;
        tokenManager_ = keyGenerationSpec_.getTokenManager();

        Mechanism mechanism = getMechanism();
        // The parameter is set on the shared cached mechanism, so each re-initialization replaces
        // the version from the previous one.
        mechanism.setParameters(((PKCS11SSL3PreMasterKeyGenerationSpec) keyGenerationSpec_).getVersionParameter());

        initializePkcs11Operation();
        initialized_ = true;
    }
}
