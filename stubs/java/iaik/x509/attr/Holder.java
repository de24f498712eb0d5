/* Stand-in for the crypto and ASN.1 library (not available): attribute certificate Holder. */
package iaik.x509.attr;

import iaik.asn1.ASN1Object;

/** The holder of an attribute certificate, kept as its ASN.1 value. */
public class Holder {

    private final ASN1Object holder;

    Holder(ASN1Object holder) {
        this.holder = holder;
    }

    /** The Holder SEQUENCE. */
    public ASN1Object toASN1Object() {
        return holder;
    }
}
