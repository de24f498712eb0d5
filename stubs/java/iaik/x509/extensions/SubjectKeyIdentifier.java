/* Stand-in for the crypto and ASN.1 library (not available): X.509 SubjectKeyIdentifier extension. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/** The SubjectKeyIdentifier extension (2.5.29.14). */
public class SubjectKeyIdentifier {

    public static final ObjectID oid = new ObjectID("2.5.29.14");

    private final byte[] keyIdentifier;

    /** Parses the DER extension value. */
    public SubjectKeyIdentifier(byte[] value) throws IOException {
        this.keyIdentifier = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(ASN1Primitive.fromByteArray(value))
                .getKeyIdentifier();
    }

    /** The key identifier. */
    public byte[] get() {
        return keyIdentifier.clone();
    }
}
