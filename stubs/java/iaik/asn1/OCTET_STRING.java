/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 OCTET STRING. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

/** An ASN.1 OCTET STRING; its value is the byte[] content. */
public class OCTET_STRING extends ASN1Object {

    private final byte[] octets;

    public OCTET_STRING(byte[] octets) {
        super(ASN.OCTET_STRING);
        this.octets = octets.clone();
    }

    @Override
    public Object getValue() {
        return octets.clone();
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DEROctetString(octets);
    }
}
