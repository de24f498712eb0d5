/*
 * Parameter spec for ECDH derivation that adds optional shared data and a cofactor flag to the
 * inherited KDF-capable spec. Constructors take either a token manager with session flags or just
 * a key template, and optionally the cofactor flag, KDF type and shared data. Fields left out keep
 * their defaults: shared data null, cofactor false, and the KDF type as the superclass set it. The
 * copy constructor converts any PKCS11KeyAgreementSpec, carrying over whatever its runtime type
 * offers, and both key agreement classes use it to normalize specs.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.provider.TokenManager;

public class PKCS11EcDHKeyAgreementParameterSpec extends PKCS11KeyAgreementSpecWithKDF {
  
  /**
   * Stored as a String and turned into bytes only when getSharedData reads it.
   */
  private String sharedData;
  
  private boolean cofactorAgreement;
  
  public PKCS11EcDHKeyAgreementParameterSpec(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyTemplate, boolean useROSession, boolean useUserSession) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
  }

  public PKCS11EcDHKeyAgreementParameterSpec(iaik.pkcs.pkcs11.objects.Key keyTemplate) {
    super(keyTemplate);
  }

  public PKCS11EcDHKeyAgreementParameterSpec(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyTemplate, boolean useROSession, boolean useUserSession, long keyDerivationFunctionType, String sharedData) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    this.sharedData = sharedData;
    // Assigned after super, so it replaces whatever KDF type the superclass constructor left.
    this.keyDerivationFunctionType_ = keyDerivationFunctionType;
  }
  
  public PKCS11EcDHKeyAgreementParameterSpec(iaik.pkcs.pkcs11.objects.Key keyTemplate, long keyDerivationFunctionType, String sharedData) {
    super(keyTemplate);
    this.sharedData = sharedData;
    this.keyDerivationFunctionType_ = keyDerivationFunctionType;
  }

  public PKCS11EcDHKeyAgreementParameterSpec(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyTemplate, 
      boolean useCofactorAgreement, boolean useROSession, boolean useUserSession) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    this.cofactorAgreement = useCofactorAgreement;
  }
  
  public PKCS11EcDHKeyAgreementParameterSpec(iaik.pkcs.pkcs11.objects.Key keyTemplate, boolean useCofactorAgreement) {
    super(keyTemplate);
    this.cofactorAgreement = useCofactorAgreement;
  }

  public PKCS11EcDHKeyAgreementParameterSpec(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyTemplate, 
      boolean useCofactorAgreement, boolean useROSession, boolean useUserSession, long keyDerivationFunctionType, String sharedData) {
    super(tokenManager, keyTemplate, useROSession, useUserSession);
    this.cofactorAgreement = useCofactorAgreement;
    this.sharedData = sharedData;
    this.keyDerivationFunctionType_ = keyDerivationFunctionType;
  }
  
  public PKCS11EcDHKeyAgreementParameterSpec(iaik.pkcs.pkcs11.objects.Key keyTemplate, 
      boolean useCofactorAgreement, long keyDerivationFunctionType, String sharedData) {
    super(keyTemplate);
    this.cofactorAgreement = useCofactorAgreement;
    this.sharedData = sharedData;
    this.keyDerivationFunctionType_ = keyDerivationFunctionType;
  }

  /**
   * Copies params, then forces the cofactor flag, overriding any value copied from an EC spec;
   * EcDhCoFactorKeyAgreement calls this with true.
   */
  public PKCS11EcDHKeyAgreementParameterSpec(PKCS11KeyAgreementSpec params, boolean useCofactorAgreement) {
    this(params);
    this.cofactorAgreement = useCofactorAgreement;
  }
  
  public PKCS11EcDHKeyAgreementParameterSpec(PKCS11KeyAgreementSpec params) {
    // Only the template goes through super; the token manager, PIN, role and read-only flag are
    // copied field by field below.
    super(params.getKeyTemplate());
    
    // Each instanceof check copies only the fields that type has, so a plain spec leaves the KDF
    // type at its default and shared data null.
    if (params instanceof PKCS11KeyAgreementSpecWithKDF) {
      this.keyDerivationFunctionType_ = ((PKCS11KeyAgreementSpecWithKDF)params).getKeyDerivationFunctionType();
    }
    if (params instanceof PKCS11EcDHKeyAgreementParameterSpec) {
      this.sharedData = ((PKCS11EcDHKeyAgreementParameterSpec)params).sharedData;
      this.cofactorAgreement = ((PKCS11EcDHKeyAgreementParameterSpec)params).cofactorAgreement;
    }

    // The user role is tested first, so when both the user and SO flags are set the user role
    // wins.
    this.tokenManager_ = params.getTokenManager();
    this.usePin_ = params.getPin();
    // 1 = user role, 0 = security officer role, 2 = any role
    this.useRole_ = params.isUseUserRole()
        ? 1 : params.isUseSORole()
            ? 0 : 2;
    this.useROSession_ = params.isUseROSession();
  }
  
  public boolean useCofactorAgreement() {
    return this.cofactorAgreement;
  }

  public byte[] getSharedData() {
    // Encodes with the platform default charset through String.getBytes(), and returns null rather
    // than an empty array when unset; the EC derive parameters receive that value as is.
    if (this.sharedData != null)
      return this.sharedData.getBytes();
    return null;
  }
  
  public void setSharedData(String sharedData) {
    this.sharedData = sharedData;
  }
  
}
