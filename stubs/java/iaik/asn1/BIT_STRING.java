/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 BIT STRING. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;

/** An ASN.1 BIT STRING; its value is the byte[] content (without the unused-bits count). */
public class BIT_STRING extends ASN1Object {

    private final byte[] bytes;
    private final int unusedBits;

    /** A BIT STRING of whole bytes. */
    public BIT_STRING(byte[] bytes) {
        this(bytes, 0);
    }

    BIT_STRING(byte[] bytes, int unusedBits) {
        super(ASN.BIT_STRING);
        this.bytes = bytes.clone();
        this.unusedBits = unusedBits;
    }

    @Override
    public Object getValue() {
        return bytes.clone();
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new DERBitString(bytes, unusedBits);
    }
}
