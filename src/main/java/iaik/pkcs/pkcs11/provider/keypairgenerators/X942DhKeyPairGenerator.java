package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * The PKCS#11 X9.42 DH key-pair generation algorithm.
 */
public class X942DhKeyPairGenerator extends PKCS11KeyPairGenerator
{

  /**
   * The default constructor is the only constructor for this class.
   */
  public X942DhKeyPairGenerator()
  {}

  /**
   * Gets the PKCS#11 mechanism represented by this X9.42 DH key-pair generator
   * instance.
   * 
   * @return the PKCS#11 mechanism represented by this X9.42 DH key-pair
   *         generator instance.
   */
  protected Mechanism getMechanism()
  {
    // CKM_X9_42_DH_KEY_PAIR_GEN
    return Mechanism.get(48L);
  }

  /**
   * The name of this algorithm.
   * 
   * @return the name of this algorithm: "DH/X9.42".
   */
  protected String getAlgorithmName()
  {
    // This name selects the template from the global key handler for both initialize overloads.
    return "DH/X9.42";
  }

  /**
   * Creates the private key template for the key-pair generation. This
   * method is called by generateKeyPair().
   * 
   * @param keyPairGenerationSpec
   *          the PKCS#11 key-pair generation specification.
   * @return the private key template for the key-pair generation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(
      PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    // The key type is set on the spec's own template, so the change stays in the spec. The spec
    // must hold a private key template.
    keyPairGenerationSpec.getPrivateKeyTemplate().getKeyType().setLongValue(Key.KeyType.X9_42_DH);

    return super.createPrivateKeyCreationTemplate(keyPairGenerationSpec);
  }

  /**
   * Creates the public key template for the key-pair generation. This method
   * is called by generateKeyPair().
   * 
   * @param keyPairGenerationSpec
   *          the PKCS#11 key-pair generation specification.
   * @return the public key template for the key-pair generation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(
      PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    AlgorithmParameterSpec algParams = keyPairGenerationSpec
        .getAlgorithmParameterSpec();
    // The p, q and g of a DSAParameterSpec become the prime, subprime and base attributes of the
    // public key template.
    if ((algParams != null) && (algParams instanceof DSAParameterSpec)) {
      DSAParameterSpec dhParams = (DSAParameterSpec) algParams;
      X942DHPublicKey x942DhPublicKeyTemplate = new X942DHPublicKey();
      byte[] prime = Util.unsignedBigIntergerToByteArray(dhParams.getP());
      byte[] subprime = Util.unsignedBigIntergerToByteArray(dhParams.getQ());
      byte[] base = Util.unsignedBigIntergerToByteArray(dhParams.getG());
      x942DhPublicKeyTemplate.getPrime().setByteArrayValue(prime);
      x942DhPublicKeyTemplate.getSubprime().setByteArrayValue(subprime);
      x942DhPublicKeyTemplate.getBase().setByteArrayValue(base);

      PublicKey publicKeyTemplate = keyPairGenerationSpec.getPublicKeyTemplate();
      // The values go into a new template, so the spec's public template never receives the domain
      // parameters. With no spec template, only the three parameters are sent and no key type is
      // set.
      GenericTemplate finalPublicKeyTemplate = new GenericTemplate();
      finalPublicKeyTemplate.addAllPresentAttributes(x942DhPublicKeyTemplate);
      if (publicKeyTemplate != null) {
        publicKeyTemplate.getKeyType().setLongValue(Key.KeyType.X9_42_DH);
        finalPublicKeyTemplate.addAllPresentAttributes(publicKeyTemplate);
      }

      return finalPublicKeyTemplate;
    }
    else {
      // Without parameters the spec's public template is used unchanged, and its key type is not
      // set here.
      return keyPairGenerationSpec.getPublicKeyTemplate();
    }
  }

  /**
   * Checks whether the algorithm parameters are valid for the kind of
   * PKCS#11 key-pair generation.
   * 
   * @param parameters
   *          the algorithm parameters.
   * 
   * @throws InvalidAlgorithmParameterException
   *           if the algorithm parameters are not valid.
   */
  protected void validateAlgorithmParameterSpec(
      AlgorithmParameterSpec parameters)
      throws InvalidAlgorithmParameterException
  {
    // Null is allowed and means no domain parameters are added. Only DSAParameterSpec is accepted
    // otherwise.
    if ((parameters != null) && !(parameters instanceof DSAParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "This key-pair generator does not accept the given parameters. "
              + "They must be null or an isntance of DSAParameterSpec, but they are "
              + parameters);
    }
  }
}
