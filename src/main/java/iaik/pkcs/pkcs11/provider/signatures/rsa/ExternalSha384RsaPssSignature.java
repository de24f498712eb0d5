/*
 * Implements SHA384withRSAandMGF1 on the CKM_RSA_PKCS_PSS mechanism, hashing with SHA-384.
 * getMechanism builds the mechanism on first use and keeps it. It copies in the parameters of any
 * PKCS11SignatureParameterSpec stored by pkcs11SetParameter, and otherwise supplies SHA-384, MGF1
 * with SHA-384 and a 48-byte salt.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class ExternalSha384RsaPssSignature extends ExternalHashSignature {
	
	protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-384";
	
	protected static String SIGNATURE_ALGORITHM_NAME = "SHA384withRSAandMGF1";
	
	protected String getAlgorithmName ()
	{
		return this.SIGNATURE_ALGORITHM_NAME;
	}
	
	/**Parameters to be used in the PKCS11 mechanism.*/
	protected PKCS11SignatureParameterSpec parametersSpec_;
	
	// Mechanism to be used
	protected Mechanism mechanism_;
	
	protected void pkcs11SetParameter (AlgorithmParameterSpec parametersSpec) throws InvalidAlgorithmParameterException 
	{
		if (!(parametersSpec instanceof PKCS11SignatureParameterSpec))
		{
			throw new InvalidAlgorithmParameterException("parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
		}
		this.parametersSpec_ = (PKCS11SignatureParameterSpec)parametersSpec;
	}
	
	/**
	 * Each call returns the same mechanism object, whose parameters reflect the stored spec at the
	 * time of the call, or the default once installed.
	 */
	protected Mechanism getMechanism ()
	{
		if (this.mechanism_ == null)
		{
			// CKM_RSA_PKCS_PSS
			this.mechanism_ = Mechanism.get(13L);
		}
		if (this.parametersSpec_ != null)
		{
			this.mechanism_.setParameters(this.parametersSpec_.getParameters());
		}
		// A spec whose getParameters returns null also lands here; the salt length 48 equals the
		// 48-byte SHA-384 output.
		if (this.mechanism_.getParameters() == null)
		{
      // if not set via parameterSpec, use default PSS params: SHA-384 digest
      RSAPkcsPssParameters params = new RSAPkcsPssParameters(
          Mechanism.get(PKCS11Constants.CKM_SHA384), PKCS11Constants.CKG_MGF1_SHA384, 48L);
      this.mechanism_.setParameters(params);
		}
		return this.mechanism_;
	}
	
	protected String getMessageDigestName ()
	{
		return this.MESSAGE_DIGEST_ALGORITHM_NAME;
	}

}
