/* Stand-in for the crypto and ASN.1 library (not available): X.500 distinguished name. */
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** A distinguished name over its DER encoding (BouncyCastle X500Name). */
public class Name implements Principal {

    private final byte[] encoding;
    private final X500Name name;

    /** The name with the given DER encoding. */
    public Name(byte[] encoding) {
        this.name = X500Name.getInstance(encoding);
        this.encoding = encoding.clone();
    }

    /** The DER encoding. */
    public byte[] getEncoded() {
        return encoding.clone();
    }

    /** The value of the first attribute of the given type, e.g. the common name, or null. */
    public String getRDN(ObjectID type) {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.toString());
        for (RDN rdn : name.getRDNs(oid)) {
            for (AttributeTypeAndValue typeAndValue : rdn.getTypesAndValues()) {
                if (typeAndValue.getType().equals(oid)) {
                    ASN1Encodable value = typeAndValue.getValue();
                    return (value instanceof ASN1String) ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
                }
            }
        }
        return null;
    }

    /** The name in RFC 2253 form, e.g. "CN=Alice,O=Example,C=AT". */
    public String getRFC2253String() throws RFC2253NameParserException {
        try {
            return new X500Principal(encoding).getName(X500Principal.RFC2253);
        } catch (IllegalArgumentException ex) {
            throw new RFC2253NameParserException("Cannot write name in RFC 2253 form: " + ex.getMessage());
        }
    }

    /** The RFC 2253 form, or BouncyCastle's string form if there is none. */
    @Override
    public String getName() {
        try {
            return getRFC2253String();
        } catch (RFC2253NameParserException ex) {
            return name.toString();
        }
    }

    /** Names are equal when their attributes are (compared as X.500 names). */
    @Override
    public boolean equals(Object other) {
        return (other instanceof Name) && name.equals(((Name) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
