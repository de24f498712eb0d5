/* Stand-in for the crypto and ASN.1 library (not available): DER encoder and decoder. */
package iaik.asn1;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;

/** DER encoding and decoding of ASN.1 values, done by BouncyCastle. */
public final class DerCoder {

    private DerCoder() {
    }

    /** The DER encoding of the given value. */
    public static byte[] encode(ASN1Object object) {
        try {
            return der(object);
        } catch (CodingException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    /** Decodes one DER (or BER) value, building SEQUENCE, INTEGER, OCTET_STRING, ... recursively. */
    public static ASN1Object decode(byte[] encoding) throws CodingException {
        if (encoding == null) {
            throw new CodingException("No encoding to decode");
        }
        ASN1Primitive primitive;
        try {
            primitive = ASN1Primitive.fromByteArray(encoding);
        } catch (IOException | RuntimeException ex) {
            throw (CodingException) new CodingException("Invalid ASN.1 encoding: " + ex.getMessage()).initCause(ex);
        }
        if (primitive == null) {
            throw new CodingException("Empty ASN.1 encoding");
        }
        return ASN1Object.fromPrimitive(primitive);
    }

    /** The DER encoding, failing with a CodingException. */
    static byte[] der(ASN1Object object) throws CodingException {
        if (object == null) {
            throw new CodingException("No ASN.1 object to encode");
        }
        try {
            return object.toPrimitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException ex) {
            throw (CodingException) new CodingException("Cannot DER encode: " + ex.getMessage()).initCause(ex);
        }
    }
}
