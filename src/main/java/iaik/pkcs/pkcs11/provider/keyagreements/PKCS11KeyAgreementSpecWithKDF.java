package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * This is the base class for key agreement parameter specifications of the PKCS#11 provider
 * which additionally carry a key derivation function type.
 */
public abstract class
  PKCS11KeyAgreementSpecWithKDF
  extends PKCS11KeyAgreementSpec
{

  /**
   * Defaults to 1 until the setter is called.
   */
  protected
    long
      keyDerivationFunctionType_ = 1L;

  /**
   * The KDF type starts at its default; change it with setKeyDerivationFunctionType().
   */
  public
  PKCS11KeyAgreementSpecWithKDF(
      TokenManager tm,
      Key keyTemplate,
      boolean roSession,
      boolean useUserRole)
  {
    super(tm, keyTemplate, roSession, useUserRole);
  } // method PKCS11KeyAgreementSpecWithKDF

  public
  PKCS11KeyAgreementSpecWithKDF(
      Key keyTemplate)
  {
    super(keyTemplate);
  } // method PKCS11KeyAgreementSpecWithKDF

  /**
   * Get the key derivation function type of this specification.
   * 
   * @return The key derivation function type.
   */
  public
  long
  getKeyDerivationFunctionType()
  {
    return keyDerivationFunctionType_;
  } // method getKeyDerivationFunctionType

  /**
   * Sets the key derivation function type for this specification.
   * 
   * @param keyDerivationFunction The key derivation function type to use.
   */
  public
    void
    setKeyDerivationFunctionType(long keyDerivationFunction)
  {
    keyDerivationFunctionType_ = keyDerivationFunction;
  } // method setKeyDerivationFunctionType

}
