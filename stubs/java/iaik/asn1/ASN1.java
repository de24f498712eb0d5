/* Stand-in for the crypto and ASN.1 library (not available): an ASN.1 value with its encoding. */
package iaik.asn1;

/** An ASN.1 value together with its DER encoding, made from either of the two. */
public class ASN1 {

    private final ASN1Object object;
    private final byte[] encoding;

    /** Decodes the given encoding. */
    public ASN1(byte[] encoding) throws CodingException {
        this.object = DerCoder.decode(encoding);
        this.encoding = encoding.clone();
    }

    /** Encodes the given value. */
    public ASN1(ASN1Object object) throws CodingException {
        this.encoding = DerCoder.der(object);
        this.object = object;
    }

    /** The number of components of the top-level value. */
    public int countComponents() {
        return object.countComponents();
    }

    /** The component at the given index of the top-level value. */
    public ASN1Object getComponentAt(int index) throws CodingException {
        return object.getComponentAt(index);
    }

    public ASN1Object toASN1Object() {
        return object;
    }

    /** The encoding. */
    public byte[] toByteArray() {
        return encoding.clone();
    }
}
