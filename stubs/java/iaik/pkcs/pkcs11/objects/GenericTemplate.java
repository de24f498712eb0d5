/* Stand-in for the PKCS#11 wrapper library (not available): a template of arbitrary attributes. */
package iaik.pkcs.pkcs11.objects;

import java.util.ArrayList;
import java.util.Collection;

/** A template holding any attributes, one per CKA_ type (a later one replaces an earlier one). */
public class GenericTemplate extends Object {

    public GenericTemplate() {
    }

    public void addAttribute(Attribute attribute) {
        putAttribute(attribute);
    }

    /** Adds copies of the present attributes of the other object, replacing those of the same type. */
    public void addAllPresentAttributes(Object other) {
        for (Attribute attribute : other.attributes()) {
            if (attribute.isPresent()) {
                putAttribute((Attribute) attribute.clone());
            }
        }
    }

    /** The present attributes. */
    public Collection<Attribute> getSetAttributes() {
        Collection<Attribute> set = new ArrayList<>();
        for (Attribute attribute : attributes()) {
            if (attribute.isPresent()) {
                set.add(attribute);
            }
        }
        return set;
    }
}
