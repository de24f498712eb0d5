/* Stand-in for the crypto and ASN.1 library (not available): certificate chain utilities. */
package iaik.utils;

import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Certificate chain utilities. */
public final class Util {

    private Util() {
    }

    /**
     * The given certificates as this library's X509Certificate (those that already are stay the
     * same object); null for null.
     */
    public static X509Certificate[] convertCertificateChain(Certificate[] chain) throws CertificateException {
        if (chain == null) {
            return null;
        }
        X509Certificate[] result = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            result[i] = (chain[i] instanceof X509Certificate) ? (X509Certificate) chain[i] : new X509Certificate(chain[i].getEncoded());
        }
        return result;
    }

    /**
     * Orders the certificates of one chain by issuer and subject names: from the end-entity
     * certificate up to the root, or from the root down if rootFirst. Returns null if they do not
     * form exactly one chain (no single end entity, or certificates left over).
     */
    public static X509Certificate[] arrangeCertificateChain(X509Certificate[] certificates, boolean rootFirst) {
        if ((certificates == null) || (certificates.length == 0)) {
            return null;
        }
        // The end entity is the one certificate that issued none of the others.
        X509Certificate endEntity = null;
        for (X509Certificate candidate : certificates) {
            boolean issuer = false;
            for (X509Certificate other : certificates) {
                if ((other != candidate) && other.getIssuerDN().equals(candidate.getSubjectDN())) {
                    issuer = true;
                    break;
                }
            }
            if (!issuer) {
                if (endEntity != null) {
                    return null;
                }
                endEntity = candidate;
            }
        }
        if (endEntity == null) {
            return null;
        }
        List<X509Certificate> remaining = new ArrayList<>();
        Collections.addAll(remaining, certificates);
        remaining.remove(endEntity);
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(endEntity);
        X509Certificate current = endEntity;
        while (!current.getIssuerDN().equals(current.getSubjectDN())) {
            X509Certificate next = null;
            for (X509Certificate candidate : remaining) {
                if (candidate.getSubjectDN().equals(current.getIssuerDN())) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            remaining.remove(next);
            chain.add(next);
            current = next;
        }
        if (!remaining.isEmpty()) {
            return null;
        }
        if (rootFirst) {
            Collections.reverse(chain);
        }
        return chain.toArray(new X509Certificate[0]);
    }
}
