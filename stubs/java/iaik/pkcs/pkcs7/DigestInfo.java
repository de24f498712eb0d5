/* Stand-in for the crypto and ASN.1 library (not available): PKCS#1/PKCS#7 DigestInfo. */
package iaik.pkcs.pkcs7;

import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

/** DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }. */
public class DigestInfo {

    private final AlgorithmID digestAlgorithm;
    private final byte[] digest;

    public DigestInfo(AlgorithmID digestAlgorithm, byte[] digest) {
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest.clone();
    }

    /** The DER encoding. */
    public byte[] toByteArray() {
        SEQUENCE digestInfo = new SEQUENCE();
        digestInfo.addComponent(digestAlgorithm.toASN1Object());
        digestInfo.addComponent(new OCTET_STRING(digest));
        return DerCoder.encode(digestInfo);
    }
}
