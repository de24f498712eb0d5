/*
 * Adapts the generic PKCS#11 key-pair generator to DSA and accepts either null parameters or a
 * DSAParameterSpec. When a DSAParameterSpec is given, the public-key template is a new
 * GenericTemplate holding the spec's prime, subprime and base, followed by the caller's public
 * template attributes. The private template is not overridden here. Without a DSAParameterSpec,
 * the caller's public template is returned unchanged.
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
 * Generic provider for CKM_DSA_KEY_PAIR_GEN key-pair generators.
 */
public class DsaKeyPairGenerator extends PKCS11KeyPairGenerator
{

  protected Mechanism getMechanism()
  {
    return Mechanism.get(PKCS11Constants.CKM_DSA_KEY_PAIR_GEN);
  }

  protected String getAlgorithmName()
  {
    return "DSA";
  }

  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    AlgorithmParameterSpec algSpec = keyPairGenerationSpec.getAlgorithmParameterSpec();
    // A null spec and a spec of another type both fall back to the caller's template, which may
    // itself be null.
    if (algSpec == null || !(algSpec instanceof DSAParameterSpec)) return keyPairGenerationSpec.getPublicKeyTemplate();
    DSAParameterSpec dsaSpec = (DSAParameterSpec) algSpec;
    DSAPublicKey publicKey = new DSAPublicKey();
    byte[] p = Util.unsignedBigIntergerToByteArray(dsaSpec.getP());
    byte[] q = Util.unsignedBigIntergerToByteArray(dsaSpec.getQ());
    byte[] g = Util.unsignedBigIntergerToByteArray(dsaSpec.getG());
    publicKey.getPrime().setByteArrayValue(p);
    // The subprime attribute carries q, and the base carries g, alongside the prime p.
    publicKey.getSubprime().setByteArrayValue(q);
    publicKey.getBase().setByteArrayValue(g);
    PublicKey publicKeyTemplate = keyPairGenerationSpec.getPublicKeyTemplate();
    GenericTemplate template = new GenericTemplate();
    template.addAllPresentAttributes(publicKey);
    // The caller's attributes are added after the DSA domain values, and the caller's own object
    // is not modified.
    if (publicKeyTemplate != null) template.addAllPresentAttributes(publicKeyTemplate);
    return template;
  }

  protected void validateAlgorithmParameterSpec(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException
  {
    // Any non-null spec that is not a DSAParameterSpec is rejected before the template methods
    // run.
    if (algorithmParameterSpec != null && !(algorithmParameterSpec instanceof DSAParameterSpec))
      throw new InvalidAlgorithmParameterException("This key-pair generator does not accept the given parameters. They must be null or an isntance of DSAParameterSpec, but they are " + algorithmParameterSpec);
  }
}
