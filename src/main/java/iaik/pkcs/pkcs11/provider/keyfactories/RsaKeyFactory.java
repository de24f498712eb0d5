package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN1;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA key factory of the IAIK PKCS#11 provider.
 * <p>
 * <b>Note: </b> the standard <code>java.security.spec.KeySpec</code>
 * implementations are not able to deal with vendor specific RSA key attributes.
 * If you need those, you should always use a
 * <code>iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec</code> containing
 * a key template with the desired key attributes.
 * 
 * @see iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec
 */
public class RsaKeyFactory
    extends PKCS11KeyFactory {

    /**
     * PKCS#1 version number required to encode RSA key according to PKCS#1.
     */
    public static final int PKCS1_VERSION = 0;

    /**
     * Name of this algorithm.
     */
    protected static String KEY_FACTORY_ALGORITHM_NAME = "RSA";

    /**
     * Class of <code>java.security.spec.RSAPublicKeySpec</code>
     */
    private static Class publicKeySpecClass;

    /**
     * Class of <code>java.security.spec.RSAPrivateKeySpec</code>
     */
    private static Class privateKeySpecClass;

    /**
     * Class of <code>java.security.spec.RSAPrivateCrtKeySpec</code>
     */
    private static Class privateCrtKeySpecClass;

    /**
     * Class of <code>java.security.spec.X509EncodedKeySpec</code>
     */
    private static Class x509EncodedKeySpecClass;

    /**
     * Class of <code>java.security.spec.PKCS8EncodedKeySpec</code>
     */
    private static Class pkcs8EncodedKeySpecClass;

    /**
     * Get algorithm name of this factory to find a software delegate to use.
     * 
     * @return algorithm name of this factory.
     */
    protected String getSoftwareDelegateAlgorithm() {
        return KEY_FACTORY_ALGORITHM_NAME;
    }

    /**
     * Get the algorithm name of this KeyFactory implementation.
     * 
     * @return the algorithm name of this engine.
     */
    protected String getAlgorithmName() {
        return KEY_FACTORY_ALGORITHM_NAME;
    }

    /**
     * Convert the key spec to a real PKCS#11 key represented by an PKCS#11 key
     * object. This implementation accepts a <code>PKCS11KeySpec</code> wrapping
     * a <code>RSAPublicKeySpec</code> or an <code>X509EncodedKeySpec</code>.
     * 
     * @param keySpec
     *            the key specification defining the key. Must be of instance
     *            <code>PKCS11KeySpec</code>.
     * @return the created public key.
     * @exception InvalidKeySpecException
     *                if keySpec contains invalid information.
     */
    protected java.security.PublicKey pkcs11GeneratePublic(java.security.spec.KeySpec keySpec)
        throws InvalidKeySpecException {
        // A null spec raises NullPointerException, and a spec that is not a PKCS11KeySpec raises
        // IllegalArgumentException; both are unchecked. Only an unsupported inner spec or an
        // encoding that cannot be parsed yields InvalidKeySpecException.
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }

        if (! (keySpec instanceof PKCS11KeySpec)) {
            throw new IllegalArgumentException(
                    "Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }

        // The outer spec is kept in the inherited pkcs11KeySpec_ field and read again below for
        // the key template. Each call overwrites it.
        pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

        java.security.spec.KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
        byte[] modulus, publicExponent;

        if (actualKeySpec instanceof java.security.spec.RSAPublicKeySpec) {
            java.security.spec.RSAPublicKeySpec publicKeySpec =
                    (java.security.spec.RSAPublicKeySpec) actualKeySpec;
            // get the unsigned big integers as byte arrays
            modulus = Util.unsignedBigIntergerToByteArray(publicKeySpec.getModulus());
            publicExponent = Util.unsignedBigIntergerToByteArray(publicKeySpec.getPublicExponent());
        } else if (actualKeySpec instanceof java.security.spec.X509EncodedKeySpec) {
            java.security.spec.X509EncodedKeySpec x509KeySpec =
                    (java.security.spec.X509EncodedKeySpec) actualKeySpec;
            byte[] encoded = x509KeySpec.getEncoded();
            BigInteger modulusInt;
            BigInteger publicExponentInt;
            try {
                // ASN1.BIT_STRING
                ASN1 deCoder = new ASN1(encoded);
                // An X.509 SubjectPublicKeyInfo is SEQUENCE { AlgorithmIdentifier, BIT STRING }.
                // Index 1 is the BIT STRING, whose bytes are themselves the DER of RSAPublicKey
                // and are parsed again on the next line. The AlgorithmIdentifier at index 0 is not
                // read here.
                byte[] value = (byte[]) deCoder.getComponentAt(1).getValue();
                deCoder = new ASN1(value);

                // ASN1.INTEGER
                modulusInt = (BigInteger) deCoder.getComponentAt(0).getValue();
                // RSAPublicKey is SEQUENCE { modulus, publicExponent }, so index 0 is the modulus
                // and index 1 the public exponent.
                publicExponentInt = (BigInteger) deCoder.getComponentAt(1).getValue();
            } catch (CodingException e) {
                // Only the text of the CodingException goes into the message; the exception is not
                // attached as the cause.
                throw new InvalidKeySpecException("The public key spec could not be parsed: " + e.toString());
            }
            // get the unsigned big integers as byte arrays
            modulus = Util.unsignedBigIntergerToByteArray(modulusInt);
            publicExponent = Util.unsignedBigIntergerToByteArray(publicExponentInt);
        } else {
            throw new InvalidKeySpecException(
                    "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.RSAPublicKeySpec.");
        }

        RSAPublicKey pkcs11PublicKey = new RSAPublicKey();
        // set the weak CKA_MODULUS attribute
        ByteArrayAttribute modulusAttribute = pkcs11PublicKey.getModulus();
        modulusAttribute.setByteArrayValue(modulus);
        // set the weak CKA_PUBLIC_EXPONENT attribute
        ByteArrayAttribute publicExponentAttribute = pkcs11PublicKey.getPublicExponent();
        publicExponentAttribute.setByteArrayValue(publicExponent);

        GenericTemplate template = new GenericTemplate();

        // add all present key attributes to the template
        template.addAllPresentAttributes(pkcs11PublicKey);

        // if there was an key template given, add all present attributes
        iaik.pkcs.pkcs11.objects.Object keyTemplate;
        // The caller's template is added after the decoded components, so vendor specific
        // attributes that the standard KeySpec classes cannot carry enter the key from here. A
        // null template gives a key built from the components alone.
        if ((keyTemplate = pkcs11KeySpec_.getKeyTemplate()) != null) {
            template.addAllPresentAttributes(keyTemplate);
        }

        // finally create the key
        return (java.security.PublicKey) createKey(template);
    }

    /**
     * Convert the key spec to a real PKCS#11 key represented by an PKCS#11 key
     * object. This implementation accepts a <code>PKCS11KeySpec</code> wrapping
     * a <code>RSAPrivateKeySpec</code> or a <code>PKCS8EncodedKeySpec</code>.
     * 
     * @param keySpec
     *            the key specification defining the key. Must be of instance
     *            <code>PKCS11KeySpec</code>.
     * @return the created private key.
     * @exception InvalidKeySpecException
     *                if keySpec contains invalid information.
     */
    protected java.security.PrivateKey pkcs11GeneratePrivate(java.security.spec.KeySpec keySpec)
        throws InvalidKeySpecException {
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        if (! (keySpec instanceof PKCS11KeySpec)) {
            throw new IllegalArgumentException(
                    "Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }

        // As in pkcs11GeneratePublic, the spec is kept in the inherited field, and each call
        // overwrites it.
        pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

        java.security.spec.KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();

        // Every path that does not throw assigns all eight arrays, with the plain-spec path
        // setting the six unused ones to null. Java's definite assignment rule needs this before
        // the arrays are read below.
        byte[] modulus, privateExponent, publicExponent, prime1, prime2, exponent1, exponent2, coefficient;

        if (actualKeySpec instanceof java.security.spec.RSAPrivateKeySpec) {
            java.security.spec.RSAPrivateKeySpec privateKeySpec;
            // RSAPrivateCrtKeySpec is a subclass of RSAPrivateKeySpec, so this test has to sit
            // inside the outer one and come before the plain case. If the order were reversed, a
            // CRT spec would lose its primes and CRT exponents and be stored with only the modulus
            // and private exponent.
            if (actualKeySpec instanceof java.security.spec.RSAPrivateCrtKeySpec) {
                java.security.spec.RSAPrivateCrtKeySpec crtPrivateKeySpec =
                        (java.security.spec.RSAPrivateCrtKeySpec) actualKeySpec;

                // if we have parameter for a CRT key, we assume to build
                // a complete CRT private key representation
                // get the unsigned big integers as byte arrays
                modulus = Util.unsignedBigIntergerToByteArray(crtPrivateKeySpec.getModulus());
                privateExponent = Util
                        .unsignedBigIntergerToByteArray(crtPrivateKeySpec.getPrivateExponent());
                publicExponent = Util
                        .unsignedBigIntergerToByteArray(crtPrivateKeySpec.getPublicExponent());
                prime1 = Util.unsignedBigIntergerToByteArray(crtPrivateKeySpec.getPrimeP());
                prime2 = Util.unsignedBigIntergerToByteArray(crtPrivateKeySpec.getPrimeQ());
                exponent1 = Util.unsignedBigIntergerToByteArray(crtPrivateKeySpec
                        .getPrimeExponentP());
                exponent2 = Util.unsignedBigIntergerToByteArray(crtPrivateKeySpec
                        .getPrimeExponentQ());
                coefficient = Util.unsignedBigIntergerToByteArray(crtPrivateKeySpec
                        .getCrtCoefficient());
            } else {
                privateKeySpec = (java.security.spec.RSAPrivateKeySpec) actualKeySpec;
                modulus = Util.unsignedBigIntergerToByteArray(privateKeySpec.getModulus());
                privateExponent = Util.unsignedBigIntergerToByteArray(privateKeySpec
                        .getPrivateExponent());
                // set all CRT parameter to null, as there is no CRT private key representation
                publicExponent = prime1 = prime2 = exponent1 = exponent2 = coefficient = null;
            }
        } else {
            if (actualKeySpec instanceof java.security.spec.PKCS8EncodedKeySpec) {

                java.security.spec.PKCS8EncodedKeySpec pkcs8EncodedKeySpec =
                        (java.security.spec.PKCS8EncodedKeySpec) actualKeySpec;
                byte[] encoded = pkcs8EncodedKeySpec.getEncoded();
                BigInteger modulusInt;
                BigInteger publicExponentInt;
                BigInteger privateExponentInt;
                BigInteger prime1Int;
                BigInteger prime2Int;
                BigInteger exponent1Int;
                BigInteger exponent2Int;
                BigInteger coefficientInt;

                try {
                    // en-decode the DER coded private key
                    ASN1 deCoder = new ASN1(encoded);

                    // ASN1.OCTET_STRING
                    byte[] value = (byte[]) deCoder.getComponentAt(2).getValue();
                    // A PKCS#8 PrivateKeyInfo is SEQUENCE { version, AlgorithmIdentifier, OCTET
                    // STRING }. The OCTET STRING at index 2 holds the DER of the PKCS#1
                    // RSAPrivateKey, which is parsed here.
                    deCoder = new ASN1(value);

                    // ASN1.INTEGER
                    modulusInt = (BigInteger) deCoder.getComponentAt(1).getValue();
                    // RSAPrivateKey starts with its version at index 0, so the integers are n, e,
                    // d, p, q, dP, dQ and qInv at indexes 1 to 8. The version value is not
                    // checked.
                    publicExponentInt = (BigInteger) deCoder.getComponentAt(2).getValue();
                    privateExponentInt = (BigInteger) deCoder.getComponentAt(3).getValue();
                    prime1Int = (BigInteger) deCoder.getComponentAt(4).getValue();
                    prime2Int = (BigInteger) deCoder.getComponentAt(5).getValue();
                    exponent1Int = (BigInteger) deCoder.getComponentAt(6).getValue();
                    exponent2Int = (BigInteger) deCoder.getComponentAt(7).getValue();
                    coefficientInt = (BigInteger) deCoder.getComponentAt(8).getValue();
                } catch (CodingException e) {
                    throw new InvalidKeySpecException("The private key spec could not be parsed: "
                            + e.toString());
                }

                // get the unsigned big integers as byte arrays
                modulus = Util.unsignedBigIntergerToByteArray(modulusInt);
                privateExponent = Util.unsignedBigIntergerToByteArray(privateExponentInt);
                publicExponent = Util.unsignedBigIntergerToByteArray(publicExponentInt);
                prime1 = Util.unsignedBigIntergerToByteArray(prime1Int);
                prime2 = Util.unsignedBigIntergerToByteArray(prime2Int);
                exponent1 = Util.unsignedBigIntergerToByteArray(exponent1Int);
                exponent2 = Util.unsignedBigIntergerToByteArray(exponent2Int);
                coefficient = Util.unsignedBigIntergerToByteArray(coefficientInt);

            } else {
                throw new InvalidKeySpecException(
                        "The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.RSAPrivateKeySpec.");
            }
        }

        GenericTemplate template = new GenericTemplate();
        RSAPrivateKey pkcs11PrivateKey = new RSAPrivateKey();

        // set the weak CKA_MODULUS attribute
        ByteArrayAttribute modulusAttribute = pkcs11PrivateKey.getModulus();
        modulusAttribute.setByteArrayValue(modulus);
        // set the weak CKA_PRIVATE_EXPONENT attribute
        ByteArrayAttribute privateExponentAttribute = pkcs11PrivateKey
                .getPrivateExponent();
        privateExponentAttribute.setByteArrayValue(privateExponent);
        // set the weak CKA_PUBLIC_EXPONENT attribute
        if (publicExponent != null) {
            // publicExponent is null only for a plain RSAPrivateKeySpec, which carries no public
            // exponent. In that case the attribute stays unset.
            ByteArrayAttribute publicExponentAttribute = pkcs11PrivateKey
                    .getPublicExponent();
            publicExponentAttribute.setByteArrayValue(publicExponent);
        }

        // The paths that reach this point either set all five CRT values together or leave all of
        // them null. This block therefore runs for RSAPrivateCrtKeySpec and PKCS#8 input, and is
        // skipped for a plain RSAPrivateKeySpec, which yields a key holding only the modulus and
        // private exponent.
        if (prime1 != null && prime2 != null && exponent1 != null && exponent2 != null
                && coefficient != null) {
            // we have a decoded Private CRT Key
            // set the weak CKA_PRIME_1 attribute
            ByteArrayAttribute prime1Attribute = pkcs11PrivateKey
                    .getPrime1();
            prime1Attribute.setByteArrayValue(prime1);
            // set the weak CKA_PRIME_2 attribute
            ByteArrayAttribute prime2Attribute = pkcs11PrivateKey
                    .getPrime2();
            prime2Attribute.setByteArrayValue(prime2);
            // set the weak CKA_EXPONENT_1 attribute
            ByteArrayAttribute exponent1Attribute = pkcs11PrivateKey
                    .getExponent1();
            exponent1Attribute.setByteArrayValue(exponent1);
            // set the weak CKA_EXPONENT_2 attribute
            ByteArrayAttribute exponent2Attribute = pkcs11PrivateKey
                    .getExponent2();
            exponent2Attribute.setByteArrayValue(exponent2);
            // set the weak CKA_COEFFICIENT attribute
            ByteArrayAttribute coefficientAttribute = pkcs11PrivateKey
                    .getCoefficient();
            coefficientAttribute.setByteArrayValue(coefficient);
        }

        // add all present key attributes to the template
        template.addAllPresentAttributes(pkcs11PrivateKey);

        // if there was an key template given, add all present attributes
        iaik.pkcs.pkcs11.objects.Object keyTemplate;
        // As for public keys, the caller's template comes after the components; a null template
        // leaves only the components.
        if ((keyTemplate = pkcs11KeySpec_.getKeyTemplate()) != null) {
            template.addAllPresentAttributes(keyTemplate);
        }

        // finally create the key
        return (java.security.PrivateKey) this.createKey(template);
    }

    /**
     * Get an as much as possible component representation of the PKCS#11 key
     * object. The returned key spec contains the most suitable non-sensitive
     * representation of the given PKCS#11 key object. This method throws an
     * <code>InvalidKeySpecException</code> if no key representation can be
     * retrieved, for example the PKCS#11 key object does not contain suitable
     * attributes such as the <code>CKA_MODULUS</code> attribute.
     * 
     * @param key
     *            the PKCS#11 key object represented by an instance of <code>iaik.pkcs.pkcs11.provider.keys.IAIKPkcs11Key</code>.
     * @param keySpecClass
     *            the class of the requested KeySpec.
     *            java.security.spec.RSAPrivateKeySpec.class or for public keys
     *            java.security.spec.RSAPublicKeySpec.class
     * @return the requested deep encoding of the PKCS#11 key.
     * @exception InvalidKeySpecException
     *                if the key or the key spec class is not supported or the
     *                key components cannot be extracted.
     */
    protected java.security.spec.KeySpec pkcs11GetKeySpec(java.security.Key key,
            java.lang.Class keySpecClass)
        throws InvalidKeySpecException {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }

        java.security.spec.KeySpec keySpec;

        // Each spec class is looked up on first use and then kept in a static field. The match
        // uses equals, not isAssignableFrom, so only the exact class selects a branch. Asking for
        // RSAPrivateKeySpec.class therefore yields the two-component spec even when the key has
        // CRT components, and a subclass of any of these specs falls through to the final
        // InvalidKeySpecException.
        if (keySpecClass.equals(publicKeySpecClass != null ? publicKeySpecClass : (publicKeySpecClass = classForName("java.security.spec.RSAPublicKeySpec")))) {

            if (! (key instanceof IAIKPKCS11PublicKey)) {
                throw new InvalidKeySpecException(
                        "For this factory, the key must be a IAIKPKCS11PublicKey to get a RSAPublicKeySpec.");
            }

            IAIKPKCS11PublicKey iaikPkcs11PublicKey = (IAIKPKCS11PublicKey) key;
            iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPkcs11PublicKey.getKeyObject();
            // The Java key wrapper may hold a PKCS#11 object of another key type. This check turns
            // that case into an InvalidKeySpecException rather than a ClassCastException at the
            // cast below. Every branch of this method repeats the same pattern.
            if (! (pkcs11Key instanceof RSAPublicKey)) {
                throw new InvalidKeySpecException(
                        "This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: "
                                + pkcs11Key);
            }
            RSAPublicKey pkcs11PublicKey = (RSAPublicKey) pkcs11Key;

            // check if the PKCS#11 key object contains enough attributes to
            // create an Java RSAPublicKeySpec
            verifyPublicKeyExtractable(pkcs11PublicKey);

            // if we get here, we are sure to have a RSAPublicKeySpec in the
            // given key
            ByteArrayAttribute modulus = pkcs11PublicKey.getModulus();
            ByteArrayAttribute publicExponent = pkcs11PublicKey.getPublicExponent();

            // The attribute holds unsigned big-endian bytes, and signum 1 in the BigInteger
            // constructor keeps the value positive. For example, the bytes {0x80, 0x01} give
            // 32769, whereas new BigInteger(bytes) would give -32767.
            byte[] modulusBytes = modulus.getByteArrayValue();
            byte[] publicExponentBytes = publicExponent.getByteArrayValue();

            // get the non-negative big integers from their byte representation
            keySpec = new java.security.spec.RSAPublicKeySpec(new BigInteger(1, modulusBytes),
                    new BigInteger(1, publicExponentBytes));

        } else if (keySpecClass.equals(privateKeySpecClass != null ? privateKeySpecClass : (privateKeySpecClass = classForName("java.security.spec.RSAPrivateKeySpec")))) {

            if (! (key instanceof IAIKPKCS11PrivateKey)) {
                throw new InvalidKeySpecException(
                        "For this factory, the key must be a IAIKPKCS11PrivateKey to get a RSAPrivateKeySpec.");
            }

            IAIKPKCS11PrivateKey iaikPkcs11PrivateKey = (IAIKPKCS11PrivateKey) key;
            iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPkcs11PrivateKey.getKeyObject();
            if (! (pkcs11Key instanceof RSAPrivateKey)) {
                throw new InvalidKeySpecException(
                        "This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: "
                                + pkcs11Key);
            }
            RSAPrivateKey pkcs11PrivateKey = (RSAPrivateKey) pkcs11Key;

            // check if the PKCS#11 key object contains enough attributes to
            // create an Java RSAPrivateKeySpec
            verifyPrivateKeyExtractable(pkcs11PrivateKey);

            // now we have a valid RSAPrivateKeySpec for the given key
            ByteArrayAttribute modulus = pkcs11PrivateKey.getModulus();
            ByteArrayAttribute privateExponent = pkcs11PrivateKey.getPrivateExponent();

            byte[] modulusBytes = modulus.getByteArrayValue();
            byte[] privateExponentBytes = privateExponent.getByteArrayValue();

            // get the non-negative big integers from their byte representation
            keySpec = new java.security.spec.RSAPrivateKeySpec(new BigInteger(1, modulusBytes),
                    new BigInteger(1, privateExponentBytes));

        } else if (keySpecClass.equals(privateCrtKeySpecClass != null ? privateCrtKeySpecClass : (privateCrtKeySpecClass = classForName("java.security.spec.RSAPrivateCrtKeySpec")))) {

            if (! (key instanceof IAIKPKCS11PrivateKey)) {
                throw new InvalidKeySpecException(
                        "For this factory, the key must be a IAIKPKCS11PrivateKey to get a RSAPrivateCrtKeySpec.");
            }

            IAIKPKCS11PrivateKey iaikPkcs11PrivateKey = (IAIKPKCS11PrivateKey) key;
            iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPkcs11PrivateKey.getKeyObject();
            if (! (pkcs11Key instanceof RSAPrivateKey)) {
                throw new InvalidKeySpecException(
                        "This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: "
                                + pkcs11Key);
            }
            RSAPrivateKey pkcs11PrivateKey = (RSAPrivateKey) pkcs11Key;

            // check if the PKCS#11 key object contains enough attributes to
            // create an Java RSAPrivateCrtKeySpec
            verifyPrivateCRTKeyExtractable(pkcs11PrivateKey);

            // now we have a valid RSAPrivateCrtKeySpec for the given key
            ByteArrayAttribute modulus = pkcs11PrivateKey.getModulus();
            ByteArrayAttribute privateExponent = pkcs11PrivateKey.getPrivateExponent();
            ByteArrayAttribute publicExponent = pkcs11PrivateKey.getPublicExponent();
            ByteArrayAttribute prime1 = pkcs11PrivateKey.getPrime1();
            ByteArrayAttribute prime2 = pkcs11PrivateKey.getPrime2();
            ByteArrayAttribute exponent1 = pkcs11PrivateKey.getExponent1();
            ByteArrayAttribute exponent2 = pkcs11PrivateKey.getExponent2();
            ByteArrayAttribute coefficient = pkcs11PrivateKey.getCoefficient();

            // get the byte representations of the integers
            byte[] modulusBytes = modulus.getByteArrayValue();
            byte[] privateExponentBytes = privateExponent.getByteArrayValue();
            byte[] publicExponentBytes = publicExponent.getByteArrayValue();
            byte[] prime1Bytes = prime1.getByteArrayValue();
            byte[] prime2Bytes = prime2.getByteArrayValue();
            byte[] exponent1Bytes = exponent1.getByteArrayValue();
            byte[] exponent2Bytes = exponent2.getByteArrayValue();
            byte[] coefficientBytes = coefficient.getByteArrayValue();

            // get the non-negative big integers from their byte representation
            keySpec = new java.security.spec.RSAPrivateCrtKeySpec(new BigInteger(1, modulusBytes),
                    new BigInteger(1, publicExponentBytes), new BigInteger(1, privateExponentBytes),
                    new BigInteger(1, prime1Bytes), new BigInteger(1, prime2Bytes),
                    new BigInteger(1, exponent1Bytes), new BigInteger(1, exponent2Bytes),
                    new BigInteger(1, coefficientBytes));

        } else if (keySpecClass.equals(x509EncodedKeySpecClass != null ? x509EncodedKeySpecClass : (x509EncodedKeySpecClass = classForName("java.security.spec.X509EncodedKeySpec")))) {

            if (! (key instanceof IAIKPKCS11PublicKey)) {
                throw new InvalidKeySpecException(
                        "For this factory, the key must be a IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");
            }

            IAIKPKCS11PublicKey iaikPkcs11PublicKey = (IAIKPKCS11PublicKey) key;
            iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPkcs11PublicKey.getKeyObject();
            if (! (pkcs11Key instanceof RSAPublicKey)) {
                throw new InvalidKeySpecException(
                        "This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: "
                                + pkcs11Key);
            }
            RSAPublicKey pkcs11PublicKey = (RSAPublicKey) pkcs11Key;

            // check if the PKCS#11 key object contains enough attributes to
            // create an Java X509EncodedKeySpec
            verifyPublicKeyExtractable(pkcs11PublicKey);

            // if we get here, we are sure to have a RSA public key including
            // all mandatory attribtues given in the PKCS#11 key object
            ByteArrayAttribute modulus = pkcs11PublicKey.getModulus();
            ByteArrayAttribute publicExponent = pkcs11PublicKey.getPublicExponent();

            byte[] modulusBytes = modulus.getByteArrayValue();
            byte[] publicExponentBytes = publicExponent.getByteArrayValue();

            // X.509 encode the public key
            byte[] encoded;
            try {
                // create the algorithm ID
                AlgorithmID algorithmID = (AlgorithmID) AlgorithmID.rsaEncryption.clone();

                SEQUENCE rsaSequences = new SEQUENCE();

                // Each value goes through new BigInteger(1, ...) so that the token's unsigned
                // big-endian bytes stay positive. Without it, a modulus whose first byte is 0x80
                // or higher would be read as negative and encoded as a negative INTEGER.
                rsaSequences.addComponent(new INTEGER(new BigInteger(1, modulusBytes)));
                rsaSequences.addComponent(new INTEGER(new BigInteger(1, publicExponentBytes)));

                // The BIT STRING wraps the DER of SEQUENCE { modulus, publicExponent }, and the
                // outer SEQUENCE pairs it with the algorithm identifier. This gives the
                // SubjectPublicKeyInfo layout that pkcs11GeneratePublic parses, so the resulting
                // X509EncodedKeySpec can be fed back to it.
                BIT_STRING publicKey = new BIT_STRING(new ASN1(rsaSequences).toByteArray());

                rsaSequences = new SEQUENCE();
                rsaSequences.addComponent(algorithmID.toASN1Object());
                rsaSequences.addComponent(publicKey);

                // create the DER coding
                encoded = DerCoder.encode(rsaSequences);
            } catch (CodingException e) {
                throw new InvalidKeySpecException(
                        "Error during encoding of RSA public key: " + e.toString());
            }

            keySpec = new X509EncodedKeySpec(encoded);

        }

        else if (keySpecClass.equals(pkcs8EncodedKeySpecClass != null ? pkcs8EncodedKeySpecClass : (pkcs8EncodedKeySpecClass = classForName("java.security.spec.PKCS8EncodedKeySpec")))) {

            if (! (key instanceof IAIKPKCS11PrivateKey)) {
                throw new InvalidKeySpecException(
                        "For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
            }

            IAIKPKCS11PrivateKey iaikPkcs11PrivateKey = (IAIKPKCS11PrivateKey) key;
            iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPkcs11PrivateKey.getKeyObject();
            if (! (pkcs11Key instanceof RSAPrivateKey)) {
                throw new InvalidKeySpecException(
                        "This factory does only accept RSA keys, but the PKCS#11 key object in the given key is: "
                                + pkcs11Key);
            }
            // PKCS#8 output uses the full CRT check because the RSAPrivateKey structure written
            // below needs all eight integers. A token key that exposes only the modulus and
            // private exponent can be returned as RSAPrivateKeySpec but not as
            // PKCS8EncodedKeySpec.
            RSAPrivateKey pkcs11PrivateKey = (RSAPrivateKey) pkcs11Key;

            // check if the PKCS#11 key object contains enough attributes to
            // create an Java PKCS8EncodedKeySpec
            verifyPrivateCRTKeyExtractable(pkcs11PrivateKey);

            // now we have a valid PKCS8EncodedKeySpec for the given key
            ByteArrayAttribute modulus = pkcs11PrivateKey.getModulus();
            ByteArrayAttribute privateExponent = pkcs11PrivateKey.getPrivateExponent();
            ByteArrayAttribute publicExponent = pkcs11PrivateKey.getPublicExponent();
            ByteArrayAttribute prime1 = pkcs11PrivateKey.getPrime1();
            ByteArrayAttribute prime2 = pkcs11PrivateKey.getPrime2();
            ByteArrayAttribute exponent1 = pkcs11PrivateKey.getExponent1();
            ByteArrayAttribute exponent2 = pkcs11PrivateKey.getExponent2();
            ByteArrayAttribute coefficient = pkcs11PrivateKey.getCoefficient();

            // get the byte representations of the integers
            byte[] modulusBytes = modulus.getByteArrayValue();
            byte[] privateExponentBytes = privateExponent.getByteArrayValue();
            byte[] publicExponentBytes = publicExponent.getByteArrayValue();
            byte[] prime1Bytes = prime1.getByteArrayValue();
            byte[] prime2Bytes = prime2.getByteArrayValue();
            byte[] exponent1Bytes = exponent1.getByteArrayValue();
            byte[] exponent2Bytes = exponent2.getByteArrayValue();
            byte[] coefficientBytes = coefficient.getByteArrayValue();

            // PKCS#8 encode the private key
            byte[] encoded;
            try {
                // create the algorithm ID
                AlgorithmID algorithmID = (AlgorithmID) AlgorithmID.rsaEncryption.clone();

                SEQUENCE rsaPrivateKey = new SEQUENCE();
                // This builds the PKCS#1 RSAPrivateKey in its fixed order: version, n, e, d, p, q,
                // dP, dQ, qInv. pkcs11GeneratePrivate reads the components by these same indexes,
                // so reordering the lines would make it read the values swapped.
                rsaPrivateKey.addComponent(new INTEGER(PKCS1_VERSION));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, modulusBytes)));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, publicExponentBytes)));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, privateExponentBytes)));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, prime1Bytes)));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, prime2Bytes)));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, exponent1Bytes)));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, exponent2Bytes)));
                rsaPrivateKey.addComponent(new INTEGER(new BigInteger(1, coefficientBytes)));

                OCTET_STRING privateKey = new OCTET_STRING(new ASN1(rsaPrivateKey).toByteArray());

                rsaPrivateKey = new SEQUENCE();
                // The outer PrivateKeyInfo carries its own PKCS#8 version. The result is
                // SEQUENCE { 0, rsaEncryption AlgorithmIdentifier,
                // OCTET STRING(RSAPrivateKey) }, which is the layout pkcs11GeneratePrivate parses.
                rsaPrivateKey.addComponent(new INTEGER(PKCS8_VERSION));
                rsaPrivateKey.addComponent(algorithmID.toASN1Object());
                rsaPrivateKey.addComponent(privateKey);

                // create the DER coding
                encoded = DerCoder.encode(rsaPrivateKey);
            } catch (CodingException e) {
                throw new InvalidKeySpecException(
                        "Error during encoding of RSA private key: " + e.toString());
            }

            // The DER bytes built above can be passed back to pkcs11GeneratePrivate inside a
            // PKCS11KeySpec, because they follow the index layout that method reads.
            keySpec = new PKCS8EncodedKeySpec(encoded);

        } else {
            throw new InvalidKeySpecException(
                    "The given key spec class is invalid. It must be of either RSAPublicKeySpec, X509EncodedKeySpec, RSAPrivateKeySpec, RSAPrivateCrtKeySpec or PKCS8EncodedKeySpec.");
        }

        return keySpec;
    }

    /**
     * Verify that the given public key represented by a PKCS#11 RSA key object
     * is extractable.
     * 
     * @param pkcs11PublicKey
     *            the key to verify.
     * @exception NonExtractableComponentException
     *                if the PKCS#11 RSA key object contains not enough or
     *                sensitive attributes to derive a valid RSAPublicKeySpec
     *                from the given PKCS#11 key object.
     * @exception IAIKPkcs11Exception
     *                if the given PKCS#11 RSA key object does not correctly
     *                implement the PKCS#11 RSA key object specification, thus
     *                it does not contain the attributes which are always
     *                present for a RSA public key object.
     */
    protected void verifyPublicKeyExtractable(RSAPublicKey pkcs11PublicKey)
        throws NonExtractableComponentException, IAIKPkcs11Exception {

        // The checks run in three passes over the attributes: state known, then present, then not
        // sensitive. An unknown state is reported as non-extractable before presence is looked at,
        // because it then cannot be told whether the attribute is missing or sensitive. A known
        // but absent attribute means the object breaks the PKCS#11 RSA object rules, so it raises
        // IAIKPkcs11Exception instead. Moving a check changes which exception a caller sees.
        ByteArrayAttribute modulus = pkcs11PublicKey.getModulus();
        ByteArrayAttribute publicExponent = pkcs11PublicKey
                .getPublicExponent();

        // check whether attributes are known
        if (! modulus.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's modulus attribute is either not present or sensitive.");
        }
        if (! publicExponent.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's public exponent attribute is either not present or sensitive.");
        }

        // check whether attributes are present
        if (! modulus.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a modulus attribute.");
        }
        if (! publicExponent.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a public exponent attribute.");
        }

        // check whether attributes are non-sensitive (and hence
        // non-extractable)
        if (modulus.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's modulus attribute is sensitive.");
        }
        if (publicExponent.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's public exponent attribute is sensitive.");
        }
    }

    /**
     * Verify that the given private key represented by a PKCS#11 RSA key object
     * is extractable.
     * 
     * @param pkcs11PrivateKey
     *            the key to verify.
     * @exception NonExtractableComponentException
     *                if the PKCS#11 RSA key object contains not enough or
     *                sensitive attributes to derive a valid RSAPrivateKeySpec
     *                from the given PKCS#11 key object.
     * @exception IAIKPkcs11Exception
     *                if the given PKCS#11 RSA key object does not correctly
     *                implement the PKCS#11 RSA key object specification, thus
     *                it does not contain the attributes which are always
     *                present for a RSA private key object.
     */
    protected void verifyPrivateKeyExtractable(RSAPrivateKey pkcs11PrivateKey)
        throws NonExtractableComponentException, IAIKPkcs11Exception {

        // These are the same three passes as for the public key, over the modulus and private
        // exponent only. The CRT attributes are not required here, so a key without them still
        // passes.
        ByteArrayAttribute modulus = pkcs11PrivateKey.getModulus();
        ByteArrayAttribute privateExponent = pkcs11PrivateKey
                .getPrivateExponent();

        // check whether attributes are known
        if (! modulus.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's modulus attribute is either not present or sensitive.");
        }
        if (! privateExponent.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's private exponent attribute is either not present or sensitive.");
        }

        // check whether attributes are present
        if (! modulus.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a modulus attribute.");
        }
        if (! privateExponent.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a private exponent attribute.");
        }

        // check whether attributes are non-sensitive (and hence
        // non-extractable)
        if (modulus.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's modulus attribute is sensitive.");
        }
        if (privateExponent.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's private exponent attribute is sensitive.");
        }
    }

    /**
     * Verify that the given private key represented by a PKCS#11 RSA key object
     * is extractable. This verification succeeds if the given key object
     * contains all attributes for a CRT private key.
     * 
     * @param pkcs11PrivateKey
     *            the key to verify.
     * @exception NonExtractableComponentException
     *                if the PKCS#11 RSA key object contains not enough or
     *                sensitive attributes to derive a valid
     *                RSAPrivateCrtKeySpec from the given PKCS#11 key object.
     * @exception IAIKPkcs11Exception
     *                if the given PKCS#11 RSA key object does not correctly
     *                implement the PKCS#11 RSA key object specification, thus
     *                it does not contain the attributes which are always
     *                present for a RSA private key object.
     */
    protected void verifyPrivateCRTKeyExtractable(RSAPrivateKey pkcs11PrivateKey)
        throws NonExtractableComponentException, IAIKPkcs11Exception {

        // These are the same three passes over all eight components. The first failing attribute
        // decides the exception: a key with an unknown modulus state and a sensitive prime always
        // reports the modulus.
        ByteArrayAttribute modulus = pkcs11PrivateKey.getModulus();
        ByteArrayAttribute privateExponent = pkcs11PrivateKey
                .getPrivateExponent();
        ByteArrayAttribute publicExponent = pkcs11PrivateKey
                .getPublicExponent();
        ByteArrayAttribute prime1 = pkcs11PrivateKey.getPrime1();
        ByteArrayAttribute prime2 = pkcs11PrivateKey.getPrime2();
        ByteArrayAttribute exponent1 = pkcs11PrivateKey.getExponent1();
        ByteArrayAttribute exponent2 = pkcs11PrivateKey.getExponent2();
        ByteArrayAttribute coefficient = pkcs11PrivateKey.getCoefficient();

        // check whether attributes are known
        if (! modulus.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's modulus attribute is either not present or sensitive.");
        }
        if (! privateExponent.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's private exponent attribute is either not present or sensitive.");
        }
        if (! publicExponent.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's public exponent attribute is either not present or sensitive.");
        }
        if (! prime1.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's prime 1 attribute is either not present or sensitive.");
        }
        if (! prime2.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's prime 2 attribute is either not present or sensitive.");
        }
        if (! exponent1.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's exponent 1 attribute is either not present or sensitive.");
        }
        if (! exponent2.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's exponent 2 attribute is either not present or sensitive.");
        }
        if (! coefficient.isStateKnown()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's CRT coefficent attribute is either not present or sensitive.");
        }

        // check whether attributes are present
        if (! modulus.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a modulus attribute.");
        }
        if (! privateExponent.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a private exponent attribute.");
        }
        if (! publicExponent.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a public exponent attribute.");
        }
        if (! prime1.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a prime 1 attribute.");
        }
        if (! prime2.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a prime 2 attribute.");
        }
        if (! exponent1.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a exponent 1 attribute.");
        }
        if (! exponent2.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a exponent 2 attribute.");
        }
        if (! coefficient.isPresent()) {
            throw new IAIKPkcs11Exception(
                    "The PKCS#11 RSA key object does not possess a CRT coefficent attribute.");
        }

        // check whether attributes are non-sensitive (and hence
        // non-extractable)
        if (modulus.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's modulus attribute is sensitive.");
        }
        if (privateExponent.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's private exponent attribute is sensitive.");
        }
        if (publicExponent.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's public exponent attribute is sensitive.");
        }
        if (prime1.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's prime 1 attribute is sensitive.");
        }
        if (prime2.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's prime 2 attribute is sensitive.");
        }
        if (exponent1.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's exponent 1 attribute is sensitive.");
        }
        if (exponent2.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's exponent 2 attribute is sensitive.");
        }
        if (coefficient.isSensitive()) {
            throw new NonExtractableComponentException(
                    "The PKCS#11 RSA key object's CRT coefficent attribute is sensitive.");
        }
    }

    /**
     * Get class of given name and fail if not found.
     * 
     * @param className
     *            name of class to find.
     * @return the class.
     * @exception NoClassDefFoundError
     *                if the class cannot be found.
     */
    private static Class classForName(String className) {
        Class theClass;
        try {
            // Turning ClassNotFoundException into NoClassDefFoundError keeps a checked exception
            // out of the callers' signatures. All names passed in are java.security.spec classes,
            // so a miss means the runtime lacks them.
            theClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
        return theClass;
    }

}
