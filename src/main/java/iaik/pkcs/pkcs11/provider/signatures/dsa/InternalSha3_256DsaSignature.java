/*
 * Has the token both hash with SHA3-256 and sign with DSA, with signatures leaving as DER.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;

public class InternalSha3_256DsaSignature extends InternalDsaSignature
{
    protected static String SIGNATURE_ALGORITHM_NAME = "SHA3-256withDSA";

    public InternalSha3_256DsaSignature()
    {
        super(SIGNATURE_ALGORITHM_NAME);
    }

    /**
     * The parent uses this one mechanism for both signing and verifying.
     */
    @Override
    protected Mechanism getMechanism()
    {
        // CKM_DSA_SHA3_256
        return Mechanism.get(25L);
    }
}
