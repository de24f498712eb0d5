package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.spec.InvalidKeySpecException;

/**
 * Key factory for DH keys on a PKCS#11 token. It builds token keys from DH or encoded specs and
 * exports extractable token keys back to those specs.
 */
public class DhKeyFactory extends PKCS11KeyFactory {
	
	/**
	 * The algorithm name of this key factory.
	 **/
	protected static String KEY_FACTORY_ALGORITHM_NAME = "DH";
	
	/**
	 * Key spec classes, resolved by name on first use.
	 */
    private static Class<?> dhPublicKeySpecClass;
    private static Class<?> dhPrivateKeySpecClass;
    private static Class<?> x509EncodedKeySpecClass;
    private static Class<?> pkcs8EncodedKeySpecClass;

	/**
	 * Must be implemented by subclasses. This method must return the name of
	 * the algorithm which should be used to delegate all calls if this key
	 * factory is not available by the delegate provider.
	 *
	 * @return  The name of the algorithm which should be used to delegate all
	 *          calls if this key factory is not available for PKCS#11 in general.
	 **/
	protected String getSoftwareDelegateAlgorithm() {
		// The software delegate uses the same algorithm name as this factory.
		return KEY_FACTORY_ALGORITHM_NAME;
	}

	/**
	 * Returns the name of the algorithm for this key factory.
	 *
	 * @return   The name of the algorithm.
	 **/
	protected String getAlgorithmName() {
		return KEY_FACTORY_ALGORITHM_NAME;
	}
	


	/**
	 * Generates a public key out of the information in the given key spec.
	 * The given key spec is guaranteed to be a PKCS11KeySpec.
	 *
	 * @param   keySpec The key spec.
	 * @return  The PKCS#11 representation of the generated public key.
	 * @exception  InvalidKeySpecException If the given key spec is not a
	 *             supported key specification and cannot be transformed
	 *             into a valid key.
	 * @exception  NullPointerException If the key spec is <b>null</b>.
	 **/
	protected java.security.PublicKey pkcs11GeneratePublic (java.security.spec.KeySpec keySpec) throws java.security.spec.InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException ("Argument \"keySpec\" must not be null.");
		// A spec of the wrong wrapper type gives IllegalArgumentException, not
		// InvalidKeySpecException. Only the inner spec type is reported as an invalid key spec.
		if (!(keySpec instanceof PKCS11KeySpec))
			throw new IllegalArgumentException ("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");

		// Stored in the inherited field, which is overwritten on every call.
		pkcs11KeySpec_ = (PKCS11KeySpec)keySpec;

		// The wrapped spec decides the input format: DHPublicKeySpec with explicit values, or
		// X509EncodedKeySpec, which is parsed below.
		java.security.spec.KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
		byte[] gArray;
		byte[] pArray;
		byte[] yArray;
		if (actualKeySpec instanceof javax.crypto.spec.DHPublicKeySpec) {
			javax.crypto.spec.DHPublicKeySpec dhKeySpec = (javax.crypto.spec.DHPublicKeySpec)actualKeySpec;
			gArray = Util.unsignedBigIntergerToByteArray(dhKeySpec.getG());
			pArray = Util.unsignedBigIntergerToByteArray(dhKeySpec.getP());
			yArray = Util.unsignedBigIntergerToByteArray(dhKeySpec.getY());
		}
		else {
			if (actualKeySpec instanceof java.security.spec.X509EncodedKeySpec) {
				java.security.spec.X509EncodedKeySpec x509KeySpec = (java.security.spec.X509EncodedKeySpec)actualKeySpec;
				byte[] encodedSpec = x509KeySpec.getEncoded();
				try {
					// try to parse the encoded key.
					ASN1 subjectPublicKeyInfo = new ASN1(encodedSpec);
					// In a SubjectPublicKeyInfo, component 0 is the AlgorithmIdentifier and
					// component 1 is the BIT STRING. The BIT STRING content is itself a DER
					// INTEGER holding y, which the next two lines unwrap.
					iaik.asn1.structures.AlgorithmID algorithmID = new iaik.asn1.structures.AlgorithmID((iaik.asn1.ASN1Object)subjectPublicKeyInfo.getComponentAt(0));
					byte[] y = (byte[])subjectPublicKeyInfo.getComponentAt(1).getValue();
					BigInteger yValue = (BigInteger)new ASN1(y).toASN1Object().getValue();

					ASN1Object algorithmParameters = algorithmID.getParameter();
					// p and g come only from the algorithm parameters. An absent or ASN.1 NULL
					// parameter leaves nothing to build the key from, so it is refused.
					if ((algorithmParameters == null) || algorithmParameters.isA (ASN.NULL)) {
						throw new java.security.spec.InvalidKeySpecException ("The public key spec does not contain key parameters, which are required by this key factory.");
					}
					if (!algorithmParameters.isA (ASN.SEQUENCE)) {
						throw new java.security.spec.InvalidKeySpecException ("The public key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
					}
					
					int nrOfComponents = algorithmParameters.countComponents();
					// Only the first two components are used, in the order p then g. Any further
					// components are ignored.
					if (nrOfComponents < 2) {
						throw new java.security.spec.InvalidKeySpecException ("The public key spec could not be parsed. The key parameters do not have 2 components.");
					}
					
					BigInteger pValue = (BigInteger)algorithmParameters.getComponentAt(0).getValue();
					BigInteger gValue = (BigInteger)algorithmParameters.getComponentAt(1).getValue();
					gArray = Util.unsignedBigIntergerToByteArray(gValue);
					pArray = Util.unsignedBigIntergerToByteArray(pValue);
					yArray = Util.unsignedBigIntergerToByteArray(yValue);
				}
				catch (iaik.asn1.CodingException ex) {
					throw new java.security.spec.InvalidKeySpecException ("The public key spec could not be parsed: " + ex.toString());
				}
			}
			else {
				throw new java.security.spec.InvalidKeySpecException ("The actual key spec inside the given PKCS11KeySpec must be of type " + "java.security.spec.DHPublicKeySpec.");
			}
		}

		iaik.pkcs.pkcs11.objects.DHPublicKey publicKey = new iaik.pkcs.pkcs11.objects.DHPublicKey();
		publicKey.getBase().setByteArrayValue(gArray);
		publicKey.getPrime().setByteArrayValue(pArray);
		publicKey.getValue().setByteArrayValue(yArray);

		GenericTemplate template = new GenericTemplate();
		// The caller's template is optional. When it is null, the template holds only the DH
		// components.
		iaik.pkcs.pkcs11.objects.Object optionalAttributes = pkcs11KeySpec_.getKeyTemplate();
		if (optionalAttributes != null)
			template.addAllPresentAttributes(optionalAttributes);

		// The public path adds the caller's template first and the key components last. The
		// private path below uses the opposite order, so the two differ in which value wins when
		// both set the same attribute.
		template.addAllPresentAttributes(publicKey); // add public key attributes last, i.e. override template.

		return (java.security.PublicKey)createKey (template);
	}

	/**
	 * Generates a private key out of the information in the given key spec.
	 * The given key spec is guaranteed to be a PKCS11KeySpec.
	 *
	 * @param   keySpec The key spec.
	 * @return  The PKCS#11 representation of the generated private key.
	 * @exception  InvalidKeySpecException If the given key spec is not a
	 *             supported key specification and cannot be transformed
	 *             into a valid key.
	 * @exception  NullPointerException If the key spec is <b>null</b>.
	 **/
	protected java.security.PrivateKey pkcs11GeneratePrivate (java.security.spec.KeySpec keySpec) throws java.security.spec.InvalidKeySpecException {
		if (keySpec == null)
			throw new NullPointerException ("Argument \"keySpec\" must not be null.");
		if (!(keySpec instanceof PKCS11KeySpec))
			throw new IllegalArgumentException ("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");

		pkcs11KeySpec_ = (PKCS11KeySpec)keySpec;
		// The wrapped spec must be either DHPrivateKeySpec or PKCS8EncodedKeySpec; any other type
		// ends in InvalidKeySpecException.
		java.security.spec.KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
		byte[] gArray;
		byte[] pArray;
		byte[] xArray;
		if (actualKeySpec instanceof javax.crypto.spec.DHPrivateKeySpec) {
			javax.crypto.spec.DHPrivateKeySpec dhKeySpec = (javax.crypto.spec.DHPrivateKeySpec)actualKeySpec;
			gArray = Util.unsignedBigIntergerToByteArray(dhKeySpec.getG());
			pArray = Util.unsignedBigIntergerToByteArray(dhKeySpec.getP());
			xArray = Util.unsignedBigIntergerToByteArray(dhKeySpec.getX());
		}
		else {
			if (actualKeySpec instanceof java.security.spec.PKCS8EncodedKeySpec) {
				java.security.spec.PKCS8EncodedKeySpec pkcs8KeySpec = (java.security.spec.PKCS8EncodedKeySpec)actualKeySpec;
				byte[] encodedSpec = pkcs8KeySpec.getEncoded();
				try {
					// try to parse the encoded key.
					ASN1 privateKeyInfo = new ASN1(encodedSpec);
					// In a PrivateKeyInfo, component 0 is the version, component 1 the
					// AlgorithmIdentifier and component 2 the OCTET STRING. Its content is a DER
					// INTEGER holding x.
					iaik.asn1.structures.AlgorithmID algorithmID = new iaik.asn1.structures.AlgorithmID((ASN1Object)privateKeyInfo.getComponentAt(1));
					byte[] x = (byte[])privateKeyInfo.getComponentAt(2).getValue();
					BigInteger xValue = (BigInteger)new ASN1(x).toASN1Object().getValue();

					ASN1Object algorithmParameters = algorithmID.getParameter();
					// As for public keys, p and g must come from the algorithm parameters, so
					// absent or NULL parameters are refused.
					if ((algorithmParameters == null) || algorithmParameters.isA (ASN.NULL)) {
						throw new java.security.spec.InvalidKeySpecException ("The private key spec does not contain key parameters, which are required by this key factory.");
					}
					if (!algorithmParameters.isA (ASN.SEQUENCE)) {
						throw new java.security.spec.InvalidKeySpecException ("The private key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
					}

					int nrOfComponents = algorithmParameters.countComponents();
					// At least p and g are required. Anything after the second component is not
					// read.
					if (nrOfComponents < 2) {
						throw new java.security.spec.InvalidKeySpecException ("The private key spec could not be parsed. The key parameters do not have 2 components.");
					}

					BigInteger pValue = (BigInteger)algorithmParameters.getComponentAt(0).getValue();
					BigInteger gValue = (BigInteger)algorithmParameters.getComponentAt(1).getValue();
					gArray = Util.unsignedBigIntergerToByteArray(gValue);
					pArray = Util.unsignedBigIntergerToByteArray(pValue);
					xArray = Util.unsignedBigIntergerToByteArray(xValue);
				}
				catch (iaik.asn1.CodingException ex) {
					throw new java.security.spec.InvalidKeySpecException ("The private key spec could not be parsed: " + ex.toString());
				}
			}
			else {
				throw new java.security.spec.InvalidKeySpecException ("The actual key spec inside the given PKCS11KeySpec must be of type " + "java.security.spec.DHPrivateKeySpec.");
			}
		}

		iaik.pkcs.pkcs11.objects.DHPrivateKey privateKey = new iaik.pkcs.pkcs11.objects.DHPrivateKey();
		privateKey.getBase().setByteArrayValue(gArray);
		privateKey.getPrime().setByteArrayValue(pArray);
		privateKey.getValue().setByteArrayValue(xArray);

		GenericTemplate template = new GenericTemplate();
		// Key components go in first and the caller's template after them. Swapping these two
		// steps changes which value wins for an attribute both of them set.
		template.addAllPresentAttributes(privateKey);
		iaik.pkcs.pkcs11.objects.Object optionalAttributes = pkcs11KeySpec_.getKeyTemplate();
		if (optionalAttributes != null)
			template.addAllPresentAttributes(optionalAttributes);

		return (java.security.PrivateKey)createKey (template);
	}

	/**
	 * Returns a key spec of the given key. Public keys must be
	 * IAIKPKCS11PublicKey instances and can be returned as DHPublicKeySpec or
	 * X509EncodedKeySpec; private keys must be IAIKPKCS11PrivateKey instances
	 * and can be returned as DHPrivateKeySpec or PKCS8EncodedKeySpec.
	 *
	 * @param   key     The PKCS#11 key.
	 * @param   keySpecClass Specifies the class of key spec which should be
	 *          returned for the passed key.
	 * @return  The key in the specified key spec format.
	 * @exception  InvalidKeySpecException If there is no support for the given
	 *             key spec class or if the key cannot be transformed into the
	 *             desired key spec.
	 * @exception  NullPointerException If the key or the key spec class is
	 *             <b>null</b>.
	 **/
	protected java.security.spec.KeySpec pkcs11GetKeySpec (java.security.Key key, Class keySpecClass) throws java.security.spec.InvalidKeySpecException {
		java.security.spec.KeySpec keySpec;
		if (key == null)
			throw new NullPointerException ("Argument \"key\" must not be null.");
		if (keySpecClass == null)
			throw new NullPointerException ("Argument \"keySpecClass\" must not be null.");

		// Each spec class is resolved by name only on first need and cached in its static field.
		// Later calls compare against the cached Class.
		Class<?> keySpecClassFile = (dhPublicKeySpecClass != null) ? dhPublicKeySpecClass :
		    (dhPublicKeySpecClass = classForName ("javax.crypto.spec.DHPublicKeySpec"));
		// equals matches the exact class only. A subclass of a supported spec class falls through
		// to the next test and finally to the error below.
		if (keySpecClass.equals (keySpecClassFile)) {
			// The requested spec class decides which key type is needed. Asking a private key for
			// a public spec fails here, before any attribute is read.
			if (!(key instanceof IAIKPKCS11PublicKey))
				throw new java.security.spec.InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11PublicKey to get a DHPublicKeySpec.");

			IAIKPKCS11PublicKey pkcs11Key = (IAIKPKCS11PublicKey)key;
			iaik.pkcs.pkcs11.objects.Key keyObject = pkcs11Key.getKeyObject();
			if (!(keyObject instanceof DHPublicKey))
				throw new java.security.spec.InvalidKeySpecException ("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + keyObject);
			DHPublicKey dhPublicKey = (DHPublicKey)keyObject;
			// Runs before any attribute bytes are read, so an absent or sensitive component fails
			// here instead of producing a spec built from empty values.
			verifyPublicKeyExtractable (dhPublicKey);
			ByteArrayAttribute baseAttribute = dhPublicKey.getBase();
			ByteArrayAttribute primeAttribute = dhPublicKey.getPrime();
			ByteArrayAttribute valueAttribute = dhPublicKey.getValue();
			byte[] gArray = baseAttribute.getByteArrayValue();
			byte[] pArray = primeAttribute.getByteArrayValue();
			byte[] yArray = valueAttribute.getByteArrayValue();
			// The signum 1 reads the token bytes as an unsigned magnitude, so {0xFF} becomes 255,
			// not -1. Note the constructor order: value first, then p, then g.
			keySpec = new javax.crypto.spec.DHPublicKeySpec (new BigInteger(1, yArray), new BigInteger(1, pArray), new BigInteger(1, gArray));
		}
		else {
			// Checked only when the requested class is not DHPublicKeySpec. The four supported
			// classes are tried in a fixed order.
			keySpecClassFile = (dhPrivateKeySpecClass != null) ? dhPrivateKeySpecClass :
			    (dhPrivateKeySpecClass = classForName ("javax.crypto.spec.DHPrivateKeySpec"));
			if (keySpecClass.equals (keySpecClassFile)) {
				if (!(key instanceof IAIKPKCS11PrivateKey))
					throw new java.security.spec.InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11PrivateKey to get a DHPrivateKeySpec.");

				IAIKPKCS11PrivateKey pkcs11Key = (IAIKPKCS11PrivateKey)key;
				iaik.pkcs.pkcs11.objects.Key keyObject = pkcs11Key.getKeyObject();
				if (!(keyObject instanceof DHPrivateKey))
					throw new java.security.spec.InvalidKeySpecException ("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + keyObject);
				DHPrivateKey dhPrivateKey = (DHPrivateKey)keyObject;
				// Runs before x is read, so a sensitive private value is refused with
				// NonExtractableComponentException.
				verifyPrivateKeyExtractable (dhPrivateKey);
				ByteArrayAttribute baseAttribute = dhPrivateKey.getBase();
				ByteArrayAttribute primeAttribute = dhPrivateKey.getPrime();
				ByteArrayAttribute valueAttribute = dhPrivateKey.getValue();
				byte[] gArray = baseAttribute.getByteArrayValue();
				byte[] pArray = primeAttribute.getByteArrayValue();
				byte[] xArray = valueAttribute.getByteArrayValue();
				// As for the public spec, the bytes are read unsigned and passed as x, p, g in
				// that order.
				keySpec = new javax.crypto.spec.DHPrivateKeySpec (new BigInteger(1, xArray), new BigInteger(1, pArray), new BigInteger(1, gArray));
			}
			else {
				keySpecClassFile = (x509EncodedKeySpecClass != null) ? x509EncodedKeySpecClass :
				    (x509EncodedKeySpecClass = classForName ("java.security.spec.X509EncodedKeySpec"));
				if (keySpecClass.equals (keySpecClassFile)) {
					if (!(key instanceof IAIKPKCS11PublicKey))
						throw new java.security.spec.InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");

					IAIKPKCS11PublicKey pkcs11Key = (IAIKPKCS11PublicKey)key;
					iaik.pkcs.pkcs11.objects.Key keyObject = pkcs11Key.getKeyObject();
					if (!(keyObject instanceof DHPublicKey))
						throw new java.security.spec.InvalidKeySpecException ("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + keyObject);
					DHPublicKey dhPublicKey = (DHPublicKey)keyObject;
					verifyPublicKeyExtractable (dhPublicKey);
					ByteArrayAttribute baseAttribute = dhPublicKey.getBase();
					ByteArrayAttribute primeAttribute = dhPublicKey.getPrime();
					ByteArrayAttribute valueAttribute = dhPublicKey.getValue();
					byte[] gArray = baseAttribute.getByteArrayValue();
					byte[] pArray = primeAttribute.getByteArrayValue();
					byte[] yArray = valueAttribute.getByteArrayValue();

					byte[] encodedKey;
					try {
						// try to create X.509 encoded key.
						iaik.asn1.structures.AlgorithmID algorithmID = (iaik.asn1.structures.AlgorithmID)iaik.asn1.structures.AlgorithmID.dhKeyAgreement.clone();
						// y is stored as a DER INTEGER whose bytes form the BIT STRING content.
						// new BigInteger(1, ...) keeps the value positive, so the byte 0x80
						// encodes as 02 02 00 80, not as a negative number.
						ASN1 yASN1 = new ASN1(new INTEGER(new BigInteger(1, yArray)));
						// encode public key in asn1.
						byte[] yEncoding = yASN1.toByteArray();

						// p and g are written in the same order the parsing code in
						// pkcs11GeneratePublic reads them back: p first, then g.
						SEQUENCE algorithmParameters = new SEQUENCE();
						algorithmParameters.addComponent(new INTEGER(new BigInteger(1, pArray)));
						algorithmParameters.addComponent(new INTEGER(new BigInteger(1, gArray)));
						algorithmID.setParameter(algorithmParameters);

						SEQUENCE subjectPublicKeyInfo = new SEQUENCE();
						subjectPublicKeyInfo.addComponent(algorithmID.toASN1Object());
						subjectPublicKeyInfo.addComponent(new BIT_STRING(yEncoding));
						encodedKey = DerCoder.encode(subjectPublicKeyInfo);
					}
					catch (CodingException ex) {
						throw new java.security.spec.InvalidKeySpecException ("Error during encoding of DH public key: " + ex.toString());
					}
					keySpec = new java.security.spec.X509EncodedKeySpec (encodedKey);
				}
				else {
					keySpecClassFile = (pkcs8EncodedKeySpecClass != null) ? pkcs8EncodedKeySpecClass :
					    (pkcs8EncodedKeySpecClass = classForName ("java.security.spec.PKCS8EncodedKeySpec"));
					if (keySpecClass.equals (keySpecClassFile)) {
						if (!(key instanceof IAIKPKCS11PrivateKey))
							throw new java.security.spec.InvalidKeySpecException ("For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");

						IAIKPKCS11PrivateKey pkcs11Key = (IAIKPKCS11PrivateKey)key;
						iaik.pkcs.pkcs11.objects.Key keyObject = pkcs11Key.getKeyObject();
						if (!(keyObject instanceof DHPrivateKey))
							throw new java.security.spec.InvalidKeySpecException ("This factory does only accept DH keys, but the PKCS#11 key object in the given key is: " + keyObject);
						DHPrivateKey dhPrivateKey = (DHPrivateKey)keyObject;
						verifyPrivateKeyExtractable (dhPrivateKey);
						ByteArrayAttribute baseAttribute = dhPrivateKey.getBase();
						ByteArrayAttribute primeAttribute = dhPrivateKey.getPrime();
						ByteArrayAttribute valueAttribute = dhPrivateKey.getValue();
						byte[] gArray = baseAttribute.getByteArrayValue();
						byte[] pArray = primeAttribute.getByteArrayValue();
						byte[] xArray = valueAttribute.getByteArrayValue();

						byte[] encodedKey;
						try {
							// try to create PKCS#8 encoded key.
							iaik.asn1.structures.AlgorithmID algorithmID = (iaik.asn1.structures.AlgorithmID)iaik.asn1.structures.AlgorithmID.dhKeyAgreement.clone();
							ASN1 xASN1 = new ASN1(new INTEGER(new BigInteger(1, xArray)));
							// encode private key in asn1.
							byte[] xEncoding = xASN1.toByteArray();

							// Same p-then-g order as parsed in pkcs11GeneratePrivate, so a spec
							// produced here can be fed back into that method.
							SEQUENCE algorithmParameters = new SEQUENCE();
							algorithmParameters.addComponent(new INTEGER(new BigInteger(1, pArray)));
							algorithmParameters.addComponent(new INTEGER(new BigInteger(1, gArray)));
							algorithmID.setParameter(algorithmParameters);

							SEQUENCE privateKeyInfo = new SEQUENCE();
							// PrivateKeyInfo version. Parsing in pkcs11GeneratePrivate skips
							// this component and starts at index 1.
							privateKeyInfo.addComponent(new INTEGER(PKCS8_VERSION));
							privateKeyInfo.addComponent(algorithmID.toASN1Object());
							privateKeyInfo.addComponent(new OCTET_STRING(xEncoding));
							encodedKey = DerCoder.encode(privateKeyInfo);
						}
						catch (CodingException ex) {
							throw new java.security.spec.InvalidKeySpecException ("Error during encoding of DH private key: " + ex.toString());
						}
						keySpec = new java.security.spec.PKCS8EncodedKeySpec (encodedKey);
					}
					else
						throw new java.security.spec.InvalidKeySpecException ("The given key spec class is invalid. It " +
                                "must be of either DHPublicKeySpec, DHPrivateKeySpec, X509EncodedKeySpec or " +
                                "PKCS8EncodedKeySpec.");
				}
			}
		}

		return keySpec;
	}

	/**
	 * Verifies if the given PKCS#11 public key object has all required attributes
	 * present and if they are all extractable.
	 *
	 * @param   key     The PKCS#11 public key object.
	 * @exception  NonExtractableComponentException If one of the components is not extractable.
	 * @exception  IAIKPkcs11Exception If one of the components is not present.
	 **/
	protected void verifyPublicKeyExtractable (DHPublicKey key) throws NonExtractableComponentException, IAIKPkcs11Exception {
		ByteArrayAttribute baseAttribute = key.getBase();
		ByteArrayAttribute primeAttribute = key.getPrime();
		ByteArrayAttribute valueAttribute = key.getValue();

		// The order of checks matters. An attribute whose state could not be read may be either
		// absent or sensitive, so it is reported as non-extractable before presence and
		// sensitivity are tested on their own.
		if (!baseAttribute.isStateKnown())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's base attribute is " + "either not present or sensitive.");
		if (!primeAttribute.isStateKnown())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's prime attribute is " + "either not present or sensitive.");
		if (!valueAttribute.isStateKnown())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's value attribute is " + "either not present or sensitive.");

		if (!baseAttribute.isPresent())
			throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a " + "base attribute.");
		if (!primeAttribute.isPresent())
			throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a " + "prime attribute.");
		if (!valueAttribute.isPresent())
			throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a " + "value attribute.");

		if (baseAttribute.isSensitive())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's base attribute is " + "sensitive.");
		if (primeAttribute.isSensitive())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's prime attribute is " + "sensitive.");
		if (valueAttribute.isSensitive())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's value attribute is " + "sensitive.");
	}

	/**
	 * Verifies if the given PKCS#11 private key object has all required attributes
	 * present and if they are all extractable.
	 *
	 * @param   key     The PKCS#11 private key object.
	 * @exception  NonExtractableComponentException If one of the components is not extractable.
	 * @exception  IAIKPkcs11Exception If one of the components is not present.
	 **/
	protected void verifyPrivateKeyExtractable (DHPrivateKey key) throws NonExtractableComponentException, IAIKPkcs11Exception {
		ByteArrayAttribute baseAttribute = key.getBase();
		ByteArrayAttribute primeAttribute = key.getPrime();
		ByteArrayAttribute valueAttribute = key.getValue();

		// Same three-stage order as for public keys: unknown state, then absence, then
		// sensitivity. Each stage checks base, prime and value in turn.
		if (!baseAttribute.isStateKnown())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's base attribute is " + "either not present or sensitive.");
		if (!primeAttribute.isStateKnown())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's prime attribute is " + "either not present or sensitive.");
		if (!valueAttribute.isStateKnown())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's value attribute is " + "either not present or sensitive.");

		if (!baseAttribute.isPresent())
			throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a " + "base attribute.");
		if (!primeAttribute.isPresent())
			throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a " + "prime attribute.");
		if (!valueAttribute.isPresent())
			throw new IAIKPkcs11Exception ("The PKCS#11 DH key object does not possess a " + "value attribute.");

		if (baseAttribute.isSensitive())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's base attribute is " + "sensitive.");
		if (primeAttribute.isSensitive())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's prime attribute is " + "sensitive.");
		if (valueAttribute.isSensitive())
			throw new NonExtractableComponentException ("The PKCS#11 DH key object's value attribute is " + "sensitive.");
	}

	// Loads the named class; a missing class becomes a NoClassDefFoundError.
	private static Class<?> classForName (String className) {
		try {
			return Class.forName (className);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError (ex.getMessage());
		}
	}
	


}
