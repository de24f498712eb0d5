/*
 * Adapts the generic PKCS#11 key-pair generator to Diffie-Hellman, accepting either no algorithm
 * parameters or a DHParameterSpec. When a DHParameterSpec is present, the public-key template
 * receives its prime and base, and the private-key template receives the private value length when
 * that length is positive. Both template methods build a new GenericTemplate, add the DH
 * attributes first and the caller's template after, and leave the caller's own template objects
 * unmodified. Without a DHParameterSpec, the caller's templates are returned as they are, which
 * may be null.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHParameterSpec;

/**
 * Generic provider for CKM_DH_PKCS_KEY_PAIR_GEN key-pair generators.
 */
public class DhKeyPairGenerator extends PKCS11KeyPairGenerator
{

  protected Mechanism getMechanism()
  {
    return Mechanism.get(PKCS11Constants.CKM_DH_PKCS_KEY_PAIR_GEN);
  }

  protected String getAlgorithmName()
  {
    return "DH";
  }

  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    AlgorithmParameterSpec algSpec = keyPairGenerationSpec.getAlgorithmParameterSpec();
    if (algSpec == null || !(algSpec instanceof DHParameterSpec)) return keyPairGenerationSpec.getPrivateKeyTemplate();
    DHParameterSpec dhSpec = (DHParameterSpec) algSpec;
    DHPrivateKey privateKey = new DHPrivateKey();
    int l = dhSpec.getL();
    // A DHParameterSpec built from p and g alone reports a length of 0, so no value-bits attribute
    // is added; with DHParameterSpec(p, g, 256), value bits becomes 256.
    if (l <= 0) return keyPairGenerationSpec.getPrivateKeyTemplate();
    privateKey.getValueBits().setLongValue(new Long(l));
    PrivateKey privateKeyTemplate = keyPairGenerationSpec.getPrivateKeyTemplate();
    GenericTemplate template = new GenericTemplate();
    template.addAllPresentAttributes(privateKey);
    // When the caller gave no private template, the result holds only the value-bits attribute.
    if (privateKeyTemplate != null) template.addAllPresentAttributes(privateKeyTemplate);
    return template;
  }

  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    AlgorithmParameterSpec algSpec = keyPairGenerationSpec.getAlgorithmParameterSpec();
    if (algSpec == null || !(algSpec instanceof DHParameterSpec)) return keyPairGenerationSpec.getPublicKeyTemplate();
    DHParameterSpec dhSpec = (DHParameterSpec) algSpec;
    DHPublicKey publicKey = new DHPublicKey();
    // p and g are copied from the spec for every call, so the token generates the pair within the
    // caller's DH group.
    byte[] p = Util.unsignedBigIntergerToByteArray(dhSpec.getP());
    byte[] g = Util.unsignedBigIntergerToByteArray(dhSpec.getG());
    publicKey.getPrime().setByteArrayValue(p);
    publicKey.getBase().setByteArrayValue(g);
    PublicKey publicKeyTemplate = keyPairGenerationSpec.getPublicKeyTemplate();
    GenericTemplate template = new GenericTemplate();
    template.addAllPresentAttributes(publicKey);
    // With a null caller template, the result contains only the prime and base.
    if (publicKeyTemplate != null) template.addAllPresentAttributes(publicKeyTemplate);
    return template;
  }

  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException
  {
    // Null is accepted, which lets generation run from the caller's templates alone.
    if (algorithmParameterSpec != null && !(algorithmParameterSpec instanceof DHParameterSpec))
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. They must be null or an isntance of DHParameterSpec, but they are " + algorithmParameterSpec);
  }
}
