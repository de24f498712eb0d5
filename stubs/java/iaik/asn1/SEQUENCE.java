/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 SEQUENCE. */
package iaik.asn1;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

/** An ASN.1 SEQUENCE of components in the order added. */
public class SEQUENCE extends ASN1Object {

    private final List<ASN1Object> components = new ArrayList<>();

    public SEQUENCE() {
        super(ASN.SEQUENCE);
    }

    /** Appends a component. */
    public void addComponent(ASN1Object component) {
        components.add(Objects.requireNonNull(component, "component"));
    }

    @Override
    public int countComponents() {
        return components.size();
    }

    @Override
    public ASN1Object getComponentAt(int index) throws CodingException {
        if ((index < 0) || (index >= components.size())) {
            throw new CodingException("SEQUENCE has no component " + index + " (it has " + components.size() + ")");
        }
        return components.get(index);
    }

    /** The components, as ASN1Object[]. */
    @Override
    public Object getValue() {
        return components.toArray(new ASN1Object[0]);
    }

    @Override
    ASN1Primitive toPrimitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector(components.size());
        for (ASN1Object component : components) {
            vector.add(component.toPrimitive());
        }
        return new DERSequence(vector);
    }
}
