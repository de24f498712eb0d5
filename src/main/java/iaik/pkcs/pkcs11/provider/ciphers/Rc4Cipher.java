/*
 * Runs the RC4 stream cipher on a PKCS#11 token using the single CKM_RC4 mechanism. Only a null or
 * "NONE" mode and a null or "NoPadding" padding are accepted. The block size is 1 and the output
 * is as long as the input. pkcs11Init checks the operation mode and that the key wraps an
 * RC4SecretKey, rejects any parameter spec, takes the fixed mechanism and then calls initialize.
 * Unlike the RC2 cipher, wrap and unwrap modes are not checked against the padding.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

public class Rc4Cipher
  extends PKCS11Cipher
{
  /** Name of the PKCS#11 cipher algorithm. */
  protected static final String CIPHER_NAME = "RC4";
    
  /** Default mechanism to be used in case mode equals to "null" or no padding. */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get (PKCS11Constants.CKM_RC4);

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
    throws InvalidKeyException
  {
    // A null key object raises NullPointerException instead of InvalidKeyException.
    if (keyObject == null)
    {
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RC4SecretKey))
    {
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC4SecretKey");
    }
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getAlgorithmName()
   */
  protected String getAlgorithmName ()
  {
    return CIPHER_NAME;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#isModeSupported(java.lang.String)
   */
  protected boolean isModeSupported (String mode)
  {
    // A null mode counts as supported, the same as "NONE" in any letter case.
    if ((mode == null) || (mode.equalsIgnoreCase ("NONE")))
    {
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#isPaddingSupported(java.lang.String)
   */
  protected boolean isPaddingSupported (String padding)
  {
    // A null padding name counts as supported, the same as "NoPadding" in any letter case.
    if ((padding == null) || (padding.equalsIgnoreCase ("NoPadding")))
    {
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetOutputSize(int)
   */
  protected int pkcs11GetOutputSize (int inputLen)
  {
    // stream cipher: the output is as long as the input
    int outputSize = -1;
    // A negative input length returns -1; otherwise the output size equals the input, so 100 bytes
    // give 100.
    if (inputLen >= 0)
    {
      outputSize = inputLen;
    }
    return outputSize;
  }
  
  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetKeySize()
   */
  protected int pkcs11GetKeySize (java.security.Key key)
    throws InvalidKeyException
  {
    // A null key raises NullPointerException, while a key of the wrong type raises
    // InvalidKeyException.
    if (key == null)
    {
      throw new NullPointerException ("Argument \"key\" must not be null.");
    }
    if (key instanceof IAIKPKCS11SecretKey)
    {
      IAIKPKCS11SecretKey rc4key = (IAIKPKCS11SecretKey) key;
      
      SecretKey keyObject = (SecretKey) rc4key.getKeyObject ();
      if (keyObject instanceof RC4SecretKey)
      {
        RC4SecretKey k = (RC4SecretKey) keyObject;
        // The value length is in bytes, and shifting left by 3 converts it to bits: a 16-byte key
        // reports 128.
        return k.getValueLen ().getLongValue ().intValue () << 3;
      }
      else
      {
        throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a RC4 secret key but contains: " + keyObject.toString ());
      }
    }
    else
    {
      throw new InvalidKeyException ("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString ());
    }
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize ()
  {
    // A block size of 1 lets callers treat the stream cipher as processing any number of bytes.
    return 1;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11Init(int, java.security.Key, java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void pkcs11Init (int operationMode,
                             java.security.Key key,
                             AlgorithmParameterSpec parameterSpecs,
                             SecureRandom randomSource)
    throws InvalidAlgorithmParameterException,
           InvalidKeyException
  {
    // Only the four javax.crypto.Cipher modes are accepted, and the mode is stored before the key
    // is checked.
    if ((operationMode == Cipher.ENCRYPT_MODE) || 
        (operationMode == Cipher.DECRYPT_MODE) ||
        (operationMode == Cipher.WRAP_MODE) ||
        (operationMode == Cipher.UNWRAP_MODE))
    {
      operationMode_ = operationMode;
    }
    else
    {
      throw new IAIKPkcs11Exception ("Unknown operation mode: " + operationMode);
    }
    
    // The instanceof test also rejects a null key.
    if (!(key instanceof IAIKPKCS11SecretKey))
    {
      throw new InvalidKeyException ("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    key_ = (IAIKPKCS11SecretKey) key;
    
    // The token-side key object is pulled from the provider key and must be an RC4SecretKey.
    keyObject_ = key_.getKeyObject ();
    checkKeyObject (keyObject_);
    
    // check whether we have a parameter object attached
    if (parameterSpecs != null)
    {
      // RC4 takes no IV or other parameters, so any non-null spec is an error.
      throw new InvalidAlgorithmParameterException ("This cipher does not support AlgorithmParameterSpec.");
    }
    
    mechanism_ = getMechanism ();
    
    if (mechanism_ == null)
    {
      throw new IAIKPkcs11Exception ("This cipher object is not corretly initialized.");
    }
    
    // Called only after operation mode, key, key object and mechanism have been set.
    initialize ();
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getDefaultMechanism()
   */
  protected Mechanism getDefaultMechanism ()
  {
    return DEFAULT_MECHANISM;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getMechanism()
   */
  protected Mechanism getMechanism ()
  {
    // Mode and padding change flags are ignored, and every call and every instance gets the same
    // static Mechanism object.
    return DEFAULT_MECHANISM;
  }
}
