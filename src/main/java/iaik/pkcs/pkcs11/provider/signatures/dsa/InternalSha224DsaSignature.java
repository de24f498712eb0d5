/*
 * Has the token both hash with SHA224 and sign with DSA, with signatures leaving as DER.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;

public class InternalSha224DsaSignature extends InternalDsaSignature
{
    protected static String SIGNATURE_ALGORITHM_NAME = "SHA224withDSA";

    public InternalSha224DsaSignature()
    {
        super(SIGNATURE_ALGORITHM_NAME);
    }

    /**
     * The parent uses this one mechanism for both signing and verifying.
     */
    @Override
    protected Mechanism getMechanism()
    {
        // CKM_DSA_SHA224
        return Mechanism.get(19L);
    }
}
