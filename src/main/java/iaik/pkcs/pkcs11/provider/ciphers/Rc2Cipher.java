/*
 * Runs RC2 through a PKCS#11 token, mapping the JCE mode/padding names ecb/nopadding,
 * cbc/nopadding and cbc/pkcs5padding to CKM_RC2_ECB, CKM_RC2_CBC and CKM_RC2_CBC_PAD. pkcs11Init
 * checks the operation mode and key, stores the RC2ParameterSpec required for ecb and cbc, and
 * sets a change flag. getMechanism then rebuilds the mechanism with the matching RC2 parameters,
 * caches it in mechanism_ and clears the mode, padding and spec flags, so later calls reuse it.
 * initialize runs last, once the key and mechanism are in place.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC2CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;

public class Rc2Cipher
  extends BlockCipher
{
  /** Name of the PKCS#11 cipher algorithm. */
  protected static final String CIPHER_NAME = "RC2";
    
  /** Default mechanism to be used in case mode equals to "null" or no padding. */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get (PKCS11Constants.CKM_RC2_ECB);

  /** 
   * Contains the mappings from mode/padding names to their mechanisms.
   * Filled lazily by getModePaddingMechanisms().
   */
  protected static Hashtable cipherModePaddingMechansims_;
  
  /**
   * The RC2 parameter spec if the cipher operation is used with 
   * cipher modes or at least one parameter.
   * Set to null in the default behaviour.
   */
  protected RC2ParameterSpec rc2ParameterSpec_;
  
  /**
   * Flag whether the above parameter spec has changed since the last mechanism
   * retrieval.
   */
  protected boolean rc2ParameterSpecChanged_;
  
  /**
   * Built on the first call while usedMechanisms_ is null, then the same array is returned on
   * every later call.
   */
  protected Mechanism [] getUsedMechanisms ()
  {
    if (usedMechanisms_ == null)
    {
      usedMechanisms_    = new Mechanism [3];
      usedMechanisms_[0] = Mechanism.get (PKCS11Constants.CKM_RC2_CBC_PAD);
      usedMechanisms_[1] = Mechanism.get (PKCS11Constants.CKM_RC2_ECB);
      usedMechanisms_[2] = Mechanism.get (PKCS11Constants.CKM_RC2_CBC);
    }
    
    return usedMechanisms_;
  }
  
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
    if (!(keyObject instanceof RC2SecretKey))
    {
      throw new InvalidKeyException ("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC2SecretKey");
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
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#getModePaddingMechanisms()
   */
  protected Hashtable getModePaddingMechanisms ()
  {
    // The static table is filled on first use and shared by all instances; keys are lower-case
    // "mode/padding" strings, and any combination outside these three entries has no mechanism.
    if (cipherModePaddingMechansims_ == null)
    {
      Hashtable ht = new Hashtable (3);
      
      ht.put ("ecb/nopadding",     Mechanism.get (PKCS11Constants.CKM_RC2_ECB));
      ht.put ("cbc/nopadding",     Mechanism.get (PKCS11Constants.CKM_RC2_CBC));
      ht.put ("cbc/pkcs5padding",  Mechanism.get (PKCS11Constants.CKM_RC2_CBC_PAD));
      
      cipherModePaddingMechansims_ = ht;
    }
    return cipherModePaddingMechansims_;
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
    // The mechanism is rebuilt only when mode, padding or parameter spec changed since the last
    // call; otherwise the cached mechanism_ is returned unchanged.
    if (modeChanged_ || paddingChanged_ || rc2ParameterSpecChanged_)
    {
      Mechanism mechanism = null;
      try
      {
        // An unsupported combination makes this throw, the exception is swallowed, and the null
        // result is what pkcs11Init reports as unsupported.
        mechanism = getMechanismForModeAndPadding ();
      }
      catch (NoSuchAlgorithmException ex)
      {
        // an unsupported combination leaves the mechanism null
      }
      
      // check whether the mechanism should be enhanced with parameters:
      if ((mechanism != null) && (mode_.equalsIgnoreCase ("ecb")) && (rc2ParameterSpec_ != null))
      {
        // ECB carries only the effective key bits, so a spec built with 64 effective bits yields
        // RC2Parameters(64).
        int effectiveBits = rc2ParameterSpec_.getEffectiveKeyBits ();
        
        mechanism.setParameters (new RC2Parameters (effectiveBits));
      }
      else if ((mechanism != null) && (mode_.equalsIgnoreCase ("cbc")) && (rc2ParameterSpec_ != null))
      {
        // CBC carries both the effective key bits and the IV from the spec; pkcs11Init has already
        // rejected a spec whose IV is null in this mode.
        int effectiveBits = rc2ParameterSpec_.getEffectiveKeyBits ();
        byte [] iv        = rc2ParameterSpec_.getIV ();
        
        mechanism.setParameters (new RC2CbcParameters (effectiveBits, iv));
      }
      
      // Clearing all three flags after caching is what makes the next call skip the rebuild until
      // mode, padding or spec change again.
      mechanism_ = mechanism;
      modeChanged_ = false;
      paddingChanged_ = false;
      rc2ParameterSpecChanged_ = false;
    }
    return mechanism_;
  }

  /* (non-Javadoc)
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetOutputSize(int)
   */
  protected int pkcs11GetOutputSize (int inputLen)
  {
    // reserve 15 bytes more than the input length
    int outputSize = -1;
    // A negative input length returns -1; an input of 16 bytes returns 31.
    if (inputLen >= 0)
    {
      outputSize = inputLen + 15;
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
      IAIKPKCS11SecretKey rc2key = (IAIKPKCS11SecretKey) key;
      
      SecretKey keyObject = (SecretKey) rc2key.getKeyObject ();
      if (keyObject instanceof RC2SecretKey)
      {
        RC2SecretKey k = (RC2SecretKey) keyObject;
        // The value length is in bytes, and shifting left by 3 multiplies by 8 to give bits: a
        // 16-byte key reports 128.
        return k.getValueLen ().getLongValue ().intValue () << 3;
      }
      else
      {
        throw new InvalidKeyException ("The provided IAIKPKCS11SecretKey must contain a RC2 secret key but contains: " + keyObject.toString ());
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
    // RC2 works on 8-byte blocks, independent of key size.
    return 8;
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
    // Only the four javax.crypto.Cipher modes are accepted; the mode is stored before the key is
    // checked, so a bad key still leaves operationMode_ updated.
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
    
    // check if we have a wrap mode, then we can not support padding
    if ((operationMode == Cipher.WRAP_MODE || operationMode == Cipher.UNWRAP_MODE) &&
        ((externalPadding_ == null) || (!(externalPadding_ instanceof NoPadding))))
    {
      // Wrap and unwrap require externalPadding_ to be a NoPadding instance; a null
      // externalPadding_ is rejected too.
      throw new InvalidKeyException ("Wrap or unwrap mode not supported for padding " + padding_);
    }
    
    // The token-side key object is pulled from the provider key and must be an RC2SecretKey.
    keyObject_ = key_.getKeyObject ();
    checkKeyObject (keyObject_);
    
    // check whether we have a parameter object attached
    if (mode_.equalsIgnoreCase ("ecb"))
    {
      // ECB rejects a null spec or any spec that is not an RC2ParameterSpec.
      if ((parameterSpecs == null) || (!(parameterSpecs instanceof RC2ParameterSpec)))
      {
        throw new InvalidAlgorithmParameterException ("RC2ParameterSpec required, but parameterSpecs is: " + parameterSpecs);
      }
      // ok, save the paramester spec:
      rc2ParameterSpec_ = (RC2ParameterSpec) parameterSpecs;
      // Setting the flag forces the getMechanism call below to rebuild the mechanism with this
      // spec.
      rc2ParameterSpecChanged_ = true;
    }
    else if (mode_.equalsIgnoreCase ("cbc"))
    {
      // CBC has the same requirement as ECB, and additionally needs a non-null IV.
      if ((parameterSpecs == null) || (!(parameterSpecs instanceof RC2ParameterSpec)))
      {
        throw new InvalidAlgorithmParameterException ("RC2ParameterSpec required, but parameterSpecs is: " + parameterSpecs);
      }
      // ok, save the paramester spec:
      rc2ParameterSpec_ = (RC2ParameterSpec) parameterSpecs;
      rc2ParameterSpecChanged_ = true;
      
      // The spec and its flag are stored before this IV check, so a rejected spec still replaces
      // the previous one.
      if (rc2ParameterSpec_.getIV () == null)
      {
        throw new InvalidAlgorithmParameterException ("Initialization vector required in RC2ParameterSpec in CBC mode, in the given RC2ParameterSpec it is null."); 
      }
    }
    
    // For a mode other than ecb or cbc the parameter spec is not examined, and rc2ParameterSpec_
    // keeps any earlier value.
    mechanism_ = getMechanism ();
    
    if (mechanism_ == null)
    {
      throw new IAIKPkcs11Exception ("The currently selected combination of mode and padding is not supported: " + mode_ + "/" + padding_);
    }
    
    // Called only after operation mode, key, key object and mechanism have all been set.
    initialize ();
  }
}
