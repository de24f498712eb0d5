/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 INTEGER. */
package iaik.asn1;

import java.math.BigInteger;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/** An ASN.1 INTEGER; its value is a BigInteger. */
public class INTEGER extends ASN1Object {

    private final BigInteger value;

    public INTEGER(BigInteger value) {
        super(ASN.INTEGER);
        this.value = Objects.requireNonNull(value, "value");
    }

    public INTEGER(int value) {
        this(BigInteger.valueOf(value));
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    ASN1Primitive toPrimitive() {
        return new ASN1Integer(value);
    }
}
