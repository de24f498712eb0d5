package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A PKCS11 OAEP padding parameter for RSA cipher operations
 * <p>
 * This parameter holds the hash mechanism, the mask generation function
 * (one of the RSAPkcsParameters.MessageGenerationFunctionType algorithms),
 * the source type (one of the RSAPkcsOaepParameters.SourceType types) and
 * the optional source data of the RSA-OAEP padding.
 * </p>
 */
public class PKCS11OAEPParameterSpec
  extends PKCS11Spec
  implements AlgorithmParameterSpec
{

  private Mechanism hashAlgorithm;

  private long mgfHashAlgorithm;

  private long oaepSourceType;

  private byte[] oaepSourceData;
    
  /**
   * create new OAEP parameters.
   * The default values are:
   * 	hashAlgorithm = SHA-1 (iaik.pkcs.pkcs11.Mechanism.SHA_1)
   *  mgfHashAlgorithm = CKG_MGF1_SHA1
   *  oaepSourceType = CKZ_DATA_SPECIFIED
   *  oaepSourceData = null
   */
  public PKCS11OAEPParameterSpec ()
  {
    // Defaults to SHA-1 hashing, MGF1 with SHA-1, a specified data source and no source data.
    this.hashAlgorithm = Mechanism.get (PKCS11Constants.CKM_SHA_1);
    this.mgfHashAlgorithm = PKCS11Constants.CKG_MGF1_SHA1;
    this.oaepSourceType = PKCS11Constants.CKZ_DATA_SPECIFIED;
    this.oaepSourceData = null;
  }

  /**
   * create new OAEP parameters with the given parameter values.
   * 
   * @param hashAlgorithm
   *   valid Mechanism value for hashing
   * @param mgfHashAlgorithm
   *   valid value for a "Message Generation Function"
   * @param oaepSourceType
   *   valid value for an SourceType of a padding mechanism
   * @param oaepSourceData
   *   the according source data for an padding mechanism
   * @throws IllegalArgumentException
   *   if mgfHashAlgorithm or oaepSourceType is not a valid value
   */
  public PKCS11OAEPParameterSpec (Mechanism hashAlgorithm, 
                                    long mgfHashAlgorithm,
                                    long oaepSourceType, 
                                    byte[] oaepSourceData)
    throws IllegalArgumentException
  {
    // Goes through the setters so the same checks apply: a null hash falls back to SHA-1, and an
    // unsupported MGF or source type throws IllegalArgumentException.
    this.setHashAlgorithm (hashAlgorithm);
    this.setMgfHashAlgorithm (mgfHashAlgorithm);
    this.setOaepSourceType (oaepSourceType);
    this.setOaepSourceData (oaepSourceData);
  }

  public Mechanism getHashAlgorithm ()
  {
    return hashAlgorithm;
  }

  public void setHashAlgorithm (Mechanism hashAlgorithm)
  {
    // A null hash mechanism is never stored, so getHashAlgorithm never returns null.
    if (hashAlgorithm == null)
    {
      /* use default instead */
      this.hashAlgorithm = Mechanism.get (PKCS11Constants.CKM_SHA_1);
    }
    else
    {
      this.hashAlgorithm = hashAlgorithm;
    }
  }

  public long getMgfHashAlgorithm ()
  {
    return mgfHashAlgorithm;
  }

  public void setMgfHashAlgorithm (long mgfHashAlgorithm)
  {
    // Only the four MGF1 variants for SHA-1, SHA-256, SHA-384 and SHA-512 are accepted, and the
    // field keeps its previous value when this throws.
    if ((mgfHashAlgorithm != PKCS11Constants.CKG_MGF1_SHA1) &&
        (mgfHashAlgorithm != PKCS11Constants.CKG_MGF1_SHA256) &&
        (mgfHashAlgorithm != PKCS11Constants.CKG_MGF1_SHA384) &&
        (mgfHashAlgorithm != PKCS11Constants.CKG_MGF1_SHA512))
    {
      throw new IllegalArgumentException (
          "invalid mgfHashAlgorithm, must be one of the RSAPkcsParameters.MessageGenerationFunctionType algorithms");
    }
    this.mgfHashAlgorithm = mgfHashAlgorithm;
  }

  public long getOaepSourceType ()
  {
    return oaepSourceType;
  }

  public void setOaepSourceType (long oaepSourceType)
  {
    // Only CKZ_DATA_SPECIFIED or 0 are accepted. Any other value throws and leaves the field
    // unchanged.
    if ((oaepSourceType != PKCS11Constants.CKZ_DATA_SPECIFIED) &&
        (oaepSourceType != 0L))
    {
      throw new IllegalArgumentException (
          "invalid oaepSourceType, must be one of the RSAPkcsOaepParameters.SourceType types");
    }
    this.oaepSourceType = oaepSourceType;
  }

  public byte[] getOaepSourceData ()
  {
    return oaepSourceData;
  }

  public void setOaepSourceData (byte[] oaepSourceData)
  {
    // The array is stored as given, not copied, so later changes by the caller show up in
    // getOaepSourceData. Null means no source data.
    this.oaepSourceData = oaepSourceData;
  }
}
