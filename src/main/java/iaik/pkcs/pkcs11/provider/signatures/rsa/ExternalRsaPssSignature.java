package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * External RSA SignatureSpi using the CKM_RSA_PKCS_PSS mechanism.
 */
public class ExternalRsaPssSignature extends ExternalHashSignature {

  protected static String SIGNATURE_ALGORITHM_NAME = "RSASSA-PSS";

  protected String getAlgorithmName() {
    return ExternalRsaPssSignature.SIGNATURE_ALGORITHM_NAME;
  }
  
  /**
   * The parameters to be used in the PKCS#11 mechanism.
   */
  private PKCS11SignatureParameterSpec parametersSpec;
  
  /**
   * The message digest name, derived from the PSS parameters.
   */
  private String digestName = null;
  
  /**
   * The name is derived once and cached until new parameters are set; it stays null
   * while no parameters are set.
   */
  protected String getMessageDigestName() {
    // Let's get the digest from the mechanism's parameters, if any
    if (digestName == null && parametersSpec != null) {
      RSAPkcsPssParameters pssParams = (RSAPkcsPssParameters)parametersSpec.getParameters();
      // normalize back to canonical name by stripping leading "CKM_" and replacing "_" with "-"
      String ckMech = pssParams.getHashAlgorithm().getName();
      if (ckMech.startsWith("CKM_")) {
        // For example CKM_SHA_1 becomes SHA-1 and CKM_SHA256 becomes SHA256; names without the
        // prefix are kept unchanged.
        ckMech = ckMech.substring(4).replaceAll("_", "-");
      }
      digestName = ckMech;
    }
    return digestName;
  }

  // Mechanism to be used
  protected Mechanism mechanism_;

  protected void engineSetParameter(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // Parameters are checked before the superclass stores them, so an invalid spec never reaches
    // pkcs11SetParameter.
    RsaPssSignature.validateParameterSpec(params);
    super.engineSetParameter(params);
  }

  protected void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException {
    this.parametersSpec = RsaPssSignature.toPkcs11ParameterSpec(parametersSpec);
    this.digestName = null;
    // a digest engine made for earlier parameters gives way to one for the new digest
    if (messageDigest_ != null) {
      messageDigest_ = getMessageDigest();
    }
  }

  /**
   * The mechanism object is reused across calls, and parameters set earlier stay on it unless a
   * new spec replaces them.
   */
  protected Mechanism getMechanism() {
    if (this.mechanism_ == null) {
      // CKM_RSA_PKCS_PSS
      this.mechanism_ = Mechanism.get(13L);
    }
    if (this.parametersSpec != null) {
      mechanism_.setParameters(this.parametersSpec.getParameters());
    }
    // The default must also fix the digest name, otherwise the hash computed in Java could differ
    // from the hash named in the PSS parameters.
    if (mechanism_.getParameters() == null) {
      // if not set via parameterSpec, use default PSS params: SHA-1 digest
      RSAPkcsPssParameters pssParams = new RSAPkcsPssParameters(Mechanism
          .get(PKCS11Constants.CKM_SHA_1), PKCS11Constants.CKG_MGF1_SHA1, 20L);
      mechanism_.setParameters(pssParams);
      // Because of the above, it's also important to ensure that we use SHA-1 as the digest
      digestName = "SHA-1";
    }
    return mechanism_;
  }

}
