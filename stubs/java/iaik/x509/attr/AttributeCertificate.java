/* Stand-in for the crypto and ASN.1 library (not available): X.509 attribute certificate. */
package iaik.x509.attr;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PSSParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AttributeCertificateInfo;

/** An X.509 attribute certificate (RFC 5755), parsed by BouncyCastle. */
public class AttributeCertificate extends Certificate {

    private static final long serialVersionUID = 1L;

    private final byte[] encoding;
    private final org.bouncycastle.asn1.x509.AttributeCertificate certificate;
    private final Holder holder;
    private final AttCertIssuer issuer;

    /** Parses a DER encoded attribute certificate. */
    public AttributeCertificate(byte[] encoding) throws CertificateException {
        super("AttributeCertificate");
        if (encoding == null) {
            throw new CertificateException("No attribute certificate encoding");
        }
        try {
            this.certificate = org.bouncycastle.asn1.x509.AttributeCertificate.getInstance(ASN1Primitive.fromByteArray(encoding));
            AttributeCertificateInfo info = certificate.getAcinfo();
            this.holder = new Holder(DerCoder.decode(info.getHolder().getEncoded(ASN1Encoding.DER)));
            this.issuer = new AttCertIssuer(DerCoder.decode(info.getIssuer().getEncoded(ASN1Encoding.DER)));
        } catch (IOException | CodingException | RuntimeException ex) {
            throw new CertificateException("Invalid attribute certificate: " + ex.getMessage(), ex);
        }
        this.encoding = encoding.clone();
    }

    public Holder getHolder() {
        return holder;
    }

    public AttCertIssuer getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return certificate.getAcinfo().getSerialNumber().getValue();
    }

    /** The attributes, as iaik.asn1.structures.Attribute. */
    public Enumeration<Attribute> getAttributes() {
        Vector<Attribute> attributes = new Vector<>();
        for (ASN1Encodable attribute : certificate.getAcinfo().getAttributes().toArray()) {
            String type = org.bouncycastle.asn1.x509.Attribute.getInstance(attribute).getAttrType().getId();
            // Each attribute is rebuilt from its type OID alone, so the values in the encoding are
            // dropped in this stub, unlike the IAIK class, whose attributes carry their values.
            attributes.addElement(new Attribute(new ObjectID(type)));
        }
        return attributes.elements();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return encoding.clone();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        verify(key, Signature.getInstance(certificate.getSignatureAlgorithm().getAlgorithm().getId()));
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        verify(key, Signature.getInstance(certificate.getSignatureAlgorithm().getAlgorithm().getId(), sigProvider));
    }

    /** Checks the signature over the AttributeCertificateInfo (RSASSA-PSS parameters applied). */
    private void verify(PublicKey key, Signature signature) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        AlgorithmIdentifier algorithm = certificate.getSignatureAlgorithm();
        ASN1Encodable parameters = algorithm.getParameters();
        try {
            if ((parameters != null) && !(parameters instanceof ASN1Null)) {
                AlgorithmParameters pssParameters = AlgorithmParameters.getInstance("RSASSA-PSS");
                pssParameters.init(parameters.toASN1Primitive().getEncoded(ASN1Encoding.DER));
                signature.setParameter(pssParameters.getParameterSpec(PSSParameterSpec.class));
            }
            signature.initVerify(key);
            signature.update(certificate.getAcinfo().getEncoded(ASN1Encoding.DER));
        } catch (IOException | InvalidParameterSpecException | java.security.InvalidAlgorithmParameterException ex) {
            throw new SignatureException("Cannot verify with " + algorithm.getAlgorithm().getId() + ": " + ex.getMessage(), ex);
        }
        if (!signature.verify(certificate.getSignatureValue().getOctets())) {
            throw new SignatureException("Attribute certificate signature does not verify");
        }
    }

    /** None: an attribute certificate carries no public key. */
    @Override
    public PublicKey getPublicKey() {
        return null;
    }

    @Override
    public String toString() {
        AttributeCertificateInfo info = certificate.getAcinfo();
        return "AttributeCertificate [serial " + info.getSerialNumber().getValue()
                + ", valid " + info.getAttrCertValidityPeriod().getNotBeforeTime().getTime()
                + " to " + info.getAttrCertValidityPeriod().getNotAfterTime().getTime()
                + ", signature " + certificate.getSignatureAlgorithm().getAlgorithm().getId() + "]";
    }
}
