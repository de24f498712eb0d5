/*
 * Pairs a SHA384 digest computed in Java with raw DSA signing on the token; signatures are DER
 * SEQUENCEs of r and s.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

public class ExternalSha384DsaSignature extends HashedDsaSignature
{

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA384";
    protected static String SIGNATURE_ALGORITHM_NAME = "SHA384withDSA";

    public ExternalSha384DsaSignature()
    {
        super(MESSAGE_DIGEST_ALGORITHM_NAME, SIGNATURE_ALGORITHM_NAME);
    }
}
