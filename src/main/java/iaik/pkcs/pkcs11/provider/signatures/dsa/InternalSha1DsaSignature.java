/*
 * Has the token both hash with SHA1 and sign with DSA, registered under the plain name DSA.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;

public class InternalSha1DsaSignature extends InternalDsaSignature
{
    protected static String SIGNATURE_ALGORITHM_NAME = "DSA";

    public InternalSha1DsaSignature()
    {
        super(SIGNATURE_ALGORITHM_NAME);
    }

    /**
     * The parent uses this one mechanism for both signing and verifying.
     */
    @Override
    protected Mechanism getMechanism()
    {
        // CKM_DSA_SHA1
        return Mechanism.get(18L);
    }
}
