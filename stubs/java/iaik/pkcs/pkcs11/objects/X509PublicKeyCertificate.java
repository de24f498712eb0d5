/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 X.509 certificate object. */
package iaik.pkcs.pkcs11.objects;

/** An X.509 public key certificate (CKC_X_509). */
public class X509PublicKeyCertificate extends Certificate {

    public X509PublicKeyCertificate() {
        super(X_509);
        addByteArrays(Attribute.SUBJECT, Attribute.ID, Attribute.ISSUER, Attribute.SERIAL_NUMBER,
                Attribute.VALUE);
    }

    public ByteArrayAttribute getSubject() {
        return (ByteArrayAttribute) getAttribute(Attribute.SUBJECT);
    }

    public ByteArrayAttribute getId() {
        return (ByteArrayAttribute) getAttribute(Attribute.ID);
    }

    public ByteArrayAttribute getIssuer() {
        return (ByteArrayAttribute) getAttribute(Attribute.ISSUER);
    }

    public ByteArrayAttribute getSerialNumber() {
        return (ByteArrayAttribute) getAttribute(Attribute.SERIAL_NUMBER);
    }

    public ByteArrayAttribute getValue() {
        return (ByteArrayAttribute) getAttribute(Attribute.VALUE);
    }
}
