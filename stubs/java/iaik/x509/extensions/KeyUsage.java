/* Stand-in for the crypto and ASN.1 library (not available): X.509 KeyUsage extension. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

/** The KeyUsage extension (2.5.29.15). */
public class KeyUsage {

    public static final ObjectID oid = new ObjectID("2.5.29.15");

    private final int usage;

    /** Parses the DER extension value, the KeyUsage BIT STRING. */
    public KeyUsage(byte[] value) throws IOException {
        ASN1BitString bits = ASN1BitString.getInstance(ASN1Primitive.fromByteArray(value));
        byte[] bytes = bits.getBytes();
        int mask = 0;
        int count = Math.min(bytes.length * 8 - bits.getPadBits(), 31);
        for (int i = 0; i < count; i++) {
            if ((bytes[i / 8] & (0x80 >> (i % 8))) != 0) {
                mask |= 1 << i;
            }
        }
        this.usage = mask;
    }

    /**
     * The usage bits, named bit n of the BIT STRING as 1 << n: digitalSignature 1,
     * nonRepudiation 2, keyEncipherment 4, dataEncipherment 8, keyAgreement 0x10, keyCertSign
     * 0x20, cRLSign 0x40, encipherOnly 0x80, decipherOnly 0x100.
     */
    public int get() {
        return usage;
    }
}
