package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base of the key derivations: derives the key on the token (C_DeriveKey) with the subclass'
 * mechanism from the base key of a PKCS11KeyGenerationSpec, after the spec's template.
 */
public abstract class PKCS11KeyDerivation extends PKCS11KeyGenerator {

    /** The feature the token must offer for the mechanism: derivation. */
    protected MechanismInfo getMechanismFeature() {
        MechanismInfo feature = new MechanismInfo();
        // Only derivation is required here, not generation as in the base class.
        feature.setDerive(true);
        return feature;
    }

    /** A key size names no base key, so this always fails. */
    protected void engineInit(int keysize, SecureRandom random) {
        // It is unchecked because this engine method declares nothing, so KeyGenerator.init(int)
        // passes it on.
        throw new InvalidParameterException(
            "A PKCS11KeyGenerationSpec with a base key has to be provided");
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        // A spec without a base key is refused before the base class opens or logs in a session.
        if (!(params instanceof PKCS11KeyGenerationSpec)
            || ((PKCS11KeyGenerationSpec) params).getBaseKey() == null) {
            throw new InvalidAlgorithmParameterException(
                "A PKCS11KeyGenerationSpec with a base key has to be provided");
        }
        super.engineInit(params, random);
    }

    protected iaik.pkcs.pkcs11.objects.SecretKey createKeyObject(Session session)
        throws TokenException {
        // The base key is on the spec's token, since setBaseKey took the token manager from it.
        return (iaik.pkcs.pkcs11.objects.SecretKey) session.deriveKey(getMechanism(),
            keyGenerationSpec_.getBaseKey().getKeyObject(),
            keyGenerationSpec_.getSecretKeyTemplate());
    }
}
