package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * <p>
 * Title: PKCS11X942DhKeyAgreementParameterSpec
 * </p>
 * <p>
 * Description: This class is used to specify parameters for the
 * X942DhKeyAgreement class.
 * </p>
 */
public class PKCS11X942DhKeyAgreementParameterSpec
    extends PKCS11KeyAgreementSpecWithKDF {

  /**
   * Other information necessary to calculate the key.
   */
  protected byte[] otherInfo_;

  /**
   * Creates a new instance of PKCS11X942DhKeyAgreementParameterSpec with a
   * public key template.
   *
   * @param tokenManager
   *            The TokenManager of the current session.
   * @param forGeneration
   *            The secret key generation template.
   * @param useROSession
   *            If <code>true</code> the read-only session (if available) is
   *            used instead of the read/write session.
   * @param useUserSession
   *            If <code>true</code> the user session (if available) is used
   *            instead of the normal session.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(TokenManager tokenManager,
      Key forGeneration, boolean useROSession, boolean useUserSession) {
    // No other info is set in this form; getOtherInfo returns null until setOtherInfo is called.
    super(tokenManager, forGeneration, useROSession, useUserSession);
    this.otherInfo_ = null;
  }

  /**
   * Creates a new instance of PKCS11X942DhKeyAgreementParameterSpec with a
   * public key template.
   *
   * @param forGeneration
   *            The secret key generation template.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(Key forGeneration) {
    super(forGeneration);
    // otherInfo_ starts as null, as in the session constructor.
    this.otherInfo_ = null;
  }

  /**
   * Creates a new instance of PKCS11X942DhKeyAgreementParameterSpec with a
   * public key template, a key derivation function type and other
   * information.
   *
   * @param tokenManager
   *            The TokenManager of the current session.
   * @param forGeneration
   *            The secret key generation template.
   * @param useROSession
   *            If <code>true</code> the read-only session (if available) is
   *            used instead of the read/write session.
   * @param useUserSession
   *            If <code>true</code> the user session (if available) is used
   *            instead of the normal session.
   * @param type
   *            The type of the corresponding key derivation function.
   * @param otherInfo
   *            Other information necessary to calculate the key.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(TokenManager tokenManager,
      Key forGeneration, boolean useROSession, boolean useUserSession, long type,
      byte[] otherInfo) {
    super(tokenManager, forGeneration, useROSession, useUserSession);
    // The type is written straight into the inherited field after super, because the superclass
    // constructor used here takes no type.
    this.keyDerivationFunctionType_ = type;
    // The array is stored by reference, so later changes the caller makes to it show up in
    // getOtherInfo.
    this.otherInfo_ = otherInfo;
  }

  /**
   * Creates a new instance of PKCS11X942DhKeyAgreementParameterSpec with a
   * public key template, a key derivation function type and other
   * information.
   *
   * @param forGeneration
   *            The secret key generation template.
   * @param type
   *            The type of the corresponding key derivation function.
   * @param otherInfo
   *            Other information necessary to calculate the key.
   */
  public PKCS11X942DhKeyAgreementParameterSpec(Key forGeneration,
      long type, byte[] otherInfo) {
    super(forGeneration);
    this.keyDerivationFunctionType_ = type;
    // Stored by reference, as in the session form.
    this.otherInfo_ = otherInfo;
  }

  /**
   * Returns other information necessary to calculate the key.
   *
   * @return Other information necessary to calculate the key.
   */
  public byte[] getOtherInfo() {
    // Returns the stored array itself, which may be null.
    return otherInfo_;
  }

  /**
   * Sets other information necessary to calculate the key.
   *
   * @param otherInfo
   *            Other information necessary to calculate the key.
   */
  public void setOtherInfo(byte[] otherInfo) {
    this.otherInfo_ = otherInfo;
  }
}
