/*
 * Adapts the generic PKCS#11 key-pair generator to KEA and takes its domain parameters as a
 * DSAParameterSpec or null. When a DSAParameterSpec is given, its p, q and g are written into a
 * DSAPublicKey template object, and those attributes are merged into a new GenericTemplate ahead
 * of the caller's public template. Without a DSAParameterSpec, the caller's public template is
 * returned unchanged. The private-key template is left to the parent class.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Util;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

/**
 * Generic provider for CKM_KEA_KEY_PAIR_GEN key-pair generators.
 */
public class KeaKeyPairGenerator extends PKCS11KeyPairGenerator
{

  protected Mechanism getMechanism()
  {
    return Mechanism.get(PKCS11Constants.CKM_KEA_KEY_PAIR_GEN);
  }

  protected String getAlgorithmName()
  {
    return "KEA";
  }

  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    AlgorithmParameterSpec algSpec = keyPairGenerationSpec.getAlgorithmParameterSpec();
    // A null spec and a spec of another type both fall back to the caller's template, which may be
    // null.
    if (algSpec == null || !(algSpec instanceof DSAParameterSpec)) return keyPairGenerationSpec.getPublicKeyTemplate();
    //java.security.spec.DSAParameterSpec has same attributes as the KEA parameters
    DSAParameterSpec dsaSpec = (DSAParameterSpec) algSpec;
    // A DSAPublicKey is used only to collect the prime, subprime and base attributes, which are
    // then copied into a plain GenericTemplate.
    DSAPublicKey publicKey = new DSAPublicKey();
    byte[] p = Util.unsignedBigIntergerToByteArray(dsaSpec.getP());
    byte[] q = Util.unsignedBigIntergerToByteArray(dsaSpec.getQ());
    byte[] g = Util.unsignedBigIntergerToByteArray(dsaSpec.getG());
    publicKey.getPrime().setByteArrayValue(p);
    publicKey.getSubprime().setByteArrayValue(q);
    publicKey.getBase().setByteArrayValue(g);
    PublicKey publicKeyTemplate = keyPairGenerationSpec.getPublicKeyTemplate();
    GenericTemplate template = new GenericTemplate();
    template.addAllPresentAttributes(publicKey);
    // The caller's attributes are added after p, q and g, and the caller's own object is not
    // modified.
    if (publicKeyTemplate != null) template.addAllPresentAttributes(publicKeyTemplate);
    return template;
  }

  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException
  {
    // Any non-null spec that is not a DSAParameterSpec is rejected, so the template method only
    // ever sees null or a DSAParameterSpec.
    if (algorithmParameterSpec != null && !(algorithmParameterSpec instanceof DSAParameterSpec))
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. They must be null or an isntance of DSAParameterSpec, but they are " + algorithmParameterSpec);
  }
}
