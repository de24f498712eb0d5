package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Parameterspec for the unwrap-key-operation. Provides a key template that specifies the key type
 * of the unwrapped key and an optional parameter for the IV.
 */
public class PKCS11UnwrapKeySpec extends PKCS11Spec implements AlgorithmParameterSpec
{

  /**
   * Key template of the wrapped key.
   */
  protected Key keyTemplate_;

  /**
   * Optional initialization vector.
   */
  private IvParameterSpec ivSpec;

  /**
   * Constructor with key template for the wrapped key.
   * 
   * @param keyTemplate
   *          key template of the wrapped key
   */
  public PKCS11UnwrapKeySpec(Key keyTemplate)
  {
    // The template is stored without a null check. This constructor leaves the IV unset, so getIV
    // returns null.
    this.keyTemplate_ = keyTemplate;
    this.ivSpec = null;
  }

  /**
   * Constructor with key template for the wrapped key and IV for the cipher.
   * 
   * @param keyTemplate
   *          key template of the wrapped key
   * @param iv
   *          the initialization vector
   */
  public PKCS11UnwrapKeySpec(Key keyTemplate, IvParameterSpec iv)
  {
    this.keyTemplate_ = keyTemplate;
    this.ivSpec = iv;
  }

  /**
   * Key template of the wrapped key that specifies its type.
   * 
   * @return the key template of the wrapped key
   */
  public Key getKeyTemplate()
  {
    return this.keyTemplate_;
  }

  /**
   * Initialization vector to be used for the cipher initialization. May be null to be ignored.
   * 
   * @return a defensive copy of the IV
   */
  public IvParameterSpec getIV()
  {
    // Each call builds a new IvParameterSpec from the stored IV, so callers cannot change the IV
    // held here. With no IV it returns null.
    if (this.ivSpec != null)
    {
      return new IvParameterSpec(this.ivSpec.getIV());
    }
    else
    {
      return null;
    }
  }

}
