/*
 * Pairs a SHA3-224 digest computed in Java with raw DSA signing on the token; signatures are DER
 * SEQUENCEs of r and s.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

public class ExternalSha3_224DsaSignature extends HashedDsaSignature
{

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-224";
    protected static String SIGNATURE_ALGORITHM_NAME = "SHA3-224withDSA";

    public ExternalSha3_224DsaSignature()
    {
        super(MESSAGE_DIGEST_ALGORITHM_NAME, SIGNATURE_ALGORITHM_NAME);
    }
}
