/* Stand-in for the crypto and ASN.1 library (not available): X.509 AuthorityKeyIdentifier extension. */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Primitive;

/** The AuthorityKeyIdentifier extension (2.5.29.35). */
public class AuthorityKeyIdentifier {

    public static final ObjectID oid = new ObjectID("2.5.29.35");

    private final byte[] keyIdentifier;

    /** Parses the DER extension value. */
    public AuthorityKeyIdentifier(byte[] value) throws IOException {
        this.keyIdentifier = org.bouncycastle.asn1.x509.AuthorityKeyIdentifier.getInstance(ASN1Primitive.fromByteArray(value))
                .getKeyIdentifier();
    }

    /** The key identifier, or null if the extension names the issuer and serial number only. */
    public byte[] getKeyIdentifier() {
        // Only the key identifier is kept, unlike the library.
        return (keyIdentifier != null) ? keyIdentifier.clone() : null;
    }
}
