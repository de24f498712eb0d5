/*
 * Pairs a SHA3-256 digest computed in Java with raw DSA signing on the token; signatures are DER
 * SEQUENCEs of r and s.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

public class ExternalSha3_256DsaSignature extends HashedDsaSignature
{

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-256";
    protected static String SIGNATURE_ALGORITHM_NAME = "SHA3-256withDSA";

    public ExternalSha3_256DsaSignature()
    {
        super(MESSAGE_DIGEST_ALGORITHM_NAME, SIGNATURE_ALGORITHM_NAME);
    }
}
