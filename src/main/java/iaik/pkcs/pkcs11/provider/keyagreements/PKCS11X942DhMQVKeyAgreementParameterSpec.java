package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * <p>
 * Title: PKCS11X942DhMQVKeyAgreementParameterSpec
 * </p>
 * <p>
 * Description: This class is used to specify parameters for X9.42
 * Diffie-Hellman MQV key agreements.
 * </p>
 */
public class PKCS11X942DhMQVKeyAgreementParameterSpec
    extends PKCS11X942Dh2KeyAgreementParameterSpec {

  /**
   * The public key which is supposed to calculate identical secrets.
   */
  private IAIKPKCS11DhPublicKey publicKey;

  /**
   * Creates a new instance of PKCS11X942DhMQVKeyAgreementParameterSpec with a
   * public key template and, used sessions to generate the key.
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
   * @param referenceKey
   *            The first public key needed by the key derivation mechanism.
   * @param referenceKey2
   *            The second public key needed by the key derivation mechanism.
   * @param privateKey
   *            The private key needed by the key derivation mechanism.
   * @param publicKey
   *            The public key which is supposed to calculate the reference key.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(TokenManager tokenManager,
      Key forGeneration, boolean useROSession, boolean useUserSession,
      PublicKey referenceKey, PublicKey referenceKey2, PrivateKey privateKey, PublicKey publicKey) throws InvalidKeyException{
    // The four-argument super already checks the two reference keys and the private key; only the
    // extra MQV public key is checked here.
    super(tokenManager, forGeneration, useROSession, useUserSession, referenceKey, referenceKey2, privateKey);
    // A null publicKey fails this instanceof test and is rejected with InvalidKeyException.
    if(publicKey instanceof IAIKPKCS11DhPublicKey) {
      this.publicKey = (IAIKPKCS11DhPublicKey) publicKey;
    }else{
      throw new InvalidKeyException(
          "key data must be of type IAIKPKCS11DhPublicKey");
    }
  }

  /**
   * Creates a new instance of PKCS11X942DhMQVKeyAgreementParameterSpec with a
   * public key template, a key derivation function type and other information
   * and used session to generate the key.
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
   * @param referenceKey
   *            The first public key needed by the key derivation mechanism.
   * @param referenceKey2
   *            The second public key needed by the key derivation mechanism.
   * @param privateKey
   *            The private key needed by the key derivation mechanism.
   * @param publicKey
   *            The public key which is supposed to calculate the reference key.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(
      TokenManager tokenManager, Key forGeneration, boolean useROSession,
      boolean useUserSession, long type, byte[] otherInfo,
      IAIKPKCS11DhPublicKey referenceKey, IAIKPKCS11DhPublicKey referenceKey2, IAIKPKCS11DhPrivateKey privateKey,
      PublicKey publicKey) throws InvalidKeyException{
    // Calls the parent constructor without type and other info, so both are assigned afterwards;
    // the parent's own type-aware constructor is not used.
    super(tokenManager, forGeneration, useROSession, useUserSession,
        referenceKey, referenceKey2, privateKey);
    // Set after super, so it overrides whatever default type the superclass chain set.
    this.keyDerivationFunctionType_ = type;
    this.otherInfo_ = otherInfo;
    // This check runs last, so a bad publicKey throws only after the type and other info have been
    // assigned.
    if(publicKey instanceof IAIKPKCS11DhPublicKey) {
      this.publicKey = (IAIKPKCS11DhPublicKey) publicKey;
    }else{
      throw new InvalidKeyException(
          "key data must be of type IAIKPKCS11DhPublicKey");
    }
  }

  /**
   * Creates a new instance of PKCS11X942DhMQVKeyAgreementParameterSpec with a
   * public key template.
   *
   * @param forGeneration
   *            The secret key generation template.
   * @param referenceKey
   *            The first public key needed by the key derivation mechanism.
   * @param referenceKey2
   *            The second public key needed by the key derivation mechanism.
   * @param privateKey
   *            The private key needed by the key derivation mechanism.
   * @param publicKey
   *            The public key which is supposed to calculate the reference key.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(Key forGeneration,
      PublicKey referenceKey, PublicKey referenceKey2,
      PrivateKey privateKey, PublicKey publicKey) throws InvalidKeyException{
    // Without a TokenManager, the session defaults come from the superclass chain.
    super(forGeneration, referenceKey, referenceKey2, privateKey);
    if(publicKey instanceof IAIKPKCS11DhPublicKey) {
      this.publicKey = (IAIKPKCS11DhPublicKey) publicKey;
    }else{
      throw new InvalidKeyException(
          "key data must be of type IAIKPKCS11DhPublicKey");
    }

  }

  /**
   * Creates a new instance of PKCS11X942DhMQVKeyAgreementParameterSpec with a
   * public key template, a key derivation function type and other information.
   *
   * @param forGeneration
   *            The secret key generation template.
   * @param type
   *            The type of the corresponding key derivation function.
   * @param otherInfo
   *            Other information necessary to calculate the key.
   * @param referenceKey
   *            The first public key needed by the key derivation mechanism.
   * @param referenceKey2
   *            The second public key needed by the key derivation mechanism.
   * @param privateKey
   *            The private key needed by the key derivation mechanism.
   * @param publicKey
   *            The public key which is supposed to calculate the reference key.
   */
  public PKCS11X942DhMQVKeyAgreementParameterSpec(
      Key forGeneration, long type,byte[] otherInfo,
       IAIKPKCS11DhPublicKey referenceKey, IAIKPKCS11DhPublicKey referenceKey2, IAIKPKCS11DhPrivateKey privateKey, PublicKey publicKey)throws InvalidKeyException {
    // Type and other info are assigned after the key checks in super, as in the session overload.
    super(forGeneration, referenceKey, referenceKey2, privateKey);
    this.keyDerivationFunctionType_ = type;
    this.otherInfo_ = otherInfo;
    if(publicKey instanceof IAIKPKCS11DhPublicKey) {
      this.publicKey = (IAIKPKCS11DhPublicKey) publicKey;
    }else{
      throw new InvalidKeyException(
          "key data must be of type IAIKPKCS11DhPublicKey");
    }
  }

  /**
   * Returns a public key which is supposed to calculate identical secrets.
   *
   * @return A public key which is supposed to calculate identical secrets.
   */
  public iaik.pkcs.pkcs11.objects.Object getPublicKey() {
    // Returns the token object of the MQV public key rather than its Y value, unlike
    // getPublicData.
    return publicKey.getKeyObject();
  }
}
