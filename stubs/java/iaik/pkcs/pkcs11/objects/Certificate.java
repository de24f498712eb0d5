/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 certificate object. */
package iaik.pkcs.pkcs11.objects;

/** A certificate (CKO_CERTIFICATE) with its CKA_CERTIFICATE_TYPE. */
public class Certificate extends Storage {

    /** CKC_ certificate types (standard PKCS#11 values); constants, so that Object's class table can
     * read them while a certificate class is being initialised first. */
    static final long X_509 = 0x0L;
    static final long X_509_ATTR_CERT = 0x1L;

    /** A certificate whose type is not set yet. */
    protected Certificate() {
        this(null);
    }

    protected Certificate(Long certificateType) {
        super(ObjectClass.CERTIFICATE);
        LongAttribute typeAttribute = new LongAttribute(Attribute.CERTIFICATE_TYPE);
        if (certificateType != null) {
            typeAttribute.setLongValue(certificateType);
        }
        putAttribute(typeAttribute);
    }
}
