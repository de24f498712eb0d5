package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * This class implements the <code>java.security.interfaces.RSAPrivateKey</code>
 * and
 * <code>java.security.interfaces.RSAPrivateCrtKey</code> interfaces of Sun's JCA.
 * This class uses a <code>iaik.pkcs.pkcs11.objects.RSAPrivateKey</code> object in
 * order to perform the methods of the former interfaces.
 */
public class IAIKPKCS11RsaPrivateKey extends IAIKPKCS11PrivateKey implements RSAPrivateCrtKey {

  /**
   * Wraps the token key object; every getter later casts keyObject_ back to RSAPrivateKey, so
   * passing another object type fails only then, with a ClassCastException.
   */
  public IAIKPKCS11RsaPrivateKey(TokenManager tokenManager, RSAPrivateKey key) {
    super(tokenManager, key);
  }

  /**
   * Creates an instance of this class.
   * 
   * @param tokenManager
   *          the token manager
   * @param rsaPrivateKey
   *          the <code>iaik.pkcs.pkcs11.objects.RSAPrivateKey</code> to be
   *          wrapped
   */
  public static IAIKPKCS11RsaPrivateKey create(TokenManager tokenManager, RSAPrivateKey rsaPrivateKey) {
    return new IAIKPKCS11RsaPrivateKey(tokenManager, rsaPrivateKey);
  }

  /**
   * @see java.security.interfaces.RSAPrivateCrtKey#getPublicExponent()
   */
  public BigInteger getPublicExponent() {
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute publicExponent_ = rsaPrivKey_.getPublicExponent();

    // The three checks run in this order so that an attribute whose state was never read gets the
    // most general message before presence or sensitivity is asked.
    if (!publicExponent_.isStateKnown())
      throw new UnsupportedOperationException("Public Exponent value is either not present or sensitive.");
    if (!publicExponent_.isPresent())
      throw new UnsupportedOperationException("Public Exponent not present.");
    if (publicExponent_.isSensitive())
      throw new UnsupportedOperationException("Public Exponent value is sensitive.");

    byte[] publicExponent = publicExponent_.getByteArrayValue();
    // Signum 1 reads the token's big-endian bytes as unsigned, so a leading byte such as 0x80
    // still yields a positive value; an empty array gives zero.
    return new BigInteger(1, publicExponent);
  }

  /**
   * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeP()
   */
  public BigInteger getPrimeP() {
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute primeP_ = rsaPrivKey_.getPrime1();

    // Same three-step check as the public exponent; a token that marks the prime sensitive makes
    // this getter throw instead of returning the value.
    if (!primeP_.isStateKnown())
      throw new UnsupportedOperationException("Prime P value is either not present or sensitive.");
    if (!primeP_.isPresent())
      throw new UnsupportedOperationException("Prime P not present.");
    if (primeP_.isSensitive())
      throw new UnsupportedOperationException("Prime P value is sensitive.");

    byte[] primeP = primeP_.getByteArrayValue();
    return new BigInteger(1, primeP);
  }

  /**
   * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeQ()
   */
  public BigInteger getPrimeQ() {
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute primeQ_ = rsaPrivKey_.getPrime2();

    if (!primeQ_.isStateKnown())
      throw new UnsupportedOperationException("Prime Q value is either not present or sensitive.");
    if (!primeQ_.isPresent())
      throw new UnsupportedOperationException("Prime Q not present.");
    if (primeQ_.isSensitive())
      throw new UnsupportedOperationException("Prime Q value is sensitive.");

    byte[] primeQ = primeQ_.getByteArrayValue();
    return new BigInteger(1, primeQ);
  }

  /**
   * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentP()
   */
  public BigInteger getPrimeExponentP() {
    // PKCS#11 calls this value exponent 1; it maps to the JCA name prime exponent P.
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute exponentP_ = rsaPrivKey_.getExponent1();

    if (!exponentP_.isStateKnown())
      throw new UnsupportedOperationException("Prime Exponent P value is either not present or sensitive.");
    if (!exponentP_.isPresent())
      throw new UnsupportedOperationException("Prime Exponent P not present.");
    if (exponentP_.isSensitive())
      throw new UnsupportedOperationException("Prime Exponent P value is sensitive.");

    byte[] exponentP = exponentP_.getByteArrayValue();
    return new BigInteger(1, exponentP);
  }

  /**
   * @see java.security.interfaces.RSAPrivateCrtKey#getPrimeExponentQ()
   */
  public BigInteger getPrimeExponentQ() {
    // Exponent 2 maps to prime exponent Q, as prime 2 maps to prime Q.
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute exponentQ_ = rsaPrivKey_.getExponent2();

    if (!exponentQ_.isStateKnown())
      throw new UnsupportedOperationException("Prime Exponent Q value is either not present or sensitive.");
    if (!exponentQ_.isPresent())
      throw new UnsupportedOperationException("Prime Exponent Q not present.");
    if (exponentQ_.isSensitive())
      throw new UnsupportedOperationException("Prime Exponent Q value is sensitive.");

    byte[] exponentQ = exponentQ_.getByteArrayValue();
    return new BigInteger(1, exponentQ);
  }

  /**
   * @see java.security.interfaces.RSAPrivateCrtKey#getCrtCoefficient()
   */
  public BigInteger getCrtCoefficient() {
    // The coefficient attribute maps to the JCA CRT coefficient.
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute crtCoefficient_ = rsaPrivKey_.getCoefficient();

    if (!crtCoefficient_.isStateKnown())
      throw new UnsupportedOperationException("CRT Coefficient value is either not present or sensitive.");
    if (!crtCoefficient_.isPresent())
      throw new UnsupportedOperationException("CRT Coefficient not present.");
    if (crtCoefficient_.isSensitive())
      throw new UnsupportedOperationException("CRT Coefficient value is sensitive.");

    byte[] crtCoefficient = crtCoefficient_.getByteArrayValue();
    return new BigInteger(1, crtCoefficient);
  }

  /**
   * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
   */
  public BigInteger getPrivateExponent() {
    // On an extractable-but-sensitive key this throws UnsupportedOperationException rather than
    // returning null, unlike the secret key's getEncoded.
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute privateExponent_ = rsaPrivKey_.getPrivateExponent();

    if (!privateExponent_.isStateKnown())
      throw new UnsupportedOperationException("Private Exponent value is either not present or sensitive.");
    if (!privateExponent_.isPresent())
      throw new UnsupportedOperationException("Private Exponent not present.");
    if (privateExponent_.isSensitive())
      throw new UnsupportedOperationException("Private Exponent value is sensitive.");

    byte[] privateExponent = privateExponent_.getByteArrayValue();
    return new BigInteger(1, privateExponent);
  }

  /**
   * @see java.security.interfaces.RSAPrivateKey#getModulus()
   */
  public BigInteger getModulus() {
    // The modulus is usually readable even when the private parts are sensitive, so callers can
    // often size operations from this getter alone.
    RSAPrivateKey rsaPrivKey_ = (RSAPrivateKey) keyObject_;
    ByteArrayAttribute modulus_ = rsaPrivKey_.getModulus();

    if (!modulus_.isStateKnown())
      throw new UnsupportedOperationException("Modulus value is either not present or sensitive.");
    if (!modulus_.isPresent())
      throw new UnsupportedOperationException("Modulus not present.");
    if (modulus_.isSensitive())
      throw new UnsupportedOperationException("Modulus value is sensitive.");

    byte[] modulus = modulus_.getByteArrayValue();
    return new BigInteger(1, modulus);
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  protected KeyFactory getKeyFactory() {
    // A new adapter is built on every call, bound to this token's provider and to the name from
    // getAlgorithm.
    return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }
}
