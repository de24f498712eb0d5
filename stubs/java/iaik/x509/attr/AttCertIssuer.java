/* Stand-in for the crypto and ASN.1 library (not available): attribute certificate issuer. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;

/** The issuer of an attribute certificate, kept as its ASN.1 value (v1Form or [0] v2Form). */
public class AttCertIssuer {

    private final ASN1Object issuer;

    AttCertIssuer(ASN1Object issuer) {
        this.issuer = issuer;
    }

    /** The AttCertIssuer value. */
    public ASN1Object toASN1Object() {
        return issuer;
    }
}
