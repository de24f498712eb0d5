/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 NULL. */
package iaik.asn1;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;

/** The ASN.1 NULL value; its value is null. */
public class NULL extends ASN1Object {

    public NULL() {
        super(ASN.NULL);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return DERNull.INSTANCE;
    }
}
