/*
 * Pairs a SHA1 digest computed in Java with raw DSA signing on the token, registered under the
 * name DSA.
 */
package iaik.pkcs.pkcs11.provider.signatures.dsa;

public class ExternalSha1DsaSignature extends HashedDsaSignature
{

    protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA1";
    protected static String SIGNATURE_ALGORITHM_NAME = "DSA";

    public ExternalSha1DsaSignature()
    {
        super(MESSAGE_DIGEST_ALGORITHM_NAME, SIGNATURE_ALGORITHM_NAME);
    }
}
