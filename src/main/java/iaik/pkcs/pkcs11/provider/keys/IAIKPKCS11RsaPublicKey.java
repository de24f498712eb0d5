package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;

/**
 * This class implements the <code>java.security.interfaces.RSAPublicKey</code>
 * interface of Sun's JCA. This class uses a
 * <code>iaik.pkcs.pkcs11.objects.RSAPublicKey</code> object in order to
 * perform the methods of the former interfaces.
 */
public class IAIKPKCS11RsaPublicKey extends IAIKPKCS11PublicKey implements
    RSAPublicKey {

  /**
   * Creates an instance of this class.
   * 
   * @param tokenManager
   *          the token manager
   * @param rsaPublicKey
   *          the <code>iaik.pkcs.pkcs11.objects.RSAPublicKey</code> to be
   *          wrapped
   */
  public IAIKPKCS11RsaPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey) {
    // Every getter below casts keyObject_ to the PKCS#11 RSAPublicKey type, which is only
    // guaranteed when built through this constructor.
    super(tokenManager, rsaPublicKey);
  }

  public static IAIKPKCS11RsaPublicKey create(TokenManager tokenManager,
      iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey) {
    return new IAIKPKCS11RsaPublicKey(tokenManager, rsaPublicKey);
  }

  /**
   * @see java.security.interfaces.RSAPublicKey#getPublicExponent()
   */
  public BigInteger getPublicExponent() {
    iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey_ = 
      (iaik.pkcs.pkcs11.objects.RSAPublicKey)keyObject_;
    ByteArrayAttribute publicExponent_ = rsaPublicKey_
        .getPublicExponent();

    // Checks run from the general to the specific: unknown state, then absence, then sensitivity,
    // each with its own message.
    if (!publicExponent_.isStateKnown())
      throw new UnsupportedOperationException("Public Exponent value is either not present or sensitive.");
    if (!publicExponent_.isPresent())
      throw new UnsupportedOperationException("Public Exponent not present.");
    if (publicExponent_.isSensitive())
      throw new UnsupportedOperationException("Public Exponent value is sensitive.");

    byte[] bytePublicExponent = publicExponent_.getByteArrayValue();
    // Signum 1 keeps the exponent positive whatever its top bit; for example the bytes 01 00 01
    // give 65537.
    return new BigInteger(1, bytePublicExponent);
  }

  /**
   * @see java.security.interfaces.RSAPublicKey#getModulus()
   */
  public BigInteger getModulus() {
    iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey_ = 
      (iaik.pkcs.pkcs11.objects.RSAPublicKey)keyObject_;
    ByteArrayAttribute modulus_ = rsaPublicKey_.getModulus();

    // The modulus follows the same rule: any failed check throws, so callers never see null.
    if (!modulus_.isStateKnown())
      throw new UnsupportedOperationException("Modulus value is either not present or sensitive.");
    if (!modulus_.isPresent())
      throw new UnsupportedOperationException("Modulus not present.");
    if (modulus_.isSensitive())
      throw new UnsupportedOperationException("Modulus value is sensitive.");

    byte[] byteModulus = modulus_.getByteArrayValue();
    // Unsigned conversion matters here because a modulus's first byte normally has its high bit
    // set.
    return new BigInteger(1, byteModulus);
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  protected KeyFactory getKeyFactory() {
    // The key factory is created anew on each call, using this token's provider.
    return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

}
