package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * This class implements those signature algorithms, where the hash value is calculated inside the
 * API and then the pure signature operation is performed on the token.
 *  
 */
public abstract class ExternalHashSignature extends PKCS11Signature {
  
  /**
   * This member holds the MessageDigest used to pre-process the signed data.
   */
  protected MessageDigest messageDigest_;
  
  /**
   * Default constructor for subclasses.
   * 
   */
  protected ExternalHashSignature () {
    ;
  }
  
  /**
   * Uses the delegate provider of the managed token's provider, or the global one when no token
   * manager is set. Fails instead of returning null, so messageDigest_ is never left null after
   * init.
   */
  protected MessageDigest getMessageDigest () throws IAIKPkcs11Exception {
    DelegateProvider delegateProvider;
    
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }
    
    String messageDigestName = getMessageDigestName();
    
    MessageDigest messageDigest = delegateProvider.getMessageDigest(messageDigestName);
    if (messageDigest == null) {
      throw new IAIKPkcs11Exception(
          "Could not get delegate message digest engine for " + messageDigestName);
    }
    
    return messageDigest;
  }
  
  protected abstract String getMessageDigestName ();
  
  /**
   * Default implementation just returns the non-null rawHash (though for the subset of algorithms
   * this is correct).
   * 
   * @param rawHash
   *          A non-null byte array containing the unprocessed raw hash.
   * @return Another valid byte array according to rawHash. Default implementation just returns the
   *         rawHash.
   */
  protected byte[] prepareHash (byte[] rawHash) throws IAIKPkcs11Exception {
    return rawHash;
  }
  
  protected abstract Mechanism getMechanism ();
  
  protected void pkcs11InitVerify (PublicKey publicKey) throws InvalidKeyException {
    super.pkcs11InitVerify(publicKey);
    
    // The digest engine is created on the first init and reset on later ones, so data from an
    // earlier aborted operation is not hashed in.
    if (messageDigest_ == null) {
      messageDigest_ = getMessageDigest();
    } else {
      messageDigest_.reset();
    }
  }
  
  protected void pkcs11InitSign (PrivateKey privateKey) throws InvalidKeyException {
    super.pkcs11InitSign(privateKey);
    
    if (messageDigest_ == null) {
      messageDigest_ = getMessageDigest();
    } else {
      messageDigest_.reset();
    }
  }
  
  protected void pkcs11Update (byte oneByte) throws SignatureException {
    if (! initialized_)
      throw new SignatureException("Signature object not initialzed");
    
    messageDigest_.update(oneByte);
  }
  
  protected void pkcs11Update (byte[] buffer, int offset, int length) throws SignatureException {
    if (! initialized_)
      throw new SignatureException("Signature object not initialzed");
    
    messageDigest_.update(buffer, offset, length);
  }
  
  /**
   * The data is hashed in software; the token only sees the finished hash, through a single sign
   * call.
   */
  protected byte[] pkcs11Sign () throws SignatureException {
    if (operationState_ != SIGN)
      throw new SignatureException("Signature object not in sign state");
    
    if (! initialized_)
      throw new SignatureException("Signature object not initialzed");
    
    // A previous sign or verify clears pkcs11OperationInitialized_, so the token operation is
    // started again here for each new signature.
    if (! pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException e) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + e.toString());
      }
    }
    
    byte rawHash[];
    byte preparedHash[];
    byte signature[];
    
    // digest() also resets the engine, so the object can be updated again for the next signature.
    rawHash = messageDigest_.digest();
    
    preparedHash = prepareHash(rawHash);
    
    try {
      signature = session_.sign(preparedHash);
      
      // We have to reinitialize the signature operation of the PKCS#11 token before
      // this object can be used again for signature generation.
      pkcs11OperationInitialized_ = false;
    } catch (TokenException e) {
      // pkcs11OperationInitialized_ stays true here, yet the finally block still releases the
      // session.
      throw new SignatureException(e.toString());
    } finally {
      finalizePkcs11Operation();
    }
    
    return signature;
  }
  
  protected boolean pkcs11Verify (byte[] signature) throws SignatureException {
    if (operationState_ != VERIFY)
      throw new SignatureException("Signature object not in verify state");
    
    if (! initialized_)
      throw new SignatureException("Signature object not initialzed");
    
    if (! pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException e) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + e.toString());
      }
    }
    
    byte rawHash[];
    byte preparedHash[];
    
    rawHash = messageDigest_.digest();
    
    preparedHash = prepareHash(rawHash);
    
    try {
      session_.verify(preparedHash, signature);
      
      // We have to reinitialize the signature operation of the PKCS#11 token before
      // this object can be used again for signature verification.
      pkcs11OperationInitialized_ = false;
      
      // For PKCS#11 verification means only success or error
      return true;
    } catch (PKCS11Exception pkcs11Exception) {
      // An invalid signature ends the token operation, so it must be reinitialized next time.
      if (pkcs11Exception.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID) {
        pkcs11OperationInitialized_ = false;
        return false;
      }
      
      throw new SignatureException(pkcs11Exception.toString());
    } catch (TokenException tokenException) {
      throw new SignatureException(tokenException.toString());
    } finally {
      finalizePkcs11Operation();
    }
  }
  
}
