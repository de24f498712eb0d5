/* Stand-in for the crypto and ASN.1 library (not available): base of the ASN.1 value types. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * An ASN.1 value. Each subclass turns into a BouncyCastle primitive for DER encoding, and
 * decoding builds the matching subclass from a BouncyCastle primitive.
 */
public abstract class ASN1Object {

    private final ASN type;

    ASN1Object(ASN type) {
        this.type = type;
    }

    /** The value: BigInteger, byte[], the dotted object identifier, the components, or null. */
    public abstract Object getValue();

    /** Whether this value is of the given ASN.1 type. */
    public boolean isA(ASN type) {
        return this.type == type;
    }

    /** The number of components of a constructed value; 0 for a primitive one. */
    public int countComponents() {
        return 0;
    }

    /** The component at the given index of a constructed value. */
    public ASN1Object getComponentAt(int index) throws CodingException {
        throw new CodingException(type + " has no components");
    }

    /** This value as BouncyCastle primitive. */
    abstract ASN1Primitive toPrimitive();

    /** Builds the stand-in value for a decoded BouncyCastle primitive, recursively. */
    static ASN1Object fromPrimitive(ASN1Primitive primitive) {
        if (primitive instanceof ASN1Sequence) {
            SEQUENCE sequence = new SEQUENCE();
            for (ASN1Encodable component : ((ASN1Sequence) primitive).toArray()) {
                sequence.addComponent(fromPrimitive(component.toASN1Primitive()));
            }
            return sequence;
        }
        if (primitive instanceof ASN1Integer) {
            return new INTEGER(((ASN1Integer) primitive).getValue());
        }
        if (primitive instanceof ASN1OctetString) {
            return new OCTET_STRING(((ASN1OctetString) primitive).getOctets());
        }
        if (primitive instanceof ASN1BitString) {
            ASN1BitString bits = (ASN1BitString) primitive;
            return new BIT_STRING(bits.getBytes(), bits.getPadBits());
        }
        if (primitive instanceof ASN1ObjectIdentifier) {
            return new ObjectID(((ASN1ObjectIdentifier) primitive).getId());
        }
        if (primitive instanceof ASN1Null) {
            return new NULL();
        }
        return new Other(primitive);
    }

    /** Any other ASN.1 value (tagged, SET, strings, times...), kept as decoded. */
    private static final class Other extends ASN1Object {

        private final ASN1Primitive primitive;

        Other(ASN1Primitive primitive) {
            super(new ASN(-1, primitive.getClass().getSimpleName()));
            this.primitive = primitive;
        }

        /** The decoded BouncyCastle primitive. */
        @Override
        public Object getValue() {
            return primitive;
        }

        @Override
        ASN1Primitive toPrimitive() {
            return primitive;
        }
    }
}
