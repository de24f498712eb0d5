/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 X.509 attribute certificate object. */
package iaik.pkcs.pkcs11.objects;

/** An X.509 attribute certificate (CKC_X_509_ATTR_CERT). */
public class X509AttributeCertificate extends Certificate {

    public X509AttributeCertificate() {
        super(X_509_ATTR_CERT);
        addByteArrays(Attribute.OWNER, Attribute.AC_ISSUER, Attribute.SERIAL_NUMBER,
                Attribute.ATTR_TYPES, Attribute.VALUE);
    }

    public ByteArrayAttribute getOwner() {
        return (ByteArrayAttribute) getAttribute(Attribute.OWNER);
    }

    public ByteArrayAttribute getAcIssuer() {
        return (ByteArrayAttribute) getAttribute(Attribute.AC_ISSUER);
    }

    public ByteArrayAttribute getSerialNumber() {
        return (ByteArrayAttribute) getAttribute(Attribute.SERIAL_NUMBER);
    }

    public ByteArrayAttribute getAttrTypes() {
        return (ByteArrayAttribute) getAttribute(Attribute.ATTR_TYPES);
    }

    public ByteArrayAttribute getValue() {
        return (ByteArrayAttribute) getAttribute(Attribute.VALUE);
    }
}
