/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 storage object. */
package iaik.pkcs.pkcs11.objects;

/** An object that lives on a token or in a session: CKA_TOKEN, CKA_PRIVATE, CKA_MODIFIABLE, CKA_LABEL. */
public class Storage extends Object {

    protected Storage(Long objectClass) {
        super(objectClass);
        addBooleans(Attribute.TOKEN, Attribute.PRIVATE, Attribute.MODIFIABLE);
        putAttribute(new CharArrayAttribute(Attribute.LABEL));
    }

    public BooleanAttribute getToken() {
        return (BooleanAttribute) getAttribute(Attribute.TOKEN);
    }

    public BooleanAttribute getPrivate() {
        return (BooleanAttribute) getAttribute(Attribute.PRIVATE);
    }

    public CharArrayAttribute getLabel() {
        return (CharArrayAttribute) getAttribute(Attribute.LABEL);
    }
}
