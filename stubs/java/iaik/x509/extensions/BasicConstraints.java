/* Stand-in for the crypto and ASN.1 library (not available): X.509 BasicConstraints extension. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/** The BasicConstraints extension (2.5.29.19). */
public class BasicConstraints {

    public static final ObjectID oid = new ObjectID("2.5.29.19");

    private final boolean ca;

    /** Parses the DER extension value. */
    public BasicConstraints(byte[] value) throws IOException {
        this.ca = org.bouncycastle.asn1.x509.BasicConstraints.getInstance(ASN1Primitive.fromByteArray(value)).isCA();
    }

    /** Whether the subject is a CA. */
    public boolean ca() {
        return ca;
    }
}
