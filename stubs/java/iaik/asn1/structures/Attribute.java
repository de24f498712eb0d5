/* Stand-in for the crypto and ASN.1 library (not available): X.501 Attribute. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

/** An attribute, of which the stand-in keeps the type. */
public class Attribute {

    private final ObjectID type;

    public Attribute(ObjectID type) {
        this.type = type;
    }

    /** The attribute type. */
    public ObjectID getType() {
        return type;
    }
}
