/*
 * Turns PSS parameter specs into PKCS#11 RSA-PSS mechanism parameters for a buffering signature
 * reported as RawRSAPSS. A spec passes the type check in validateParameterSpec and is converted by
 * toPkcs11ParameterSpec into a PKCS11SignatureParameterSpec. pkcs11SetParameter stores that result
 * in parametersSpec_, and getMechanism then copies its parameters into the cached mechanism_. Both
 * the JDK PSSParameterSpec (read by reflection) and RSAPssParameterSpec are reduced to a digest
 * name and a salt length. createPssParameterSpec maps that name to a digest mechanism, an MGF code
 * and a default salt. Without any spec, getMechanism falls back to SHA-1 with MGF1-SHA1 and a
 * 20-byte salt.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAPssParameterSpec;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA PSS signature implementation from PKCS#11 provider.
 *
 */
public class RsaPssSignature extends PKCS11BufferingSignature {
  
  /**
   * Static and not final, so it is shared by every instance, and assigning it changes the name
   * each one reports.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAPSS";

  @Override
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * Holds the converted spec from the latest pkcs11SetParameter call; while it is null,
   * getMechanism supplies default PSS parameters instead.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;
  
  /**
   * 
   * Set the parameter spec.
   * 
   * @param parametersSpec The parameters spec. Must be of type PKCS11SignatureParameterSpec, PSSParameterSpec or RSAPssParameterSpec.
   * @throws InvalidAlgorithmParameterException if parametersSpec is of wrong type.
   */
  protected void engineSetParameter(AlgorithmParameterSpec parametersSpec) throws InvalidAlgorithmParameterException {
    // The exact-class check runs first, so an unsupported spec is rejected before the superclass
    // call is reached.
    validateParameterSpec(parametersSpec);
    super.engineSetParameter(parametersSpec);
  }

  /**
   * 
   * Inject the PKCS#11 mechanism parameters.
   * 
   * @param parametersSpec An AlgorithmParameterSpec of type iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec, java.security.spec.PSSParameterSpec or iaik.pkcs.pkcs1.RSAPssParameterSpec
   * @throws InvalidAlgorithmParameterException If parametersSpec is not of one of the supported types.
   */
  @Override
  protected void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec) throws InvalidAlgorithmParameterException {
    // Replaces any earlier spec; getMechanism reads this field the next time it is called.
    parametersSpec_ = toPkcs11ParameterSpec(parametersSpec);
  }
  
  /**
   * Created lazily by getMechanism and reused afterwards, so parameters set on it persist across
   * calls on this instance.
   */
  protected Mechanism mechanism_;

  @Override
  protected Mechanism getMechanism() {
    // Built once from the numeric mechanism code; later calls return the same object.
    if (mechanism_ == null) {
      mechanism_ = Mechanism.get(13L);
    }
    
    // A stored spec overwrites whatever parameters the mechanism held, so a newer spec takes
    // effect on the next call.
    if (parametersSpec_ != null) {
      mechanism_.setParameters(parametersSpec_.getParameters());
    }
    
    // Reached only when no spec has supplied parameters. The default is a SHA-1 digest, MGF1 with
    // SHA-1 and a 20-byte salt, and it stays on the cached mechanism until a spec replaces it.
    if (mechanism_.getParameters() == null) {
      RSAPkcsPssParameters parameters = new RSAPkcsPssParameters(Mechanism.get(PKCS11Constants.CKM_SHA_1), PKCS11Constants.CKG_MGF1_SHA1, 20L);
      mechanism_.setParameters(parameters);
    }
    
    return mechanism_;
  }

  /**
   * Check if spec is of one of the supported types.
   * 
   * @param spec The
   *          spec to check.
   * @throws InvalidAlgorithmParameterException
   *           If spec is not of a supported type.
   */
  static void validateParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    // Compares the exact runtime class name, so a subclass of a supported type fails here even
    // where toPkcs11ParameterSpec would accept it via instanceof. A null spec throws
    // NullPointerException at getClass.
    String name = spec.getClass().getName();
    if ("java.security.spec.PSSParameterSpec".equals(name) || "iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec".equals(name) || "iaik.pkcs.pkcs1.RSAPssParameterSpec".equals(name)) {
      return;
    }
    
    throw new InvalidAlgorithmParameterException("parametersSpec must be of type iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec or java.security.spec.PSSParameterSpec or iaik.pkcs.pkcs1.RSAPssParameterSpec!");
  }

  /**
   * Extracts a PKCS11SignatureParameterSpec from spec. A java.security.spec.PSSParameterSpec is only accessed
   * by reflection.
   * 
   * @param spec The
   *          spec of type PKCS11SignatureParameterSpec, PSSParameterSpec or RSAPssParameterSpec. If it is a
   *          PKCS11SignatureParameterSpec it will be returned as is.
   * @return A PKCS11SignatureParameterSpec extracted from spec or the spec itself if it is a PKCS11SignatureParameterSpec.
   * @throws InvalidAlgorithmParameterException
   *           If the parameter spec could not be converted.
   */
  static PKCS11SignatureParameterSpec toPkcs11ParameterSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
    
    PKCS11SignatureParameterSpec result;
    
    // The JDK spec is matched by class name rather than instanceof, and its getters are looked up
    // as declared methods of that exact class.
    Class c = spec.getClass();
    if ("java.security.spec.PSSParameterSpec".equals(c.getName())) {
      // PSSParameterSpec is accessed by reflection only.
      
      String digestAlgorithm, mgfAlgorithm;
      // Each reflective call is wrapped on its own, and any lookup or invocation failure becomes
      // an InvalidAlgorithmParameterException carrying the original exception's text.
      try {
        Method m = null;
        m = c.getDeclaredMethod("getDigestAlgorithm");
        digestAlgorithm = (String) m.invoke(spec, (Object[])null);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }
      try {
        Method m = null;
        m = c.getDeclaredMethod("getMGFAlgorithm");
        mgfAlgorithm = (String) m.invoke(spec, (Object[])null);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }
      
      // Only MGF1 is accepted; a null MGF name also fails, since equals is called on the literal.
      if (!"MGF1".equals(mgfAlgorithm)) {
        throw new InvalidAlgorithmParameterException(mgfAlgorithm + " mask generation function not supported! Mut be MGF1");
      }
      
      AlgorithmParameterSpec mgfParams;
      try {
        Method m = null;
        m = c.getDeclaredMethod("getMGFParameters");
        mgfParams = (AlgorithmParameterSpec) m.invoke(spec, (Object[])null);
        // The hash consistency check is skipped when the MGF parameter object is null or is of any
        // class other than MGF1ParameterSpec.
        if (mgfParams != null) {
          Class mgfParamsClass = mgfParams.getClass();
          if (("MGF1".equals(mgfAlgorithm)) && 
              ("java.security.spec.MGF1ParameterSpec".equals(mgfParamsClass.getName()))) {
            String mgfDigestAlgorithm = null;
            
            try {
              Method getDigestAlgorithmMethod = null;
              getDigestAlgorithmMethod = mgfParamsClass.getDeclaredMethod("getDigestAlgorithm");
              mgfDigestAlgorithm = (String) getDigestAlgorithmMethod.invoke(mgfParams, (Object[])null);
            } catch (Exception ex) {
              throw new InvalidAlgorithmParameterException(ex.toString());
            }
            
            // The MGF1 digest must equal the signature digest as an exact string. SHA-256 with
            // MGF1 over SHA-256 passes, while MGF1 over SHA-1 is rejected. This matters because
            // the single MGF code picked later comes from the signature digest alone.
            if ((mgfDigestAlgorithm != null) && 
                (!mgfDigestAlgorithm.equals(digestAlgorithm))) {
              throw new InvalidAlgorithmParameterException("MGF1 hash algorithm (" + mgfDigestAlgorithm + ") differs from hash algorithm (" + digestAlgorithm + "!");
              
            }
          }
        }
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }
      
      int saltLength, trailerField;
      
      try {
        Method m = null;
        m = c.getDeclaredMethod("getSaltLength");
        // The boxed result is unboxed here; a null return would throw and be wrapped like any
        // other failure.
        saltLength = (Integer) m.invoke(spec, (Object[])null);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }

      try {
        Method m = null;
        m = c.getDeclaredMethod("getTrailerField");
        trailerField = (Integer) m.invoke(spec, (Object[])null);
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException(ex.toString());
      }
      
      // Both 1 and -1 pass; any other trailer field value is rejected.
      if ((trailerField != -1) && (trailerField != 1)) {
        throw new InvalidAlgorithmParameterException("Invalid trailer field (" + trailerField + "). Must be 1!");
      }
      
      // The salt length is passed unchanged; a value of -1 is replaced by the digest size inside
      // createPssParameterSpec.
      result = createPssParameterSpec(digestAlgorithm, saltLength);
    } else if (spec instanceof RSAPssParameterSpec) {
      // For the IAIK spec, the hash name comes from getJcaStandardName, and it must match one of
      // the exact names createPssParameterSpec knows.
      RSAPssParameterSpec rsaSpec = (RSAPssParameterSpec) spec;
      try {
        AlgorithmID digestAlgorithm = rsaSpec.getHashAlgorithm();
        String digestAlgorithmName = digestAlgorithm.getJcaStandardName();
        AlgorithmID mgfAlgorithmID = rsaSpec.getMaskGenAlgorithm();
        // Compares the whole mask generation AlgorithmID with the MGF1 identifier.
        if (!AlgorithmID.mgf1.equals(mgfAlgorithmID)) {
          throw new InvalidAlgorithmParameterException(mgfAlgorithmID.getName() + " mask generation function not supported! Mut be MGF1");
        }
        // When present, the MGF1 parameter is parsed as the hash AlgorithmID and compared with the
        // signature hash; when absent, no check is made.
        ASN1Object mgfParamSpec = mgfAlgorithmID.getParameter();
        if (mgfParamSpec != null) {
          AlgorithmID mgfDigestAlgorithm = null;
          try {
            mgfDigestAlgorithm = new AlgorithmID(mgfParamSpec);
            if (!mgfDigestAlgorithm.equals(digestAlgorithm)) {
              throw new InvalidAlgorithmParameterException("MGF1 hash algorithm (" + mgfDigestAlgorithm.getJcaStandardName() + ") differs from hash algorithm (" + digestAlgorithmName + "!");
            }
          } catch (Exception ex) {
            // The mismatch exception thrown just above is also caught here and rethrown with the
            // parsing prefix added.
            throw new InvalidAlgorithmParameterException("Error parsing RSAPssParameterSpec: " + ex.toString());
          }
        }
        
        int saltLength = rsaSpec.getSaltLength();
        int trailerField = rsaSpec.getTrailerField();
        if ((trailerField != -1) && (trailerField != 1)) {
          throw new InvalidAlgorithmParameterException("Invalid trailer field (" + trailerField + "). Must be 1!");
        }
        result = createPssParameterSpec(digestAlgorithmName, saltLength);
      } catch (InvalidAlgorithmParameterException ex) {
        // Validation errors are rethrown unchanged, so only other failures get the parsing prefix.
        throw ex;
      } catch (Exception ex) {
        throw new InvalidAlgorithmParameterException("Error parsing RSAPssParameterSpec: " + ex.toString());
      }
    }
    else if (spec instanceof PKCS11SignatureParameterSpec) {
      // A ready-made PKCS#11 spec is used as given, with no check of its parameters.
      result = (PKCS11SignatureParameterSpec) spec;
    } else {
      throw new InvalidAlgorithmParameterException("parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    }
    
    return result;
  }
  
  /**
   * Maps a JCA digest name to its PKCS#11 digest mechanism and MGF code, and fills a salt length
   * of -1 with the digest output size in bytes. For example, SHA-384 with -1 yields a salt of 48,
   * while SHA-384 with 0 keeps 0, and other negative values pass through unchanged. Names are
   * matched exactly and case-sensitively, so anything else, such as SHA-512/256, is rejected.
   */
  private static PKCS11SignatureParameterSpec createPssParameterSpec(String digestAlgorithm, int saltLength) throws InvalidAlgorithmParameterException {
    Mechanism mechanism;
    long mgf;
    if (digestAlgorithm.equals("SHA-1")) {
      mechanism = Mechanism.get(PKCS11Constants.CKM_SHA_1);
      mgf = PKCS11Constants.CKG_MGF1_SHA1;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 20;
      }
    } else if (digestAlgorithm.equals("SHA-224")) {
      // Some branches give the mechanism and MGF as numeric literals rather than named constants;
      // they are passed through as they are.
      mechanism = Mechanism.get(597L);
      mgf = 5L;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 28;
      }
    } else if (digestAlgorithm.equals("SHA-256")) {
      mechanism = Mechanism.get(PKCS11Constants.CKM_SHA256);
      mgf = PKCS11Constants.CKG_MGF1_SHA256;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 32;
      }
    } else if (digestAlgorithm.equals("SHA-384")) {
      mechanism = Mechanism.get(PKCS11Constants.CKM_SHA384);
      mgf = PKCS11Constants.CKG_MGF1_SHA384;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 48;
      }
    } else if (digestAlgorithm.equals("SHA-512")) {
      mechanism = Mechanism.get(PKCS11Constants.CKM_SHA512);
      mgf = PKCS11Constants.CKG_MGF1_SHA512;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 64;
      }
    } else if (digestAlgorithm.equals("SHA3-224")) {
      // The SHA3 branches use the same default salts as the SHA-2 branches of equal output size.
      mechanism = Mechanism.get(693L);
      mgf = 6L;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 28;
      }
    } else if (digestAlgorithm.equals("SHA3-256")) {
      mechanism = Mechanism.get(688L);
      mgf = 7L;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 32;
      }
    } else if (digestAlgorithm.equals("SHA3-384")) {
      mechanism = Mechanism.get(704L);
      mgf = 8L;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 48;
      }
    } else if (digestAlgorithm.equals("SHA3-512")) {
      mechanism = Mechanism.get(720L);
      mgf = 9L;
      if (saltLength == -1) {
        // use a hash size as default
        saltLength = 64;
      }
    } else {
      throw new InvalidAlgorithmParameterException("Cannot create RSA-PSS parameters for " + digestAlgorithm + " digest algorithm!");
    }
    
    // Wraps the chosen digest mechanism, MGF code and salt into the PSS parameters that
    // getMechanism later attaches to the mechanism.
    RSAPkcsPssParameters parameters = new RSAPkcsPssParameters(mechanism, mgf, saltLength);
    return new PKCS11SignatureParameterSpec(parameters);
  }

}
