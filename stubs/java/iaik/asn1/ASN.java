/* Stand-in for the crypto and ASN.1 library (not available): ASN.1 type identifiers. */
package iaik.asn1;

/** An ASN.1 type, named by its universal tag; ASN1Object.isA(ASN) tests a value against it. */
public final class ASN {

    public static final ASN NULL = new ASN(5, "NULL");
    public static final ASN OCTET_STRING = new ASN(4, "OCTET STRING");
    public static final ASN SEQUENCE = new ASN(16, "SEQUENCE");
    static final ASN INTEGER = new ASN(2, "INTEGER");
    static final ASN BIT_STRING = new ASN(3, "BIT STRING");
    static final ASN OBJECT_ID = new ASN(6, "OBJECT IDENTIFIER");

    private final int tag;
    private final String name;

    ASN(int tag, String name) {
        this.tag = tag;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + (tag >= 0 ? " (" + tag + ")" : "");
    }
}
