/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 OBJECT IDENTIFIER. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

/** An ASN.1 OBJECT IDENTIFIER; its value is the dotted string. Equal when the identifiers are. */
public class ObjectID extends ASN1Object {

    /** The X.520 commonName attribute type, 2.5.4.3. */
    public static final ObjectID commonName = new ObjectID("2.5.4.3");

    private final ASN1ObjectIdentifier oid;

    /** Object identifier from its dotted form, e.g. "1.2.840.10045.3.1.7". */
    public ObjectID(String id) {
        super(ASN.OBJECT_ID);
        this.oid = new ASN1ObjectIdentifier(id);
    }

    @Override
    public Object getValue() {
        return oid.getId();
    }

    @Override
    ASN1Primitive toPrimitive() {
        return oid;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof ObjectID) && oid.equals(((ObjectID) other).oid);
    }

    @Override
    public int hashCode() {
        return oid.hashCode();
    }

    @Override
    public String toString() {
        return oid.getId();
    }
}
