package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This is the AlgorithmParameterSpec for the key agreement engines of the PKCS#11 provider.
 * Each instance carries the token manager and session settings, and may contain a key
 * template which is used for operations that produce (derive) secret keys.
 */
public class
  PKCS11KeyAgreementSpec
  extends PKCS11Spec
  implements AlgorithmParameterSpec
{
  /**
   * May be null; the engine then builds a default template from the requested algorithm name.
   */
  protected
    Key
      keyTemplate_;


  public
    PKCS11KeyAgreementSpec(
      TokenManager tm,
      Key keyTemplate,
      boolean roSession,
      boolean useUserRole)
  {
    super(tm, roSession, useUserRole);
    keyTemplate_ = keyTemplate;
  } // method PKCS11KeyAgreementSpec

  /**
   * The token manager and session settings stay at the PKCS11Spec defaults.
   */
  public
    PKCS11KeyAgreementSpec(
      Key keyTemplate)
  {
    keyTemplate_ = keyTemplate;
  } // method PKCS11KeyAgreementSpec

  public
    Key
    getKeyTemplate()
  {
    return keyTemplate_;
  } // method getKeyTemplate

}
