/*
 * Has the token both hash with SHA384 and sign with DSA, with signatures leaving as DER.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;

public class InternalSha384DsaSignature extends InternalDsaSignature
{
    protected static String SIGNATURE_ALGORITHM_NAME = "SHA384withDSA";

    public InternalSha384DsaSignature()
    {
        super(SIGNATURE_ALGORITHM_NAME);
    }

    /**
     * The parent uses this one mechanism for both signing and verifying.
     */
    @Override
    protected Mechanism getMechanism()
    {
        // CKM_DSA_SHA384
        return Mechanism.get(21L);
    }
}
