/*
 * Pairs a SHA256 digest computed in Java with raw DSA signing on the token; signatures are DER
 * SEQUENCEs of r and s.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

public class ExternalSha256DsaSignature extends HashedDsaSignature
{

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA256";
    protected static String SIGNATURE_ALGORITHM_NAME = "SHA256withDSA";

    public ExternalSha256DsaSignature()
    {
        super(MESSAGE_DIGEST_ALGORITHM_NAME, SIGNATURE_ALGORITHM_NAME);
    }
}
