/* Stand-in for the crypto and ASN.1 library (not available): X.509 certificate. */
package iaik.x509;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;

/**
 * An X.509 certificate around the JDK's own (CertificateFactory "X.509"). Subject and issuer
 * are Names; getExtension builds the extension objects.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    /**
     * Every getter reads this JDK certificate, so this stub is read-only, unlike the library's
     * class, which can also set a certificate's fields and sign it.
     */
    private final java.security.cert.X509Certificate certificate;
    private final Name subject;
    private final Name issuer;

    /** Parses a DER (or PEM) encoded certificate. */
    public X509Certificate(byte[] encoding) throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        this.certificate = (java.security.cert.X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoding));
        this.subject = new Name(certificate.getSubjectX500Principal().getEncoded());
        this.issuer = new Name(certificate.getIssuerX500Principal().getEncoded());
    }

    /** Reads the stream to its end and parses the certificate in it. */
    public X509Certificate(InputStream in) throws CertificateException, IOException {
        this(in.readAllBytes());
    }

    /**
     * The extension with the given identifier (KeyUsage, BasicConstraints, SubjectKeyIdentifier
     * or AuthorityKeyIdentifier), or null if the certificate has none.
     */
    public Object getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] extension = certificate.getExtensionValue(oid.toString());
        if (extension == null) {
            return null;
        }
        try {
            byte[] value = ASN1OctetString.getInstance(extension).getOctets();
            if (oid.equals(KeyUsage.oid)) {
                return new KeyUsage(value);
            } else if (oid.equals(BasicConstraints.oid)) {
                return new BasicConstraints(value);
            } else if (oid.equals(SubjectKeyIdentifier.oid)) {
                return new SubjectKeyIdentifier(value);
            } else if (oid.equals(AuthorityKeyIdentifier.oid)) {
                return new AuthorityKeyIdentifier(value);
            }
        } catch (IOException | IllegalArgumentException ex) {
            throw new X509ExtensionInitException("Cannot parse extension " + oid + ": " + ex.getMessage());
        }
        // Extensions other than the four above end here in X509ExtensionInitException, though the
        // certificate carries them; the library's class has implementations for many more
        // extension types.
        throw new X509ExtensionInitException("No implementation for extension " + oid);
    }

    @Override
    public Name getSubjectDN() {
        return subject;
    }

    @Override
    public Name getIssuerDN() {
        return issuer;
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity();
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        certificate.checkValidity(date);
    }

    @Override
    public int getVersion() {
        return certificate.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return certificate.getSerialNumber();
    }

    @Override
    public Date getNotBefore() {
        return certificate.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return certificate.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return certificate.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return certificate.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return certificate.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return certificate.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return certificate.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return certificate.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return certificate.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return certificate.getKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return certificate.getBasicConstraints();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return certificate.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return certificate.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return certificate.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return certificate.getExtensionValue(oid);
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return certificate.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        certificate.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        certificate.verify(key, sigProvider);
    }

    @Override
    public PublicKey getPublicKey() {
        return certificate.getPublicKey();
    }

    @Override
    public String toString() {
        return certificate.toString();
    }
}
