/*
 * Collects all data passed to update in memory and hands the complete message to the token in one
 * sign or verify call, for mechanisms that need the whole input at once. The init methods let the
 * superclass set up the key and then empty the buffer. pkcs11Sign and pkcs11Verify restart the
 * token operation if needed, send the buffered bytes and clear the operation flag. In a finally
 * block they then finalize the operation and empty the buffer. Subclasses supply the mechanism.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

public abstract class PKCS11BufferingSignature extends PKCS11Signature {
  
  /*
   * Members
   */
  
  /**
   * This member holds the data that we sign/verify.
   */
  protected ByteArrayOutputStream buffer_;
  
  /*
   * Constructors
   */
  
  /**
   * Default constructor for subclasses.
   * 
   */
  protected PKCS11BufferingSignature() {
    // 64 is only the starting capacity; the stream grows as update writes more data.
    buffer_ = new ByteArrayOutputStream(64);
  }
  
  protected abstract Mechanism getMechanism ();
  
  protected void pkcs11InitVerify (PublicKey publicKey) throws InvalidKeyException {
    super.pkcs11InitVerify(publicKey);
    
    // Emptying here drops bytes left from an earlier, unfinished operation, so they are not mixed
    // into the new message.
    buffer_.reset();
  }
  
  protected void pkcs11InitSign (PrivateKey privateKey) throws InvalidKeyException {
    super.pkcs11InitSign(privateKey);
    
    buffer_.reset();
  }
  
  protected void pkcs11Update (byte[] buffer, int offset, int length)  throws SignatureException {
    if (! initialized_)
      throw new SignatureException("Signature object not initialzed");
    
    // Data only accumulates here; nothing reaches the token until sign or verify is called.
    buffer_.write(buffer, offset, length);
  }
  
  protected byte[] pkcs11Sign ()  throws SignatureException {
    if (operationState_ != SIGN)
      throw new SignatureException("Signature object not in sign state");
    
    if (! initialized_)
      throw new SignatureException("Signature object not initialzed");
    
    // After each finished sign or verify the flag is false, so the next call restarts the token
    // operation before using the session.
    if (! pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException e) {
        throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 signature for next operation: " + e.toString());
      }
    }
    
    byte[] signature;
    
    try {
      signature = session_.sign(buffer_.toByteArray());
      
      // We have to reinitialize the signature operation of the PKCS#11 token before
      // this object can be used again for signature generation.
      pkcs11OperationInitialized_ = false;
    } catch (TokenException e) {
      throw new SignatureException(e.toString());
    } finally {
      finalizePkcs11Operation();
      
      // Resetting in finally leaves the buffer empty for the next message even when the token call
      // throws.
      buffer_.reset();
    }
    
    return signature;
  }
  
  protected boolean pkcs11Verify (byte[] signature)  throws SignatureException {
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
    
    try {
      byte[] bufferedData = buffer_.toByteArray();
      session_.verify(bufferedData, signature);      
      
      // We have to reinitialize the signature operation of the PKCS#11 token before
      // this object can be used again for signature verification.
      pkcs11OperationInitialized_ = false;
      
      // For PKCS#11 verification means only success or error
      return true;
    } catch (PKCS11Exception pkcs11Exception) {
      // The token signals a bad signature as an error code, and only that code becomes false. All
      // other codes are turned into a SignatureException.
      if (pkcs11Exception.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID) {
        pkcs11OperationInitialized_ = false;
        return false;
      }
      
      throw new SignatureException(pkcs11Exception.toString());
    } catch (TokenException tokenException) {
      throw new SignatureException(tokenException.toString());
    } finally {
      finalizePkcs11Operation();
      
      buffer_.reset();
    }
  }
  
}
