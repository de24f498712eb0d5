package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Needed parameters for generating key-pairs on a PKCS#11 device.
 */
public class PKCS11KeyPairGenerationSpec extends PKCS11Spec implements AlgorithmParameterSpec
{
  /**
   * The template for the private key.
   */
  protected PrivateKey privateKeyTemplate_;

  /**
   * The template for the public key.
   */
  protected PublicKey publicKeyTemplate_;

  /**
   * Algorithm specific parameters.
   */
  protected AlgorithmParameterSpec parameterSepc_;

  /**
   * Create a new PKCS11KeyPairGenerationSpec.
   *
   * @param tokenManager       The PKCS#11 token to be used.
   * @param publicKeyTemplate  The template for the public key.
   * @param privateKeyTemplate The template for the private key.
   * @param useROSession       If a ro session should be used.
   * @param useUserSession     If a user session should be used.
   */
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, PublicKey publicKeyTemplate,
      PrivateKey privateKeyTemplate, boolean useROSession, boolean useUserSession)
  {
    // Without a parameter spec, getAlgorithmParameterSpec returns null, and the generators then
    // use the given templates unchanged.
    super(tokenManager, useROSession, useUserSession);
    publicKeyTemplate_ = publicKeyTemplate;
    privateKeyTemplate_ = privateKeyTemplate;
  }

  /**
   * Create a new PKCS11KeyPairGenerationSpec. The parameters will be used as template for the key pair generation.
   *
   * @param publicKeyTemplate  The template for the public key.
   * @param privateKeyTemplate The template for the private key.
   */
  public PKCS11KeyPairGenerationSpec(PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate)
  {
    // No token manager is passed here, so which token is used is left to the superclass.
    super();
    publicKeyTemplate_ = publicKeyTemplate;
    privateKeyTemplate_ = privateKeyTemplate;
  }

  /**
   * Create a new PKCS11KeyPairGenerationSpec.
   *
   * @param tokenManager       The PKCS#11 token to be used.
   * @param parameterSpec      Algorithm specific parameters.
   * @param publicKeyTemplate  The template for the public key.
   * @param privateKeyTemplate The template for the private key.
   * @param useROSession       If a ro session should be used.
   * @param useUserSession     If a user session should be used.
   */
  public PKCS11KeyPairGenerationSpec(TokenManager tokenManager, AlgorithmParameterSpec parameterSpec,
      PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate, boolean useROSession, boolean useUserSession)
  {
    super(tokenManager, useROSession, useUserSession);
    // The spec may be null or of any type; whether it fits is checked by each generator's
    // validateAlgorithmParameterSpec.
    parameterSepc_ = parameterSpec;
    publicKeyTemplate_ = publicKeyTemplate;
    privateKeyTemplate_ = privateKeyTemplate;
  }

  /**
   * Create a new PKCS11KeyPairGenerationSpec. The parameters will be used as template for the key pair generation.
   *
   * @param parameterSpec      Algorithm specific parameters.
   * @param publicKeyTemplate  The template for the public key.
   * @param privateKeyTemplate The template for the private key.
   */
  public PKCS11KeyPairGenerationSpec(AlgorithmParameterSpec parameterSpec, PublicKey publicKeyTemplate, PrivateKey privateKeyTemplate)
  {
    super();
    parameterSepc_ = parameterSpec;
    publicKeyTemplate_ = publicKeyTemplate;
    privateKeyTemplate_ = privateKeyTemplate;
  }

  /**
   * Get the template of the private key.
   *
   * @return The private key template.
   */
  public PrivateKey getPrivateKeyTemplate()
  {
    return privateKeyTemplate_;
  }

  /**
   * Get the template of the public key.
   *
   * @return The public key template.
   */
  public PublicKey getPublicKeyTemplate()
  {
    return publicKeyTemplate_;
  }

  /**
   * Get the algorithm specific parameters.
   *
   * @return The algorithm parameter spec.
   */
  public AlgorithmParameterSpec getAlgorithmParameterSpec()
  {
    return parameterSepc_;
  }

}
