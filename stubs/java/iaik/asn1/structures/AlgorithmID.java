/* Stand-in for the crypto and ASN.1 library (not available): X.509 AlgorithmIdentifier. */
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.ArrayList;
import java.util.List;

/**
 * AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }.
 * Two identifiers are equal when their algorithm object identifiers are.
 */
public class AlgorithmID {

    private static final List<AlgorithmID> KNOWN = new ArrayList<>();

    public static final AlgorithmID md2 = known("1.2.840.113549.2.2", "md2", "MD2", true);
    public static final AlgorithmID md5 = known("1.2.840.113549.2.5", "md5", "MD5", true);
    public static final AlgorithmID sha1 = known("1.3.14.3.2.26", "sha1", "SHA-1", true);
    public static final AlgorithmID sha224 = known("2.16.840.1.101.3.4.2.4", "sha224", "SHA-224", true);
    public static final AlgorithmID sha256 = known("2.16.840.1.101.3.4.2.1", "sha256", "SHA-256", true);
    public static final AlgorithmID sha384 = known("2.16.840.1.101.3.4.2.2", "sha384", "SHA-384", true);
    public static final AlgorithmID sha512 = known("2.16.840.1.101.3.4.2.3", "sha512", "SHA-512", true);
    public static final AlgorithmID sha3_224 = known("2.16.840.1.101.3.4.2.7", "sha3_224", "SHA3-224", true);
    public static final AlgorithmID sha3_256 = known("2.16.840.1.101.3.4.2.8", "sha3_256", "SHA3-256", true);
    public static final AlgorithmID sha3_384 = known("2.16.840.1.101.3.4.2.9", "sha3_384", "SHA3-384", true);
    public static final AlgorithmID sha3_512 = known("2.16.840.1.101.3.4.2.10", "sha3_512", "SHA3-512", true);
    public static final AlgorithmID ripeMd128 = known("1.3.36.3.2.2", "ripeMd128", "RIPEMD128", true);
    public static final AlgorithmID ripeMd160 = known("1.3.36.3.2.1", "ripeMd160", "RIPEMD160", true);
    public static final AlgorithmID ripeMd256 = known("1.3.36.3.2.3", "ripeMd256", "RIPEMD256", true);
    public static final AlgorithmID rsaEncryption = known("1.2.840.113549.1.1.1", "rsaEncryption", "RSA", true);
    /** DSA; its parameters (p, q, g) are set by the user of a clone. */
    public static final AlgorithmID dsa = known("1.2.840.10040.4.1", "dsa", "DSA", false);
    /** PKCS#3 Diffie-Hellman; its parameters (p, g) are set by the user of a clone. */
    public static final AlgorithmID dhKeyAgreement = known("1.2.840.113549.1.3.1", "dhKeyAgreement", "DH", false);
    /** PKCS#1 MGF1; its parameter, if any, is the hash AlgorithmIdentifier. */
    public static final AlgorithmID mgf1 = known("1.2.840.113549.1.1.8", "mgf1", "MGF1", false);

    private final ObjectID algorithm;
    private ASN1Object parameter;
    private final String name;
    private final String jcaName;

    /** Identifier of the given algorithm, without parameters. */
    public AlgorithmID(ObjectID algorithm) {
        this(algorithm, null);
    }

    /** Parses an AlgorithmIdentifier SEQUENCE. */
    public AlgorithmID(ASN1Object algorithmIdentifier) throws CodingException {
        this(algorithmOf(algorithmIdentifier),
                (algorithmIdentifier.countComponents() > 1) ? algorithmIdentifier.getComponentAt(1) : null);
    }

    private AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
        this(algorithm, parameter, null, null);
    }

    private AlgorithmID(ObjectID algorithm, ASN1Object parameter, String name, String jcaName) {
        if (algorithm == null) {
            throw new NullPointerException("algorithm");
        }
        this.algorithm = algorithm;
        this.parameter = parameter;
        AlgorithmID known = (name == null) ? find(algorithm) : null;
        this.name = (name != null) ? name : (known != null) ? known.name : algorithm.toString();
        this.jcaName = (jcaName != null) ? jcaName : (known != null) ? known.jcaName : algorithm.toString();
    }

    private static AlgorithmID known(String oid, String name, String jcaName, boolean nullParameter) {
        AlgorithmID id = new AlgorithmID(new ObjectID(oid), nullParameter ? new NULL() : null, name, jcaName);
        KNOWN.add(id);
        return id;
    }

    private static AlgorithmID find(ObjectID algorithm) {
        for (AlgorithmID id : KNOWN) {
            if (id.algorithm.equals(algorithm)) {
                return id;
            }
        }
        return null;
    }

    private static ObjectID algorithmOf(ASN1Object algorithmIdentifier) throws CodingException {
        if (!algorithmIdentifier.isA(ASN.SEQUENCE) || (algorithmIdentifier.countComponents() < 1)
                || !(algorithmIdentifier.getComponentAt(0) instanceof ObjectID)) {
            throw new CodingException("AlgorithmIdentifier must be a SEQUENCE starting with an OBJECT IDENTIFIER");
        }
        return (ObjectID) algorithmIdentifier.getComponentAt(0);
    }

    /**
     * The identifier of the algorithm with the given name (its name or its JCA standard name,
     * e.g. "sha256", "SHA-256"; case is ignored), or null if the name is unknown.
     */
    public static AlgorithmID getAlgorithmID(String algorithmName) {
        for (AlgorithmID id : KNOWN) {
            if (id.name.equalsIgnoreCase(algorithmName) || id.jcaName.equalsIgnoreCase(algorithmName)) {
                return (AlgorithmID) id.clone();
            }
        }
        return null;
    }

    /** A copy with the same algorithm and parameters. */
    @Override
    public Object clone() {
        return new AlgorithmID(algorithm, parameter, name, jcaName);
    }

    /** The parameters, or null if absent. */
    public ASN1Object getParameter() {
        return parameter;
    }

    public void setParameter(ASN1Object parameter) {
        this.parameter = parameter;
    }

    /** The name of the algorithm, or its object identifier if unknown. */
    public String getName() {
        return name;
    }

    /** The JCA standard name (e.g. "SHA-256", "MGF1"), or the object identifier if unknown. */
    public String getJcaStandardName() {
        return jcaName;
    }

    /** The AlgorithmIdentifier SEQUENCE. */
    public ASN1Object toASN1Object() {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(algorithm);
        if (parameter != null) {
            sequence.addComponent(parameter);
        }
        return sequence;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof AlgorithmID) && algorithm.equals(((AlgorithmID) other).algorithm);
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
