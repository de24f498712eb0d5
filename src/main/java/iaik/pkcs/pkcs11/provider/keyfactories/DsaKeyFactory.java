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
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The DsaKeyFactory class is the implementation of the JCE KeyFactory class
 * of the IAIK PKCS #11 wrapper for the "DSA" algorithm.
 *  
 */
public class DsaKeyFactory extends PKCS11KeyFactory
{
  /**
   * This name serves both as the algorithm name and as the name of the software delegate
   * algorithm.
   */
  protected static String KEY_FACTORY_ALGORITHM_NAME = "DSA";

  private static Class publicKeySpecClass;
  private static Class privateKeySpecClass;
  private static Class x509EncodedKeySpecClass;
  private static Class pkcs8EncodedKeySpecClass;

  protected String getSoftwareDelegateAlgorithm()
  {
    return KEY_FACTORY_ALGORITHM_NAME;
  }
  
  protected String getAlgorithmName()
  {
    return KEY_FACTORY_ALGORITHM_NAME;
  }
 
  /**
   * Builds a token public key from a PKCS11KeySpec that wraps either a DSAPublicKeySpec or an
   * X509EncodedKeySpec. A null argument throws NullPointerException, and a spec of any other type
   * throws IllegalArgumentException.
   */
  protected PublicKey pkcs11GeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }
    // The spec is kept in the field because its key template is read from it further down.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

    KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
    byte[] base, prime, subPrime, value;
    if (actualKeySpec instanceof DSAPublicKeySpec) {
      DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec)actualKeySpec;
      // Each BigInteger becomes a magnitude-only byte array for the PKCS #11 attribute. The round
      // trip in pkcs11GetKeySpec reads them back with signum 1.
      base     = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getG());
      prime    = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getP());
      subPrime = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getQ());
      value    = Util.unsignedBigIntergerToByteArray(dsaPublicKeySpec.getY());
    }
    else if (actualKeySpec instanceof X509EncodedKeySpec) {
      byte[] encoded = ((X509EncodedKeySpec)actualKeySpec).getEncoded();
      BigInteger b, p, sp, v;
      try {
        // we construct an ASN.1 structure from this spec
        ASN1 x509Key = new ASN1(encoded);
        // In an X.509 SubjectPublicKeyInfo, index 0 is the algorithm identifier and index 1 is the
        // BIT STRING holding the DER-encoded public value y.
        AlgorithmID algorithmID = new AlgorithmID((ASN1Object)x509Key.getComponentAt(0));
        byte[] keyValue = (byte[]) ((ASN1Object)x509Key.getComponentAt(1)).getValue();
        // The key bytes are themselves a DER INTEGER, so they are parsed a second time to get y as
        // a BigInteger.
        ASN1 keyASN = new ASN1(keyValue);
        v = (BigInteger) keyASN.toASN1Object().getValue();

        ASN1Object parameters = algorithmID.getParameter();
        // Parameters that are absent or NULL are rejected, because the token object needs base,
        // prime and subprime next to the value. There is no fallback to inherited domain
        // parameters.
        if (parameters == null || parameters.isA(ASN.NULL)) {
          throw new InvalidKeySpecException("The public key spec does not contain key parameters, which are required by this key factory.");
        }
        if (!parameters.isA(ASN.SEQUENCE)) {
          throw new InvalidKeySpecException("The public key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
        }
        if (parameters.countComponents() < 3) {
          throw new InvalidKeySpecException("The public key spec could not be parsed. The key parameters do not have 3 components.");
        }
        // The parameters are read in the order p, q, g, which is the order written by
        // pkcs11GetKeySpec. Any components after the third are ignored.
        p  = (BigInteger)parameters.getComponentAt(0).getValue();
        sp = (BigInteger)parameters.getComponentAt(1).getValue();
        b  = (BigInteger)parameters.getComponentAt(2).getValue();
      }
      catch (CodingException e) {
        // Decoding failures surface as InvalidKeySpecException, the type callers of a KeyFactory
        // expect.
        throw new InvalidKeySpecException("The public key spec could not be parsed: " + e.toString());
      }
      base     = Util.unsignedBigIntergerToByteArray(b);
      prime    = Util.unsignedBigIntergerToByteArray(p);
      subPrime = Util.unsignedBigIntergerToByteArray(sp);
      value    = Util.unsignedBigIntergerToByteArray(v);
    }
    else {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.DSAPublicKeySpec.");
    }

    DSAPublicKey dsaPublicKey = new DSAPublicKey();
    dsaPublicKey.getBase().setByteArrayValue(base);
    dsaPublicKey.getPrime().setByteArrayValue(prime);
    dsaPublicKey.getSubprime().setByteArrayValue(subPrime);
    dsaPublicKey.getValue().setByteArrayValue(value);

    GenericTemplate genericTemplate = new GenericTemplate();
    // The DSA attributes go in first and the caller's template is added after them. Attributes in
    // the caller's template are therefore added last and may override the key material.
    genericTemplate.addAllPresentAttributes(dsaPublicKey);
    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (keyTemplate != null) {
      genericTemplate.addAllPresentAttributes(keyTemplate);
    }

    return (PublicKey) createKey(genericTemplate);
  }

  /**
   * Builds a token private key from a PKCS11KeySpec that wraps either a DSAPrivateKeySpec or a
   * PKCS8EncodedKeySpec. The null and wrong-type rules are the same as for the public case.
   */
  protected PrivateKey pkcs11GeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
  {
    if (keySpec == null) {
      throw new NullPointerException("Argument \"keySpec\" must not be null.");
    }
    if (!(keySpec instanceof PKCS11KeySpec)) {
      throw new IllegalArgumentException("Argument \"keySpec\" must be of instance iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
    }    
    // The spec is kept in the field because its key template is read from it further down.
    pkcs11KeySpec_ = (PKCS11KeySpec) keySpec;

    KeySpec actualKeySpec = pkcs11KeySpec_.getKeySpec();
    byte[] base, prime, subPrime, value;
    if (actualKeySpec instanceof DSAPrivateKeySpec) {
      DSAPrivateKeySpec dsaPrivateKeySpec = (DSAPrivateKeySpec)actualKeySpec;
      base     = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getG());
      prime    = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getP());
      subPrime = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getQ());
      value    = Util.unsignedBigIntergerToByteArray(dsaPrivateKeySpec.getX());
    }
    else if (actualKeySpec instanceof PKCS8EncodedKeySpec) {
      byte[] encoded = ((PKCS8EncodedKeySpec)actualKeySpec).getEncoded();
      BigInteger b, p, sp, v;
      try {
        // we construct an ASN.1 structure from this spec
        ASN1 pkcs8Key = new ASN1(encoded);
        // In a PKCS #8 structure, index 0 holds the version, so the algorithm identifier is at
        // index 1 and the wrapped key octets are at index 2.
        AlgorithmID algorithmID = new AlgorithmID((ASN1Object)pkcs8Key.getComponentAt(1));
        byte[] keyValue = (byte[]) ((ASN1Object)pkcs8Key.getComponentAt(2)).getValue();
        // The octet string holds a DER INTEGER with the private value x, so it is parsed once
        // more.
        ASN1 keyASN = new ASN1(keyValue);
        v = (BigInteger) keyASN.toASN1Object().getValue();
        ASN1Object parameters = algorithmID.getParameter();
        // A PKCS #8 key without p, q and g cannot become a token object, so it is rejected here
        // rather than being stored with only x.
        if (parameters == null || parameters.isA(ASN.NULL)) {
          throw new InvalidKeySpecException("The private key spec does not contain key parameters, which are required by this key factory.");
        }
        if (!parameters.isA(ASN.SEQUENCE)) {
          throw new InvalidKeySpecException("The private key spec could not be parsed. The key parameters are no ASN.1 SEQUENCE.");
        }
        if (parameters.countComponents() < 3) {
          throw new InvalidKeySpecException("The private key spec could not be parsed. The key parameters do not have 3 components.");
        }
        // The parameters are read in the same p, q, g order that the encoder in pkcs11GetKeySpec
        // writes them.
        p  = (BigInteger)parameters.getComponentAt(0).getValue();
        sp = (BigInteger)parameters.getComponentAt(1).getValue();
        b  = (BigInteger)parameters.getComponentAt(2).getValue();
      }
      catch (CodingException e) {
        throw new InvalidKeySpecException("The private key spec could not be parsed: " + e.toString());
      }
      base     = Util.unsignedBigIntergerToByteArray(b);
      prime    = Util.unsignedBigIntergerToByteArray(p);
      subPrime = Util.unsignedBigIntergerToByteArray(sp);
      value    = Util.unsignedBigIntergerToByteArray(v);
    }
    else {
      throw new InvalidKeySpecException("The actual key spec inside the given PKCS11KeySpec must be of type java.security.spec.DSAPrivateKeySpec.");
    }

    DSAPrivateKey dsaPrivateKey = new DSAPrivateKey();
    dsaPrivateKey.getBase().setByteArrayValue(base);
    dsaPrivateKey.getPrime().setByteArrayValue(prime);
    dsaPrivateKey.getSubprime().setByteArrayValue(subPrime);
    dsaPrivateKey.getValue().setByteArrayValue(value);

    GenericTemplate genericTemplate = new GenericTemplate();
    // The key material goes in first and the caller's template is merged after it. This order
    // decides which value wins when both set the same attribute.
    genericTemplate.addAllPresentAttributes(dsaPrivateKey);
    iaik.pkcs.pkcs11.objects.Object keyTemplate = pkcs11KeySpec_.getKeyTemplate();
    if (keyTemplate != null) {
      genericTemplate.addAllPresentAttributes(keyTemplate);
    }

    return (PrivateKey) createKey(genericTemplate);
  }

  /**
   * Exports a token DSA key as a DSAPublicKeySpec, DSAPrivateKeySpec, X509EncodedKeySpec or
   * PKCS8EncodedKeySpec. The key must be the IAIK PKCS #11 type matching the requested spec, and
   * all of its components must be extractable.
   */
  protected KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (keySpecClass == null) {
      throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
    }

    KeySpec keySpec;
    // Each spec Class is looked up by name on first use and then cached in a static field. The
    // lookup is unsynchronised, so two threads may both resolve it, which gives the same Class
    // either way.
    if (keySpecClass.equals(publicKeySpecClass == null ? (publicKeySpecClass = findClassByName("java.security.spec.DSAPublicKeySpec")) : publicKeySpecClass)) {
      if (!(key instanceof IAIKPKCS11PublicKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKeyto get a DSAPublicKeySpec.");
      }

      IAIKPKCS11PublicKey iaikPKCS11PublicKey = (IAIKPKCS11PublicKey) key;
      iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPKCS11PublicKey.getKeyObject();
      if (!(pkcs11Key instanceof DSAPublicKey)) {
        throw new InvalidKeySpecException("This factory does only accept DSA keys, but the PKCS#11 key object"
            + "in the given key is: " + pkcs11Key);
      }

      DSAPublicKey dsaPublicKey = (DSAPublicKey) pkcs11Key;
      // Extractability is checked before any attribute is read, so a sensitive or missing
      // component raises a clear exception instead of giving an empty value.
      verifyPublicKeyExtractable(dsaPublicKey);
      ByteArrayAttribute baseAttr    = dsaPublicKey.getBase();
      ByteArrayAttribute primeAttr   = dsaPublicKey.getPrime();
      ByteArrayAttribute subPrimeAttr= dsaPublicKey.getSubprime();
      ByteArrayAttribute valueAttr   = dsaPublicKey.getValue();

      byte[] base     = baseAttr.getByteArrayValue();
      byte[] prime    = primeAttr.getByteArrayValue();
      byte[] subPrime = subPrimeAttr.getByteArrayValue();
      byte[] value    = valueAttr.getByteArrayValue();

      // The DSAPublicKeySpec constructor takes (y, p, q, g), so the value comes first and the base
      // comes last. Signum 1 makes token bytes with a high bit set read as positive.
      keySpec = new DSAPublicKeySpec(new BigInteger(/*sign*/ 1, value),
                                     new BigInteger(/*sign*/ 1, prime),
                                     new BigInteger(/*sign*/ 1, subPrime),
                                     new BigInteger(/*sign*/ 1, base));
    }
    else if (keySpecClass.equals(privateKeySpecClass == null ? (privateKeySpecClass = findClassByName("java.security.spec.DSAPrivateKeySpec")) : privateKeySpecClass)) {
      if (!(key instanceof IAIKPKCS11PrivateKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get a DSAPrivateKeySpec.");
      }

      IAIKPKCS11PrivateKey iaikPKCS11PrivateKey = (IAIKPKCS11PrivateKey) key;
      iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPKCS11PrivateKey.getKeyObject();
      if (!(pkcs11Key instanceof DSAPrivateKey)) {
        throw new InvalidKeySpecException("This factory does only accept DSA keys, but the PKCS#11 key object"
            + " in the given key is: " + pkcs11Key);
      }

      DSAPrivateKey dsaPrivateKey = (DSAPrivateKey) pkcs11Key;
      verifyPrivateKeyExtractable(dsaPrivateKey);
      ByteArrayAttribute baseAttr    = dsaPrivateKey.getBase();
      ByteArrayAttribute primeAttr   = dsaPrivateKey.getPrime();
      ByteArrayAttribute subPrimeAttr= dsaPrivateKey.getSubprime();
      ByteArrayAttribute valueAttr   = dsaPrivateKey.getValue();

      byte[] base     = baseAttr.getByteArrayValue();
      byte[] prime    = primeAttr.getByteArrayValue();
      byte[] subPrime = subPrimeAttr.getByteArrayValue();
      byte[] value    = valueAttr.getByteArrayValue();

      // The DSAPrivateKeySpec constructor takes (x, p, q, g). Signum 1 keeps a leading byte such
      // as 0x80 from turning the number negative.
      keySpec = new DSAPrivateKeySpec(new BigInteger(/*sign*/ 1, value),
                                      new BigInteger(/*sign*/ 1, prime),
                                      new BigInteger(/*sign*/ 1, subPrime),
                                      new BigInteger(/*sign*/ 1, base));
    }
    else if (keySpecClass.equals(x509EncodedKeySpecClass == null ? (x509EncodedKeySpecClass = findClassByName("java.security.spec.X509EncodedKeySpec")) : x509EncodedKeySpecClass)) {
      if (!(key instanceof IAIKPKCS11PublicKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PublicKey to get a X509EncodedKeySpec.");
      }

      IAIKPKCS11PublicKey iaikPKCS11PublicKey = (IAIKPKCS11PublicKey) key;
      iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPKCS11PublicKey.getKeyObject();
      if (!(pkcs11Key instanceof DSAPublicKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object"
            + " in the given key is: " + pkcs11Key);
      }

      DSAPublicKey dsaPublicKey = (DSAPublicKey) pkcs11Key;
      verifyPublicKeyExtractable(dsaPublicKey);
      ByteArrayAttribute baseAttr    = dsaPublicKey.getBase();
      ByteArrayAttribute primeAttr   = dsaPublicKey.getPrime();
      ByteArrayAttribute subPrimeAttr= dsaPublicKey.getSubprime();
      ByteArrayAttribute valueAttr   = dsaPublicKey.getValue();

      byte[] base     = baseAttr.getByteArrayValue();
      byte[] prime    = primeAttr.getByteArrayValue();
      byte[] subPrime = subPrimeAttr.getByteArrayValue();
      byte[] value    = valueAttr.getByteArrayValue();

      byte[] encodedKey;
      try {
        // we have to construct a ASN.1 of the DSA key spec
        AlgorithmID algorithmID = (AlgorithmID) AlgorithmID.dsa.clone();

        // key value
        ASN1 keyASN1 = new ASN1(new INTEGER(new BigInteger(/*sign*/ 1, value)));
        // The public value is wrapped as a DER INTEGER, and these bytes become the content of the
        // BIT STRING below.
        byte[] keyBytes = keyASN1.toByteArray();

        // key parameters
        SEQUENCE parameters = new SEQUENCE();
        // The components are written as p, q, g. The parsers in pkcs11GeneratePublic and
        // pkcs11GeneratePrivate depend on this order.
        parameters.addComponent(new INTEGER(new BigInteger(/*sign*/ 1, prime)));
        parameters.addComponent(new INTEGER(new BigInteger(/*sign*/ 1, subPrime)));
        parameters.addComponent(new INTEGER(new BigInteger(/*sign*/ 1, base)));
        algorithmID.setParameter(parameters);

        // whole key spec
        SEQUENCE derKeySpec = new SEQUENCE();
        // The SubjectPublicKeyInfo layout is algorithm first, then the BIT STRING key.
        // pkcs11GeneratePublic reads the components in that order.
        derKeySpec.addComponent(algorithmID.toASN1Object());
        derKeySpec.addComponent(new BIT_STRING(keyBytes));

        encodedKey = DerCoder.encode(derKeySpec); 
      }
      catch (CodingException e) {
        throw new InvalidKeySpecException("Error during encoding of RSA public key: " + e.toString());
      }

      keySpec = new X509EncodedKeySpec(encodedKey);
    }
    else if (keySpecClass.equals(pkcs8EncodedKeySpecClass == null ? (pkcs8EncodedKeySpecClass = findClassByName("java.security.spec.PKCS8EncodedKeySpec")) : pkcs8EncodedKeySpecClass)) {
      if (!(key instanceof IAIKPKCS11PrivateKey)) {
        throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11PrivateKey to get a PKCS8EncodedKeySpec.");
      }

      IAIKPKCS11PrivateKey iaikPKCS11PrivateKey = (IAIKPKCS11PrivateKey) key;
      iaik.pkcs.pkcs11.objects.Key pkcs11Key = iaikPKCS11PrivateKey.getKeyObject();
      if (!(pkcs11Key instanceof DSAPrivateKey)) {
        throw new InvalidKeySpecException("This factory does only accept RSA keys, but the PKCS#11 key object"
            + " in the given key is: " + pkcs11Key);
      }

      DSAPrivateKey dsaPrivateKey = (DSAPrivateKey) pkcs11Key;
      verifyPrivateKeyExtractable(dsaPrivateKey);
      ByteArrayAttribute baseAttr    = dsaPrivateKey.getBase();
      ByteArrayAttribute primeAttr   = dsaPrivateKey.getPrime();
      ByteArrayAttribute subPrimeAttr= dsaPrivateKey.getSubprime();
      ByteArrayAttribute valueAttr   = dsaPrivateKey.getValue();

      byte[] base     = baseAttr.getByteArrayValue();
      byte[] prime    = primeAttr.getByteArrayValue();
      byte[] subPrime = subPrimeAttr.getByteArrayValue();
      byte[] value    = valueAttr.getByteArrayValue();

      byte[] encodedKey;
      try {
        // we have to construct a ASN.1 of the DSA key spec
        AlgorithmID algorithmID = (AlgorithmID) AlgorithmID.dsa.clone();

        // key value
        ASN1 keyASN1 = new ASN1(new INTEGER(new BigInteger(/*sign*/ 1, value)));
        byte[] keyBytes = keyASN1.toByteArray();

        // key parameters
        SEQUENCE parameters = new SEQUENCE();
        // The components are written as p, q, g, matching the order the PKCS8 parser reads them.
        parameters.addComponent(new INTEGER(new BigInteger(/*sign*/ 1, prime)));
        parameters.addComponent(new INTEGER(new BigInteger(/*sign*/ 1, subPrime)));
        parameters.addComponent(new INTEGER(new BigInteger(/*sign*/ 1, base)));
        algorithmID.setParameter(parameters);

        // whole key spec
        SEQUENCE derKeySpec = new SEQUENCE();
        // The version INTEGER comes first, so a parser of this encoding finds the algorithm at
        // index 1 and the key at index 2, as the PKCS8 branch of pkcs11GeneratePrivate expects.
        derKeySpec.addComponent(new INTEGER(PKCS8_VERSION));
        derKeySpec.addComponent(algorithmID.toASN1Object());
        // PKCS #8 carries the private key in an OCTET STRING, unlike the BIT STRING used for the
        // public form.
        derKeySpec.addComponent(new OCTET_STRING(keyBytes));

        encodedKey = DerCoder.encode(derKeySpec); 
      }
      catch (CodingException e) {
        throw new InvalidKeySpecException("Error during encoding of RSA private key: " + e.toString());
      }

      keySpec = new PKCS8EncodedKeySpec(encodedKey);
    }
    else {
      // Any other spec class, including subclasses of the four listed, is rejected, because the
      // match uses equals and not assignability.
      throw new InvalidKeySpecException("The given key spec class is invalid. It must be of either DSAPublicKeySpec, X509EncodedKeySpec, DSAPrivateKeySpec or PKCS8EncodedKeySpec.");
    }

    return keySpec;
  }

  /**
   * Checks that every DSA component can be read from the token. The checks run in three passes:
   * unknown state, then absence, then sensitivity. A component whose state is unknown fails in the
   * first pass, before presence is looked at.
   */
  protected void verifyPublicKeyExtractable(DSAPublicKey dsaPublicKey)
    throws NonExtractableComponentException, IAIKPkcs11Exception
  {
    ByteArrayAttribute baseAttr     = dsaPublicKey.getBase();
    ByteArrayAttribute primeAttr    = dsaPublicKey.getPrime();
    ByteArrayAttribute subPrimeAttr = dsaPublicKey.getSubprime();
    ByteArrayAttribute valueAttr    = dsaPublicKey.getValue();

    // An unknown state means the token did not reveal the attribute. This is treated as not
    // extractable rather than as missing.
    if (!baseAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's base attribute is either not present or sensitive.");
    }
    if (!primeAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's prime attribute is either not present or sensitive.");
    }
    if (!subPrimeAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's subprime attribute is either not present or sensitive.");
    }
    if (!valueAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's value attribute is either not present or sensitive.");
    }

    // Reaching this point means every state is known, so a missing attribute here is a malformed
    // object and gets the general exception type.
    if (!baseAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a base attribute.");
    }
    if (!primeAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a prime attribute.");
    }
    if (!subPrimeAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a subprime attribute.");
    }
    if (!valueAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a value attribute.");
    }

    // it must have all the needed attributes, but not be sensitive
    if (baseAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's base attribute is sensitive.");
    }
    if (primeAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's prime attribute is sensitive.");
    }
    if (subPrimeAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's subprime attribute is sensitive.");
    }
    if (valueAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's value attribute is sensitive.");
    }

  }

  /**
   * Applies the same three-pass check as verifyPublicKeyExtractable to a private DSA key object,
   * where the value is x.
   */
  protected void verifyPrivateKeyExtractable(DSAPrivateKey dsaPrivateKey)
    throws NonExtractableComponentException, IAIKPkcs11Exception
  {
    ByteArrayAttribute baseAttr     = dsaPrivateKey.getBase();
    ByteArrayAttribute primeAttr    = dsaPrivateKey.getPrime();
    ByteArrayAttribute subPrimeAttr = dsaPrivateKey.getSubprime();
    ByteArrayAttribute valueAttr    = dsaPrivateKey.getValue();

    // As with the public key, an unknown state is reported as not extractable before presence is
    // considered.
    if (!baseAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's base attribute is either not present or sensitive.");
    }
    if (!primeAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's prime attribute is either not present or sensitive.");
    }
    if (!subPrimeAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's subprime attribute is either not present or sensitive.");
    }
    if (!valueAttr.isStateKnown()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's value attribute is either not present or sensitive.");
    }

    if (!baseAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a base attribute.");
    }
    if (!primeAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a prime attribute.");
    }
    if (!subPrimeAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a subprime attribute.");
    }
    if (!valueAttr.isPresent()) {
      throw new IAIKPkcs11Exception("The PKCS#11 DSA key object does not possess a value attribute.");
    }

    // it must have all the needed attributes, but not be sensitive
    if (baseAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's base attribute is sensitive.");
    }
    if (primeAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's prime attribute is sensitive.");
    }
    if (subPrimeAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's subprime attribute is sensitive.");
    }
    if (valueAttr.isSensitive()) {
      throw new NonExtractableComponentException("The PKCS#11 DSA key object's value attribute is sensitive.");
    }
  }

  /**
   * Loads one of the standard spec classes. A failed lookup is turned into an Error, since these
   * classes belong to the platform.
   */
  private static Class findClassByName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
