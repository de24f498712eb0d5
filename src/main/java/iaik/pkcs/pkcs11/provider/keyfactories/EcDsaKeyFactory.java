package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.Functions;

import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This factory creates ECDSA public and private keys.
 * <p>
 * Given public key values are not checked and are written into the token as is.
 */
public class EcDsaKeyFactory extends PKCS11KeyFactory {

    /**
     * The standard name of this key factory's algorithm.
     */
    protected static String KEY_FACTORY_ALGORITHM_NAME = "ECDSA";
    /**
     * The object ID of EC keys.
     */
    protected final static ObjectID OBJECT_ID_EC_KEY = new ObjectID("1.2.840.10045.2.1");
    /**
     * The algorithm ID of EC keys.
     */
    protected final static AlgorithmID EC_ALGORITHM_ID = new AlgorithmID(OBJECT_ID_EC_KEY);
    /**
     * The version number of encoded ECDSA private keys.
     */
    public final static INTEGER EC_PRIVATE_KEY_VERSION = new INTEGER(1);
    /**
     * This is true, if the installed VM is Java 6 or higher and ECCelerate is available.
     */
    private static boolean jdk16Available;
    /**
     * This is true, if the availability has been checked.
     */
    private static boolean jdk16Checked;
    /**
     * For caching the X509EncodedKeySpec class.
     */
    private static Class x509SpecClass;
    /**
     * For caching the PKCS8EncodedKeySpec class.
     */
    private static Class pkcs8SpecClass;

    /**
     * Check if JDK1.6 is installed and ECCelerate available.
     *
     * @return True, if JDK1.6 is installed and ECCelerate is available.
     */
    protected static boolean checkJdk16AndEccelerate() {
        // the result is computed only once
        if (!jdk16Checked) {
            // The result is computed once and cached in static fields; later calls return
            // jdk16Available without re-reading the property or loading classes.
            try {
                // check if a proper JRE version is installed. (>= 1.6)
                String jre;
                // If the java.version property is absent, the version check is skipped and only
                // the class lookup decides.
                if ((jre = System.getProperty("java.version")) != null) {
                    // This is a lexicographic string comparison: "1.5.0_22" is below "1.6" and is
                    // rejected, while "1.6.0", "1.8.0_202" and "11.0.2" are not.
                    if (jre.compareTo("1.6") < 0) {
                        jdk16Available = false;
                        jdk16Checked = true;
                        return false;
                    }
                }
                // Only the presence of this class is tested; a missing class or a denied lookup
                // both count as unavailable.
                Class.forName("iaik.security.ec.common.ECParameterSpec");
                jdk16Available = true;
            } catch (ClassNotFoundException e) {
                jdk16Available = false;
            } catch (SecurityException se) {
                jdk16Available = false;
            }
            // Set only after jdk16Available holds its final value, including on the two failure
            // paths.
            jdk16Checked = true;
        }
        return jdk16Available;
    }

    /**
     * Get the algorithm name that can be passed to the super class
     * iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeyFactory
     * to create a software key factory that can be used for the software
     * delegate keys.
     * <p>
     * This implementation returns the same algorithm as
     * this key factory SPI implementation supports.
     *
     * @return The algorithm name to be used when creating software delegate key factories, never null.
     */
    protected String getSoftwareDelegateAlgorithm() {
        return KEY_FACTORY_ALGORITHM_NAME;
    }

    /**
     * Return the name of the key factory algorithm.
     *
     * @return The name of the algorithm.
     */
    protected String getAlgorithmName() {
        return KEY_FACTORY_ALGORITHM_NAME;
    }

    /**
     * Generate the ECDSA public key from the PKCS#11 key spec and the additional key template that was set.
     * If the key spec is no PKCS11KeySpec, an IllegalArgumentException is thrown.
     * If the key spec does not contain an X.509 encoded EC public key, an InvalidKeySpecException is thrown.
     *
     * @param keySpec The KeySpec whose parameters should be used to create a key.
     * @return The newly created public key.
     * @throws InvalidKeySpecException If keySpec is not an X.509 encoded EC public key specification.
     */
    protected java.security.PublicKey pkcs11GeneratePublic(KeySpec keySpec)
            throws InvalidKeySpecException {
        // first, do a sanity check on the key spec.
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        if (!(keySpec instanceof PKCS11KeySpec)) {
            throw new IllegalArgumentException("Argument \"keySpec\" must be of instance "
                    + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }
        // Stored in the instance field because createECPublicKey reads the key template from it,
        // so this assignment must come before that call.
        pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

        KeySpec innerSpec = pkcs11KeySpec_.getKeySpec();
        // Only an X.509 SubjectPublicKeyInfo is parsed here; every other inner spec goes to the
        // reflective fallback below or is rejected.
        if (innerSpec instanceof X509EncodedKeySpec) {
            X509EncodedKeySpec x509KeySpec;
            x509KeySpec = (X509EncodedKeySpec) innerSpec;
            byte[] encoded = x509KeySpec.getEncoded();

            // extract the public key value
            byte[] ecParamsEncoded;
            byte[] ecPointEncoded;
            try {
                ASN1 keyASN = new ASN1(encoded);
                // SubjectPublicKeyInfo layout: component 0 is the AlgorithmIdentifier, whose
                // parameter holds the curve; component 1 is the BIT STRING holding the point.
                AlgorithmID algID = new AlgorithmID((ASN1Object) keyASN.getComponentAt(0));
                ASN1Object paramsObject = algID.getParameter();
                ecParamsEncoded = DerCoder.encode(paramsObject);

                BIT_STRING pubKeyValue = (BIT_STRING) keyASN.getComponentAt(1);
                // must be octets because the asn.1 type ECPublicKey is defined as 'ECPoint ::= OCTET STRING'.
                // ECPublicKey ::= ECPoint
                ecPointEncoded = DerCoder.encode(new OCTET_STRING((byte[]) pubKeyValue.getValue()));
            } catch (Exception e) {
                // Any parse problem, such as a wrong component type, a missing index or a missing
                // parameter, surfaces as InvalidKeySpecException rather than a runtime exception.
                throw new InvalidKeySpecException("The public key spec could not be parsed: " + e.toString());
            }
            return createECPublicKey(ecParamsEncoded, ecPointEncoded);

        } else {
            // Without Java 6 and the EC library, only X509EncodedKeySpec is accepted.
            if (!checkJdk16AndEccelerate()) {
                throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                        + "type " + "java.security.spec.X509EncodedKeySpec.");
            } else {
                // delegate to the extended EC key factory, loaded by reflection.
                try {
                    Class cls;
                    cls = Class.forName("iaik.pkcs.pkcs11.provider.keyfactories.a");
                    EcDsaKeyFactory fac;
                    fac = (EcDsaKeyFactory) cls.newInstance();
                    return fac.pkcs11GeneratePublic(keySpec);

                } catch (Throwable thr) {
                    throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                            + "type " + "java.security.spec.X509EncodedKeySpec.");
                }
            }
        }
    }

    /**
     * Create an EC public key instance from DER encoded parameters and public point values.
     *
     * @param encodedParameters     The DER encoded EC-domain parameters.
     * @param encodedPublicKeyValue The DER encoding of the public key value
     *                              (must be an ASN.1 OCTET STRING).
     * @return The newly created public key instance.
     * @throws InvalidKeySpecException In case the keyTemplate attribute has not been set before or when some of the
     *                                 other arguments are wrong or their values.
     */
    protected java.security.PublicKey createECPublicKey(byte[] encodedParameters, byte[] encodedPublicKeyValue)
            throws InvalidKeySpecException {
        // create a template from the PKCS11KeySpec and add all attributes of the key.
        ECDSAPublicKey keyTemplate = new ECDSAPublicKey();
        // encodedParameters is stored as given; nothing here checks that it names a valid curve.
        ByteArrayAttribute ecd = keyTemplate.getEcdsaParams();
        ecd.setByteArrayValue(encodedParameters);

        ByteArrayAttribute ecv = keyTemplate.getEcPoint();
        ecv.setByteArrayValue(encodedPublicKeyValue);

        GenericTemplate template = new GenericTemplate();
        // first, fill in all values from the actual key template.
        // Note: the pkcs11KeySpec_ is set during the call of pkcs11GeneratePublic()!
        iaik.pkcs.pkcs11.objects.Object tmpKey = pkcs11KeySpec_.getKeyTemplate();
        // A null key template is allowed; the key is then built from the EC attributes alone.
        if (tmpKey != null) {
            template.addAllPresentAttributes(tmpKey);
        }

        // add/overwrite all values necessary for EC public key creation.
        template.addAllPresentAttributes(keyTemplate);

        return (java.security.PublicKey) createKey(template);
    }

    /**
     * Generate the ECDSA private key from the PKCS#11 key spec and the additional key template that was set.
     * If the key spec is no PKCS11KeySpec, an IllegalArgumentException is thrown.
     * If the key spec is no PKCS8EncodedKeySpec, an InvalidKeySpecException is thrown.
     *
     * @param keySpec The KeySpec whose parameters should be used to create a key.
     * @return The newly created private key.
     * @throws InvalidKeySpecException If keySpec is not a PKCS8-encoded EC private key specification.
     */
    protected java.security.PrivateKey pkcs11GeneratePrivate(KeySpec keySpec)
            throws InvalidKeySpecException {
        // first, do a sanity check on the key spec.
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        if (!(keySpec instanceof PKCS11KeySpec)) {
            throw new IllegalArgumentException("Argument \"keySpec\" must be of instance "
                    + "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }
        pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

        KeySpec innerSpec = pkcs11KeySpec_.getKeySpec();
        // Only a PKCS#8 PrivateKeyInfo is parsed here; other inner specs go to the reflective
        // fallback or are rejected.
        if (innerSpec instanceof PKCS8EncodedKeySpec) {
            PKCS8EncodedKeySpec pkcs8KeySpec;
            pkcs8KeySpec = (PKCS8EncodedKeySpec) innerSpec;
            byte[] encoded = pkcs8KeySpec.getEncoded();

            // extract the private key value
            byte[] ecParamsEncoded;
            byte[] ecvEncoded;
            try {
                ASN1 keyASN = new ASN1(encoded);
                // PrivateKeyInfo layout: component 0 is the version, component 1 the
                // AlgorithmIdentifier carrying the curve, component 2 the OCTET STRING wrapping
                // the ECPrivateKey.
                AlgorithmID algID = new AlgorithmID((ASN1Object) keyASN.getComponentAt(1));
                ASN1Object paramsObject = algID.getParameter();
                ecParamsEncoded = DerCoder.encode(paramsObject);

                OCTET_STRING keyValue = (OCTET_STRING) keyASN.getComponentAt(2);
                // keyValue contains the OCTET STRING
                // privatekey ::= OCTET STRING
                // which is the encoded ECPrivateKey
                // ECPrivateKey ::= SEQUENCE {
                //	 version
                //	 key (octets)
                // }

                SEQUENCE privKeyASN = (SEQUENCE) DerCoder.decode((byte[]) keyValue.getValue());
                INTEGER version = (INTEGER) privKeyASN.getComponentAt(0);
                // The inner ECPrivateKey must carry version 1, the same value pkcs11GetKeySpec
                // writes, so encodings produced by this class are read back.
                if (!version.getValue().equals(EC_PRIVATE_KEY_VERSION.getValue())) {
                    throw new InvalidKeySpecException("The encoded private key has an invalid "
                            + "version field: " + version.toString());
                }
                // Only the raw private value octets are kept; any further ECPrivateKey components
                // are ignored.
                keyValue = (OCTET_STRING) privKeyASN.getComponentAt(1);
                ecvEncoded = (byte[]) keyValue.getValue();
            } catch (InvalidKeySpecException e) {
                // Rethrown unchanged so the version message is not wrapped by the generic handler
                // below.
                throw e;
            } catch (Exception e) {
                throw new InvalidKeySpecException("The private key spec could not be parsed: " + e.toString());
            }

            return createECPrivateKey(ecParamsEncoded, ecvEncoded);
        } else {
            if (!checkJdk16AndEccelerate()) {
                throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                        + "type " + "java.security.spec.PKCS8EncodedKeySpec.");
            } else {
                // delegate to the extended EC key factory, loaded by reflection.
                try {
                    Class cls;
                    cls = Class.forName("iaik.pkcs.pkcs11.provider.keyfactories.a");
                    EcDsaKeyFactory fac;
                    fac = (EcDsaKeyFactory) cls.newInstance();
                    return fac.pkcs11GeneratePrivate(keySpec);

                } catch (Throwable thr) {
                    throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                            + "type " + "java.security.spec.X509EncodedKeySpec.");
                }
            }
        }
    }

    /**
     * Create an EC private key instance from DER encoded parameters and private value.
     *
     * @param encodedParameters         The DER encoded EC-domain parameters.
     * @param encodedPrivateKeyValue    The private key value.
     * @return The newly created private key instance.
     * @throws InvalidKeySpecException In case the keyTemplate attribute has not been set before or when some of the
     *                                 other arguments are wrong or their values.
     */
    protected java.security.PrivateKey createECPrivateKey(byte[] encodedParameters, byte[] encodedPrivateKeyValue)
            throws InvalidKeySpecException {
        // create a template from the PKCS11KeySpec and add all attributes of the key.
        ECDSAPrivateKey keyTemplate = new ECDSAPrivateKey();
        // Parameters and private value are written into the template as given, without any check
        // against each other.
        ByteArrayAttribute ecd = keyTemplate.getEcdsaParams();
        ecd.setByteArrayValue(encodedParameters);

        ByteArrayAttribute ecv = keyTemplate.getValue();
        ecv.setByteArrayValue(encodedPrivateKeyValue);

        // The order is the reverse of createECPublicKey: here the caller's template is added last
        // and overrides the parameters and value taken from the encoding.
        GenericTemplate template = new GenericTemplate();
        // first, add all values necessary for EC private key creation.
        template.addAllPresentAttributes(keyTemplate);

        // then add/overwrite with all values from the actual key template.
        // Note: the pkcs11KeySpec_ is set during the call of pkcs11GeneratePrivate()!
        iaik.pkcs.pkcs11.objects.Object tmpKey = pkcs11KeySpec_.getKeyTemplate();
        // Requires pkcs11KeySpec_ to have been set by pkcs11GeneratePrivate; a null key template
        // is allowed.
        if (tmpKey != null) {
            template.addAllPresentAttributes(tmpKey);
        }

        return (java.security.PrivateKey) createKey(template);
    }

    /**
     * Get the specification of the given key.
     * The returned key spec is either a java.security.spec.X509EncodedKeySpec for public keys or a
     * java.security.spec.PKCS8EncodedKeySpec for private keys.
     *
     * @param key          The ECDSA key, be it public or private, that holds the PKCS#11 values.
     *                     This must be the IAIK implementation, a pkcs11.provider.keys.IAIKPKCS11PublicKey or
     *                     IAIKPKCS11PrivateKey.
     * @param keySpecClass The key spec to return the given key wrapped in. This must be a X509EncodedKeySpec
     *                     for public keys and a PKCS8EncodedKeySpec for private keys.
     * @return The specification of the key, never null.
     * @throws InvalidKeySpecException In case the native key object inside the key is not an ECDSA key or one of its
     *                                 key attributes is sensitive or non-extractable.
     */
    protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
            throws InvalidKeySpecException {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }

        KeySpec result = null;
        // equals() demands the exact class, so a subclass of X509EncodedKeySpec does not match and
        // falls through to the fallback branch.
        if (keySpecClass.equals(x509SpecClass == null ?
                (x509SpecClass = loadClassByName("java.security.spec.X509EncodedKeySpec")) : x509SpecClass)) {
            // X509EncodedKeySpec
            if (!(key instanceof IAIKPKCS11PublicKey)) {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey to get "
                        + "an X509EncodedKeySpec.");
            }
            IAIKPKCS11PublicKey iaikPublicKey;
            iaikPublicKey = (IAIKPKCS11PublicKey) key;
            iaik.pkcs.pkcs11.objects.Key skey = iaikPublicKey.getKeyObject();

            if (!(skey instanceof ECDSAPublicKey)) {
                throw new InvalidKeySpecException("This factory does only accept ECDSA keys, but the PKCS#11 key "
                        + "object in the given key is: " + skey);
            }
            ECDSAPublicKey pkey = (ECDSAPublicKey) skey;
            // Throws before any attribute is read if the parameters or the point are unknown,
            // absent or sensitive.
            verifyPublicKeyExtractable(pkey);

            ByteArrayAttribute ecd = pkey.getEcdsaParams();
            ByteArrayAttribute ecp = pkey.getEcPoint();

            byte[] ecdEncoded = ecd.getByteArrayValue();
            byte[] ecpEncoded = ecp.getByteArrayValue();

            // now encode these values into an X.509 DER encoded EC public key
            byte[] encKey;
            try {
                // The shared static algorithm ID is cloned because setParameter changes the
                // object, and EC_ALGORITHM_ID must stay without parameters for later calls.
                AlgorithmID algorithmId = (AlgorithmID) EC_ALGORITHM_ID.clone();
                algorithmId.setParameter(new ASN1(ecdEncoded).toASN1Object());

                ASN1Object obj;
                obj = DerCoder.decode(ecpEncoded);
                // The token's point attribute must be a DER OCTET STRING; its content becomes the
                // SubjectPublicKeyInfo BIT STRING, the reverse of pkcs11GeneratePublic.
                if (!obj.isA(ASN.OCTET_STRING)) {
                    // Only CodingException is caught below, so this exception reaches the caller
                    // with its own message.
                    throw new InvalidKeySpecException("The encoded public key value of the PKCS#11 key is no OCTET "
                            + "STRING: " + Functions.toHexString(ecpEncoded));
                }
                OCTET_STRING keyValue = (OCTET_STRING) obj;
                BIT_STRING pkValueASN = new BIT_STRING((byte[]) keyValue.getValue());

                SEQUENCE asnValue = new SEQUENCE();
                asnValue.addComponent(algorithmId.toASN1Object());
                asnValue.addComponent(pkValueASN);

                encKey = DerCoder.encode(asnValue);
            } catch (CodingException e) {
                throw new InvalidKeySpecException("Error during encoding of ECDSA public key: " + e.toString());
            }

            result = new X509EncodedKeySpec(encKey);

        } else if (keySpecClass.equals(pkcs8SpecClass == null ?
                (pkcs8SpecClass = loadClassByName("java.security.spec.PKCS8EncodedKeySpec")) : pkcs8SpecClass)) {
            // PKCS8EncodedKeySpec
            if (!(key instanceof IAIKPKCS11PrivateKey)) {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get "
                        + "a PKCS8EncodedKeySpec.");
            }

            IAIKPKCS11PrivateKey iaikPrivateKey;
            iaikPrivateKey = (IAIKPKCS11PrivateKey) key;
            iaik.pkcs.pkcs11.objects.Key skey = iaikPrivateKey.getKeyObject();

            if (!(skey instanceof ECDSAPrivateKey)) {
                throw new InvalidKeySpecException("This factory does only accept ECDSA keys, but the PKCS#11 key "
                        + "object in the given key is: " + skey);
            }
            ECDSAPrivateKey pkey = (ECDSAPrivateKey) skey;
            // The private value must be known, present and not sensitive, otherwise no PKCS#8
            // encoding can be built.
            verifyPrivateKeyExtractable(pkey);

            ByteArrayAttribute ecd = pkey.getEcdsaParams();
            ByteArrayAttribute ecv = pkey.getValue();
            byte[] ecdEncoded = ecd.getByteArrayValue();
            byte[] ecvEncoded = ecv.getByteArrayValue();

            // now encode these values into a PKCS#8 DER encoded EC private key
            byte[] encKey;
            try {
                // Cloned for the same reason as in the public branch: the shared static ID must
                // not get a parameter.
                AlgorithmID algorithmId = (AlgorithmID) EC_ALGORITHM_ID.clone();
                algorithmId.setParameter(new ASN1(ecdEncoded).toASN1Object());

                SEQUENCE asnValue;
                asnValue = new SEQUENCE();

                // PrivateKeyInfo ::=
                //   version,
                //   privateKeyAlgorithm   algorithmIdentifier where algorithm is id-ecPublicKey
                //   privateKey             (an octet string which contains the encoding of an ECPrivateKey)
                //   ECPrivateKey ::= SEQUENCE
                //     (
                //      Version
                //      privateKey
                //     )

                // first the version.
                asnValue.addComponent(new INTEGER(PKCS8_VERSION));
                // now the AlgorithmID for ECDSA
                asnValue.addComponent(algorithmId.toASN1Object());
                // now the inner privateKey octet string, which needs the ECPrivateKey structure ....
                SEQUENCE privKeyASN = new SEQUENCE();
                // The outer PrivateKeyInfo version is 0, while the inner ECPrivateKey version is
                // 1; pkcs11GeneratePrivate checks the inner one.
                privKeyASN.addComponent(EC_PRIVATE_KEY_VERSION);
                OCTET_STRING keyValue = new OCTET_STRING(ecvEncoded);
                privKeyASN.addComponent(keyValue);
                byte[] innerPrivValue = DerCoder.encode(privKeyASN);

                // is the inner privateKey
                asnValue.addComponent(new OCTET_STRING(innerPrivValue));

                encKey = DerCoder.encode(asnValue);
            } catch (CodingException e) {
                throw new InvalidKeySpecException("Error during encoding of ECDSA private key: " + e.toString());
            }

            result = new PKCS8EncodedKeySpec(encKey);
        } else {
            // Any other requested spec class is handed to the reflectively loaded factory when
            // available, otherwise rejected.
            if (!checkJdk16AndEccelerate()) {
                throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                        + "type " + "java.security.spec.PKCS8EncodedKeySpec or java.security.spec.X509EncodedKeySpec.");
            } else {
                // delegate to the extended EC key factory, loaded by reflection.
                try {
                    Class cls;
                    cls = Class.forName("iaik.pkcs.pkcs11.provider.keyfactories.a");
                    EcDsaKeyFactory fac;
                    fac = (EcDsaKeyFactory) cls.newInstance();
                    return fac.pkcs11GetKeySpec(key, keySpecClass);

                } catch (Throwable thr) {
                    throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of "
                            + "type " + "java.security.spec.PKCS8EncodedKeySpec or " +
                            "java.security.spec.X509EncodedKeySpec.");
                }
            }
        }

        return result;
    }

    /**
     * Check if the given key object allows for extracting all necessary componentes of it.
     * Only if it does allow, this method returns normally.
     *
     * @param key The key to investigate.
     * @throws NonExtractableComponentException If a necessary information (which might be the key value itself)
     *                                          cannot be extracted from this key. This is also the case when a
     *                                          key attribute is not known yet.
     * @throws IAIKPkcs11Exception              If a necessary information required by this factory is not present within the key.
     */
    protected void verifyPublicKeyExtractable(ECDSAPublicKey key)
            throws NonExtractableComponentException, IAIKPkcs11Exception {
        // The checks run in three passes, state known, then present, then not sensitive, so an
        // attribute whose state is unknown is reported as non-extractable before its presence is
        // tested.
        ByteArrayAttribute ecd = key.getEcdsaParams();
        ByteArrayAttribute ecp = key.getEcPoint();

        if (!ecd.isStateKnown()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's "
                    + "parameters attribute is either not present or sensitive.");
        }
        if (!ecp.isStateKnown()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's "
                    + "point attribute is either not present or sensitive.");
        }
        // A known but absent attribute is reported as IAIKPkcs11Exception rather than
        // NonExtractableComponentException.
        if (!ecd.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
        }
        if (!ecp.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a point attribute.");
        }
        if (ecd.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
        }
        if (ecp.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's point attribute is sensitive.");
        }
    }

    /**
     * Check if the given private key object allows for extracting all necessary componentes of it.
     * Only if it does allow, this method returns normally.
     *
     * @param key The private key to investigate.
     * @throws NonExtractableComponentException If a necessary information (which might be the key value itself)
     *                                          cannot be extracted from this key. This is also the case when a key
     *                                          attribute is not known yet.
     * @throws IAIKPkcs11Exception              If a necessary information required by this factory is not present within the key.
     */
    protected void verifyPrivateKeyExtractable(ECDSAPrivateKey key)
            throws NonExtractableComponentException, IAIKPkcs11Exception {
        // Same three-pass order as verifyPublicKeyExtractable, applied to the parameters and the
        // private value.
        ByteArrayAttribute ecd = key.getEcdsaParams();
        ByteArrayAttribute ecv = key.getValue();

        if (!ecd.isStateKnown()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's "
                    + "parameters attribute is either not present or sensitive.");
        }
        if (!ecv.isStateKnown()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's "
                    + "private value attribute is either not present or sensitive.");
        }
        if (!ecd.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a parameters attribute.");
        }
        if (!ecv.isPresent()) {
            throw new IAIKPkcs11Exception("The PKCS#11 EC key object does not possess a private value attribute.");
        }
        if (ecd.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's parameters attribute is sensitive.");
        }
        if (ecv.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 EC key object's private value attribute is " +
                    "sensitive.");
        }
    }

    /**
     * Load a class by name and throw a NoClassDefFoundError if loading fails.
     *
     * @param name The name of the class to load.
     * @return The loaded class.
     */
    private static Class loadClassByName(String name) {
        // ClassNotFoundException is turned into an Error so this method can be called inside the
        // conditional expressions of pkcs11GetKeySpec without a throws clause.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}// end class EcDsaKeyFactory
