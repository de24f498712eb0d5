package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the CipherSpi implementation that delegates the real work to a
 * PKCS#11 token.
 */
public abstract class PKCS11Cipher extends CipherSpi implements PKCS11EngineClass
{

  /**
   * Dummy data.
   */
  protected static final byte[] DUMMY_DATA =
      new byte[] { 0 };

  /**
   * The session used.
   */
  protected Session session_;

  /**
   * The token manager we are using.
   */
  protected TokenManager tokenManager_;

  /**
   * The key.
   */
  protected IAIKPKCS11Key key_;

  /**
   * The PKCS#11 key.
   */
  protected Key keyObject_;

  /**
   * The operation mode.
   */
  protected int operationMode_;

  /**
   * The desired mechanism.
   */
  protected Mechanism mechanism_ = getDefaultMechanism();

  /**
   * Is this operation initialized?
   */
  protected boolean initialized_;

  /**
   * Is the PKCS#11 layer initialized?
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * A flag indicating if an update operation has already been done or not.
   */
  protected boolean updateUsed_;

  /**
   * A flag indicating whether the current key is a software key.
   */
  protected boolean currentKeyIsSoftwareKey_;

  /**
   * The Cipher Spi used if software is delegated.
   */
  protected Cipher softwareDelegate_;

  /**
   * The cipher mode.
   */
  protected String mode_;

  /**
   * The cipher padding.
   */
  protected String padding_;

  /**
   * The algorithm parameters.
   */
  protected AlgorithmParameters parameters_;

  /**
   * A flag indicating whether the cipher mode has changed.
   */
  protected boolean modeChanged_;

  /**
   * A flag indicating whether the cipher padding has changed.
   */
  protected boolean paddingChanged_;

  /**
   * An array containing the mechanisms used by this provider.
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * An array containing the mechanism features used by this provider.
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * The key template used for the new unwrapped key.
   */
  protected Key unwrapTemplate_;

  /**
   * The algorithm parameter spec for PKCS#11 specific behaviour.
   */
  protected PKCS11Spec parameterSpecs_;

  /**
   * Cached class object of byte[], looked up lazily.
   */
  private static Class byteArrayClass;

  protected PKCS11Cipher()
  {
  }

  /**
   * This method returns the mechanisms this class uses.
   * 
   * @return an array of Mechanism objects containing all mechanisms needed
   */
  protected Mechanism[] getUsedMechanisms()
  {
    if (this.usedMechanisms_ == null)
    {
      Mechanism m;
      // The mechanism is cloned with its parameters cleared, so the support check depends only on
      // the mechanism type and not on an IV or other parameters. The result is computed once and
      // cached.
      m = (Mechanism) getMechanism().clone();
      m.setParameters(null);
      this.usedMechanisms_ = new Mechanism[] { m };
    }
    return this.usedMechanisms_;
  }

  /**
   * This method returns the mechanisms features used.
   * 
   * @return an array of arrays of MechanismInfo objects containing the features
   *         of the mechanisms required by this class
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    if (this.usedMechanismInfos_ == null)
    {
      MechanismInfo encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true); // we do need a encryption-capable mechanism

      MechanismInfo decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true); // we do need a decryption-capable mechanism

      MechanismInfo wrapInfo = new MechanismInfo();
      wrapInfo.setWrap(true); // we do need a wrap-capable mechanism

      MechanismInfo unwrapInfo = new MechanismInfo();
      unwrapInfo.setUnwrap(true); // we do need an unwrap-capable mechanism

      // The features form a single row, so a token must offer encrypt, decrypt, wrap and unwrap
      // together for this mechanism.
      this.usedMechanismInfos_ = new MechanismInfo[][] { new MechanismInfo[] { encryptInfo, decryptInfo, wrapInfo, unwrapInfo } };
    }
    return this.usedMechanismInfos_;
  }

  /**
   * Checks the mechanisms and mechanism features to decide whether this token
   * is supported by this PKCS11EngineClass.
   * 
   * @param tokenManager
   *          the PKCS#11 token
   * @return true if this token supports this PKCS11EngingeClass, false otherwise
   */
  public boolean isSupportedBy(TokenManager tokenManager)
  {
    boolean isSupported;
    try
    {
      isSupported =
          tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
              getUsedMechanismFeatures());
    } catch (TokenException ex)
    {
      // Any token error during the check counts as "not supported" instead of being propagated.
      isSupported = false;
    }
    return isSupported;
  }

  /**
   * Check the new key object.
   * 
   * @param keyObject
   *          the new key object
   */
  protected abstract void checkKeyObject(Key keyObject)
      throws InvalidKeyException;

  /**
   * Engine method for finishing a (multi-part) cipher operation.
   * 
   * @param input
   *          the input buffer
   * @param inputOffset
   *          the offset in input where the input starts
   * @param inputLen
   *          the input length
   * @param output
   *          the buffer for the result
   * @param outputOffset
   *          the offset in output where the result is stored
   * @return the number of bytes stored in output
   * @exception IllegalBlockSizeException
   *              if this cipher is a block cipher, no padding has been requested
   *              (only in encryption mode), and the total input length of the
   *              data processed by this cipher is not a multiple of block size;
   *              or if this encryption algorithm is unable to process the
   *              input data provided.
   * @exception BadPaddingException
   *              if this cipher is in decryption mode, and (un)padding has been
   *              requested, but the decrypted data is not bounded by the
   *              appropriate padding bytes.
   * @exception ShortBufferException
   *              if the given output buffer is too small to hold the result
   */
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws BadPaddingException,
      IllegalBlockSizeException, ShortBufferException
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.doFinal(input, inputOffset, inputLen, output,
            outputOffset);
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11DoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  /**
   * Engine method for finishing a (multi-part) cipher operation.
   * 
   * @param input
   *          the input buffer
   * @param inputOffset
   *          the offset in input where the input starts
   * @param inputLen
   *          the input length
   * @param output
   *          the buffer for the result
   * @param outputOffset
   *          the offset in output where the result is stored
   * @return the number of bytes stored in output
   * @exception IllegalStateException
   *              if this cipher has not been initialized.
   * @exception IllegalBlockSizeException
   *              if this cipher is a block cipher, no padding has been requested
   *              (only in encryption mode), and the total input length of the
   *              data processed by this cipher is not a multiple of block size;
   *              or if this encryption algorithm is unable to process the
   *              input data provided.
   * @exception BadPaddingException
   *              if this cipher is in decryption mode, and (un)padding has been
   *              requested, but the decrypted data is not bounded by the
   *              appropriate padding bytes.
   * @exception ShortBufferException
   *              if the given output buffer is too small to hold the result
   */
  protected int pkcs11DoFinal(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws BadPaddingException,
      IllegalBlockSizeException, ShortBufferException
  {
    if (initialized_ && (key_ != null))
    {
      // After a previous doFinal the token operation has ended. It is restarted here with the same
      // key and mechanism, so the cipher can be reused without another init.
      if (!pkcs11OperationInitialized_)
      {
        try
        {
          initializePkcs11Operation();
        } catch (InvalidKeyException ex)
        {
          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        } catch (InvalidAlgorithmParameterException ex)
        {
          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        }
      }
      byte[] result = pkcs11DoFinal(input, inputOffset, inputLen);
      // With a null output buffer, the length is still returned but nothing is copied.
      if ((result != null) && (output != null))
      {
        if ((output.length - outputOffset) < result.length)
        {
          throw new ShortBufferException("Output is " + result.length
              + "bytes long.The given buffer has only place for "
              + (output.length - outputOffset) + "bytes.");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
      }
      // A null result from the token counts as zero output bytes.
      return (result != null) ? result.length : 0;
    }
    else
    {
      throw new IllegalStateException("Cipher not initialized.");
    }
  }

  /**
   * Finish a multiple-part encryption or decryption operation, depending on how
   * this cipher was initialized. If any input bytes were already processed by
   * previous calls, those bytes are processed as the final part of the current
   * session (and included in the output of this operation). Otherwise, the
   * given data buffer (if not null) is processed as the final part of the
   * operation.
   * 
   * @param data
   *          the buffer with the input data to be processed as the final part
   *          of this multiple-part operation.
   * @param offset
   *          the offset in <code>data</code> where the input starts.
   * @param length
   *          the input length.
   * @return the output buffer with the result of processing the data.
   * @exception IllegalStateException
   *              if this cipher has not been initialized.
   * @exception IllegalBlockSizeException
   *              if this cipher is a block cipher, no padding has been requested
   *              (only in encryption mode), and the total input length of the
   *              data processed by this cipher is not a multiple of block size;
   *              or if this tokens mechanisms are unable to process the input
   *              data provided.
   * @exception BadPaddingException
   *              if this cipher is in decryption mode, and (un)padding has been
   *              requested, but the decrypted data is not bounded by the
   *              appropriate padding bytes.
   */
  protected byte[] engineDoFinal(byte[] data, int offset, int length)
      throws BadPaddingException, IllegalBlockSizeException
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
      {
        if (data != null)
          return softwareDelegate_.doFinal(data, offset, length);
        else
          return softwareDelegate_.doFinal();
      }
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11DoFinal(data, offset, length);
  }

  /**
   * Finish a multiple-part encryption or decryption operation, depending on how
   * this cipher was initialized. If any input bytes were already processed by
   * previous calls, those bytes are processed as the final part of the current
   * session (and included in the output of this operation). Otherwise, the
   * given data buffer (if not null) is processed as the final part of the
   * operation.
   * 
   * @param data
   *          the buffer with the input data to be processed as the final part
   *          of this multiple-part operation.
   * @param offset
   *          the offset in <code>data</code> where the input starts.
   * @param length
   *          the input length.
   * @return the output buffer with the result of processing the data.
   * @exception IllegalStateException
   *              if this cipher has not been initialized.
   * @exception IllegalBlockSizeException
   *              if this cipher is a block cipher, no padding has been requested
   *              (only in encryption mode), and the total input length of the
   *              data processed by this cipher is not a multiple of block size;
   *              or if this tokens mechanisms are unable to process the input
   *              data provided.
   * @exception BadPaddingException
   *              if this cipher is in decryption mode, and (un)padding has been
   *              requested, but the decrypted data is not bounded by the
   *              appropriate padding bytes.
   */
  protected byte[] pkcs11DoFinal(byte[] data, int offset, int length)
      throws BadPaddingException, IllegalBlockSizeException
  {
    if (initialized_ && (key_ != null))
    {
      // Only the upper bound is checked here. Negative offsets or lengths are left to the array
      // copy and the token.
      if ((data != null) && ((offset + length) > data.length))
      {
        throw new IllegalArgumentException(
            "Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
      }
      if (!pkcs11OperationInitialized_)
      {
        try
        {
          initializePkcs11Operation();
        } catch (InvalidKeyException ex)
        {
          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        } catch (InvalidAlgorithmParameterException ex)
        {
          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        }
      }
      byte[] result;
      // The one-shot encrypt/decrypt is used only when no update() has happened since the
      // operation was initialized. Otherwise the token expects the multi-part sequence, ending
      // with an update for any remaining data and then encryptFinal/decryptFinal.
      if (updateUsed_ == false && data != null)
      {
        byte[] dataToEncrypt;
        // The caller's array is passed on as is when it covers the whole input, which avoids a
        // copy. Otherwise the slice is copied, e.g. offset 4 and length 8 of a 20-byte array give
        // an 8-byte copy.
        if (((offset == 0) && (length == data.length)))
        {
          dataToEncrypt = data;
        }
        else
        {
          dataToEncrypt = new byte[length];
          System.arraycopy(data, offset, dataToEncrypt, 0, length);
        }
        try
        {
          if (operationMode_ == Cipher.ENCRYPT_MODE)
          {
            result = session_.encrypt(dataToEncrypt);
          }
          else if (operationMode_ == Cipher.DECRYPT_MODE)
          {
            result = session_.decrypt(dataToEncrypt);
          }
          else
          {
            throw new UnsupportedOperationException(
                "Method only supported in state encrypt or decrypt.");
          }
          // Cleared only after a successful single-part call, so the finally block disposes the
          // session. On a TokenException the flag is still true, and the session is closed
          // instead.
          pkcs11OperationInitialized_ = false;
        } catch (TokenException ex)
        {
          throw new IAIKPkcs11Exception("Error calculating cipher: " + ex);
        } finally
        {
          // these operations (even the single update()-call) are now
          // finalized, release them
          finalizePkcs11Operation();
        }
      }
      else
      {
        try
        {
          byte[] updateResult = null;
          // With null data, only the final call runs.
          if (data != null)
          {
            updateResult = pkcs11Update(data, offset, length);
          }
          byte[] finalUpdateResult;
          if (operationMode_ == Cipher.ENCRYPT_MODE)
          {
            finalUpdateResult = session_.encryptFinal();
          }
          else if (operationMode_ == Cipher.DECRYPT_MODE)
          {
            finalUpdateResult = session_.decryptFinal();
          }
          else
          {
            throw new UnsupportedOperationException(
                "Method only supported in state encrypt or decrypt.");
          }

          // If the final update produced nothing, the token's final block is the whole result.
          // Otherwise both parts are joined, e.g. 32 update bytes plus 16 final bytes give a
          // 48-byte result.
          if ((data == null) || (updateResult == null))
          {
            result = finalUpdateResult;
          }
          else
          {
            /* there were update()-calls before, so concatenate the results */
            if (finalUpdateResult != null)
            {
              byte[] fullResult =
                  new byte[updateResult.length + finalUpdateResult.length];
              System.arraycopy(updateResult, 0, fullResult, 0,
                  updateResult.length);
              System.arraycopy(finalUpdateResult, 0, fullResult,
                  updateResult.length, finalUpdateResult.length);
              result = fullResult;
            }
            else
            {
              result = updateResult;
            }
          }
          // Same rule as the single-part path: success clears the flag so the session is disposed,
          // and failure leaves it set so the session is closed.
          pkcs11OperationInitialized_ = false;
        } catch (TokenException ex)
        {
          throw new IAIKPkcs11Exception("Error finalizing cipher: " + ex);
        } finally
        {
          // these operations (all update()-calls) are now finalized,
          // release them
          finalizePkcs11Operation();
        }
      }
      return result;
    }
    else
    {
      throw new IllegalStateException("Cipher not initialized.");
    }
  }

  /**
   * Engine method. Returns the block size of the cipher implemented by this
   * object.
   * 
   * @return the block size of the cipher implemented by this object. If the
   *         block size is not set, -1 will be returned.
   */
  protected int engineGetBlockSize()
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.getBlockSize();
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11GetBlockSize();
  }

  /**
   * PKCS#11 layer method. Returns the block size of the cipher implemented by
   * this object.
   * 
   * @return the block size of the cipher implemented by this object. If the
   *         block size is not set, -1 will be returned.
   */
  protected int pkcs11GetBlockSize()
  {
    // -1 means the block size is unknown. Subclasses override this.
    return -1;
  }

  /**
   * Engine method. Returns the initialization vector (IV) of this cipher.
   * 
   * @return the initialization vector of this cipher or null if it is not set.
   */
  protected byte[] engineGetIV()
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.getIV();
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11GetIV();
  }

  /**
   * PKCS#11 layer method. Returns the initialization vector (IV) of this
   * cipher.
   * 
   * @return the initialization vector of this cipher or null if it is not set.
   */
  protected byte[] pkcs11GetIV()
  {
    // null means no IV. Subclasses that use one override this.
    return null;
  }

  /**
   * Engine method. Returns the key size of the given key object in bits.
   * 
   * @param key
   *          the key
   * @return the key size of the given key object in bits.
   * @exception InvalidKeyException
   *              if <code>key</code> is invalid.
   */
  protected int engineGetKeySize(java.security.Key key) throws InvalidKeyException
  {
    if (key instanceof IAIKPKCS11Key)
      return pkcs11GetKeySize(key);
    else if (key instanceof SecretKey)
    {
      // A software secret key's size is derived from its encoding, e.g. 16 bytes give 128 bits.
      byte[] encoding = key.getEncoded();
      if (encoding != null)
        return encoding.length * 8;
      else
        throw new InvalidKeyException(
            "Cannot determine size of software secret key. Key encoding is null.");
    }
    else
      throw new InvalidKeyException("Cannot determine size of software key.");
  }

  /**
   * PKCS#11 layer method. Returns the key size of the given key object in bits.
   * 
   * @param key
   *          the key
   * @return the key size of the given key object in bits.
   * @exception InvalidKeyException
   *              if <code>key</code> is invalid.
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException
  {
    // -1 means the key size is unknown. Subclasses override this.
    return -1;
  }

  /**
   * Engine method. Returns the length in bytes that an output buffer would need
   * to be given the input length <code>inputLength</code> (in bytes).
   * 
   * @param inputLength
   *          input length in bytes.
   * @return the required output buffer size.
   */
  protected int engineGetOutputSize(int inputLength)
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.getOutputSize(inputLength);
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11GetOutputSize(inputLength);
  }

  /**
   * PKCS#11 layer method. Returns the length in bytes that an output buffer
   * would need to be given the input length <code>inputLength</code> (in
   * bytes).
   * 
   * @param inputLength
   *          input length in bytes.
   * @return the required output buffer size.
   */
  protected int pkcs11GetOutputSize(int inputLength)
  {
    // -1 means the output size is unknown. Subclasses override this.
    return -1;
  }

  /**
   * Engine method. Returns the parameter used with this cipher.
   * 
   * @return the parameter used with this cipher, or null if this cipher does
   *         not use any parameters.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.getParameters();
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11GetParameters();
  }

  /**
   * PKCS#11 layer method. Returns the parameter used with this cipher.
   * 
   * @return the parameter used with this cipher, or null if this cipher does
   *         not use any parameters.
   */
  protected AlgorithmParameters pkcs11GetParameters()
  {
    return parameters_;
  }

  /**
   * Engine method. Initializes this cipher with a key and a source of
   * randomness.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the following:
   *          <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
   *          <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
   * @param key
   *          the key
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this cipher
   */
  protected void engineInit(int opmode, java.security.Key key, SecureRandom random)
      throws InvalidKeyException
  {
    // The global key handler may replace the key. The type check below is applied to the key it
    // returns, not to the caller's key.
    key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(getAlgorithmName(),
        opmode, key);
    if (key instanceof IAIKPKCS11Key)
    {
      pkcs11Init(opmode, key, random);
      // The flag is set only after pkcs11Init succeeds, so a failed init leaves the previous
      // routing in place.
      currentKeyIsSoftwareKey_ = false;
    }
    else if (IAIKPkcs11.isEnableSoftwareDelegation())
    {
      if (softwareDelegate_ == null)
        initializeSoftwareDelegate();
      softwareDelegate_.init(opmode, key, random);
      currentKeyIsSoftwareKey_ = true;
    }
    else
      throw new InvalidKeyException(
          "The current key is not a key of this provider, but software delegation is disabled.");
  }

  /**
   * PKCS#11 layer method. Initializes this cipher with a key and a source of
   * randomness.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the following:
   *          <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
   *          <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
   * @param key
   *          the key
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this cipher
   */
  protected void pkcs11Init(int opmode, java.security.Key key, SecureRandom random)
      throws InvalidKeyException
  {
    try
    {
      pkcs11Init(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException ex)
    {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Engine method. Initializes this cipher with a key, a set of algorithm
   * parameters, and a source of randomness.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the following:
   *          <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
   *          <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
   * @param key
   *          the key
   * @param params
   *          the algorithm parameters
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this cipher
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are inappropriate for this
   *              cipher
   */
  protected void engineInit(int opmode, java.security.Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException
  {
    key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(getAlgorithmName(),
        opmode, key);
    if (key instanceof IAIKPKCS11Key)
    {
      pkcs11Init(opmode, key, params, random);
      currentKeyIsSoftwareKey_ = false;
    }
    else if (IAIKPkcs11.isEnableSoftwareDelegation())
    {
      if (softwareDelegate_ == null)
        initializeSoftwareDelegate();
      softwareDelegate_.init(opmode, key, params, random);
      currentKeyIsSoftwareKey_ = true;
    }
    else
      throw new InvalidKeyException(
          "The current key is not a key of this provider, but software delegation is disabled.");
  }

  /**
   * PKCS#11 layer method. Initializes this cipher with a key, a set of
   * algorithm params, and a source of randomness.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the following:
   *          <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
   *          <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
   * @param key
   *          the key
   * @param params
   *          the algorithm paramaters
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this cipher
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are inappropriate for this
   *              cipher
   */
  protected void pkcs11Init(int opmode, java.security.Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidAlgorithmParameterException,
      InvalidKeyException
  {
    // The AlgorithmParameters argument is not used here. The spec overload always receives null.
    pkcs11Init(opmode, key, (AlgorithmParameterSpec) null, random);
  }

  /**
   * Engine method. Initializes this cipher with a key, a set of algorithm
   * parameters, and a source of randomness.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the following:
   *          <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
   *          <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
   * @param key
   *          the key
   * @param params
   *          the algorithm parameters
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this cipher
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are inappropriate for this
   *              cipher
   */
  protected void engineInit(int opmode, java.security.Key key,
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    key = IAIKPkcs11.getGlobalKeyHandler().handleCipherKey(getAlgorithmName(),
        opmode, key);
    if (key instanceof IAIKPKCS11Key)
    {
      pkcs11Init(opmode, key, params, random);
      currentKeyIsSoftwareKey_ = false;
    }
    else if (IAIKPkcs11.isEnableSoftwareDelegation())
    {
      // In this overload the flag is set before the delegate is created and initialized, so it
      // remains true even if that initialization throws.
      currentKeyIsSoftwareKey_ = true;
      if (softwareDelegate_ == null)
        initializeSoftwareDelegate();
      softwareDelegate_.init(opmode, key, params, random);
    }
    else
      throw new InvalidKeyException(
          "The current key is not a key of this provider, but software delegation is disabled.");
  }

  /**
   * PKCS#11 layer method. Initializes this cipher with a key, a set of
   * algorithm parameters, and a source of randomness.
   * 
   * @param opmode
   *          the operation mode of this cipher (this is one of the following:
   *          <code>ENCRYPT_MODE</code>, <code>DECRYPT_MODE</code>,
   *          <code>WRAP_MODE</code> or <code>UNWRAP_MODE</code>)
   * @param key
   *          the key
   * @param params
   *          the algorithm parameters
   * @param random
   *          the source of randomness
   * @exception InvalidKeyException
   *              if the given key is inappropriate for initializing this cipher
   * @exception InvalidAlgorithmParameterException
   *              if the given algorithm parameters are inappropriate for this
   *              cipher
   */
  protected void pkcs11Init(int opmode, java.security.Key key,
      AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    // Only the four javax.crypto operation modes are accepted. Anything else is rejected before
    // any state changes.
    if ((opmode != Cipher.ENCRYPT_MODE) && (opmode != Cipher.DECRYPT_MODE)
        && (opmode != Cipher.UNWRAP_MODE) && (opmode != Cipher.WRAP_MODE))
    {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + opmode);
    }
    // The mechanism is re-read at every init so that mode and padding changes made since the last
    // init take effect.
    mechanism_ = getMechanism();
    if (mechanism_ == null)
    {
      throw new IAIKPkcs11Exception("This cipher object has not been "
          + "initialized correctly.");
    }
    this.operationMode_ = opmode;
    this.key_ = (IAIKPKCS11Key) key;
    Key keyObject = this.key_.getKeyObject();
    // The key object is validated before it is stored. A rejected key leaves keyObject_ unchanged,
    // although key_ and operationMode_ are already updated.
    checkKeyObject(keyObject);
    this.keyObject_ = keyObject;
    // A token operation is started at init time, not lazily. Later calls reuse it while
    // pkcs11OperationInitialized_ is true.
    initialize();
  }

  /**
   * Initializes the software delegate cipher algorithm engine.
   */
  protected void initializeSoftwareDelegate()
  {
    // The delegate is created once per instance and reused. Its algorithm string includes mode and
    // padding only when both are set.
    DelegateProvider dp = getDelegateProvider();

    String algorithm = getFullAlgorithmName();

    softwareDelegate_ = dp.getCipher(algorithm);
    if (softwareDelegate_ == null)
    {
      throw new IAIKPkcs11Exception(
          "Could not get delegate cipher engine for " + algorithm);
    }
  }

  /**
   * Returns the name of the cipher algorithm without padding and mode
   * specification.
   * 
   * @return the cipher algorithm name.
   */
  protected abstract String getAlgorithmName();

  /**
   * Returns the name of the cipher algorithm with padding and mode
   * specification.
   * 
   * @return the complete cipher algorithm name.
   */
  protected String getFullAlgorithmName()
  {
    String algorithm = getAlgorithmName();
    // Mode and padding are appended only when both are set, e.g. "AES" becomes
    // "AES/CBC/PKCS5Padding". Otherwise the bare algorithm name is used.
    if ((mode_ != null) && (padding_ != null))
    {
      StringBuffer sb =
          new StringBuffer(algorithm.length() + mode_.length()
              + padding_.length() + 2);
      sb.append(algorithm);
      sb.append('/');
      sb.append(mode_);
      sb.append('/');
      sb.append(padding_);
      algorithm = sb.toString();
    }
    return algorithm;
  }

  /**
   * Initializes a session if this operation does not have one.
   */
  protected void initializeSession()
  {
    try
    {
      // The token manager is always taken from the current key, so a new key on another token
      // switches managers. An existing session is reused.
      tokenManager_ = key_.getTokenManager();
      if (session_ == null)
      {
        // In unwrap mode the session is requested with the flag set to true, because the unwrapped
        // key may be created as a token object.
        session_ =
            tokenManager_.getSession(operationMode_ == Cipher.UNWRAP_MODE);
      }

      // Authorization is applied every time, including on a reused session.
      tokenManager_.makeAuthorizedSession(session_, null);
    } catch (TokenException ex)
    {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initializes the PKCS#11 operation. Will create a new PKCS#11 session (if
   * necessary) and initialize a new PKCS#11 operation.
   * 
   * @throws InvalidKeyException
   *           if this operation has some problems with the key.
   * @throws InvalidAlgorithmParameterException
   *           if an algorithm parameter is invalid.
   */
  protected void initializePkcs11Operation() throws InvalidAlgorithmParameterException,
      InvalidKeyException
  {
    initializeSession();

    try
    {
      if (this.operationMode_ == Cipher.DECRYPT_MODE)
      {
        session_.decryptInit(mechanism_, key_.getKeyObject());
      }
      else if (this.operationMode_ == Cipher.ENCRYPT_MODE)
      {
        session_.encryptInit(mechanism_, key_.getKeyObject());
      }
      else if ((this.operationMode_ == Cipher.UNWRAP_MODE)
          && (parameterSpecs_ != null) && (parameterSpecs_.isUseUserRole()))
      {
        // for unwrapping, log in with the user role if requested
        tokenManager_.loginUser(parameterSpecs_.getPin());
      }
    } catch (TokenException tex)
    {
      throw new InvalidKeyException(
          "Error initializing the PKCS#11 cipher: " + tex.toString());
    }

    // Every fresh token operation starts in single-part state. The next doFinal then uses
    // encrypt/decrypt unless an update() runs first.
    updateUsed_ = false;
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Finalizes the PKCS#11 operation. I.e., the session will be closed or
   * disposed.
   */
  protected void finalizePkcs11Operation()
  {
    // The flag selects how the session is given back. While an operation is still open (for
    // example after a token error), the session is closed. Once the operation has completed
    // normally, the callers have already cleared the flag, so the session is disposed. Either way
    // session_ is null afterwards, and the next operation fetches a new session.
    if (pkcs11OperationInitialized_)
    {
      pkcs11OperationInitialized_ = false;

      // PKCS#11 session
      tokenManager_.closeSession(session_);
      session_ = null;
    }
    else
    {
      pkcs11OperationInitialized_ = false;

      // PKCS#11 session
      tokenManager_.disposeSession(session_);
      session_ = null;
    }
  }

  /**
   * Initializes the cipher.
   * 
   * @throws InvalidAlgorithmParameterException
   *           if an algorithm parameter is invalid.
   * @throws InvalidKeyException
   *           if the key for an algorithm is invalid.
   */
  protected void initialize() throws InvalidAlgorithmParameterException,
      InvalidKeyException
  {
    initializePkcs11Operation();

    // initialized_ becomes true only if starting the token operation succeeded.
    this.initialized_ = true;
  }

  /**
   * Engine method. Sets the mode of this cipher.
   * 
   * @param mode
   *          the cipher mode
   * @exception NoSuchAlgorithmException
   *              if the requested cipher mode does not exist
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
    if (isModeSupported(mode))
    {
      mode_ = mode;
      modeChanged_ = true;
    }
    else
    {
      throw new NoSuchAlgorithmException("Mode not supported: " + mode);
    }
  }

  /**
   * Checks whether the given cipher mode is supported.
   * 
   * @param mode
   *          the cipher mode
   * @return true if the cipher mode is supported, false otherwise
   */
  protected abstract boolean isModeSupported(String mode);

  /**
   * Engine method. Sets the padding mechanism of this cipher.
   * 
   * @param padding
   *          the padding mechanism
   * @exception NoSuchPaddingException
   *              if the requested padding mechanism does not exist
   */
  protected void engineSetPadding(String padding)
      throws NoSuchPaddingException
  {
    if (isPaddingSupported(padding))
    {
      padding_ = padding;
      paddingChanged_ = true;
      // padding_ is stored before getMechanism() is called, so that method sees the new padding.
      // If no mechanism exists for the combination, the new padding stays stored even though an
      // exception is thrown.
      if (getMechanism() == null)
      {
        throw new NoSuchPaddingException(
            "Padding not supported with this mode: " + mode_ + "/" + padding);
      }
    }
    else
    {
      throw new NoSuchPaddingException("Padding not supported: " + padding);
    }
  }

  /**
   * Checks whether the given padding is supported.
   * 
   * @param padding
   *          the padding
   * @return true if the padding is supported, false otherwise
   */
  protected abstract boolean isPaddingSupported(String padding);

  /**
   * Engine method. Continues a multiple-part encryption or decryption
   * operation, depending on how this cipher was initialized.
   * 
   * @param input
   *          the input buffer
   * @param inputOffset
   *          the offset in input where the input starts
   * @param inputLength
   *          the input length
   * @return the new buffer with the result.
   */
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.update(input, inputOffset, inputLength);
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11Update(input, inputOffset, inputLength);
  }

  /**
   * PKCS#11 layer method. Continues a multiple-part encryption or decryption
   * operation, depending on how this cipher was initialized.
   * 
   * @param data
   *          the input buffer
   * @param offset
   *          the offset in input where the input starts
   * @param length
   *          the input length
   * @return the new buffer with the result.
   */
  protected byte[] pkcs11Update(byte[] data, int offset, int length)
  {
    if (initialized_ && (key_ != null))
    {
      byte[] result = null;
      if (!pkcs11OperationInitialized_)
      {
        try
        {
          initializePkcs11Operation();
        } catch (InvalidKeyException ex)
        {
          // A failed restart releases whatever session was already obtained before the error is
          // reported.
          finalizePkcs11Operation();

          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        } catch (InvalidAlgorithmParameterException ex)
        {
          finalizePkcs11Operation();

          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        }
      }
      // Unlike doFinal, update requires input. The null check happens after the token operation
      // has been restarted.
      if (data == null)
      {
        throw new NullPointerException(
            "Argument \"data\" must not be null.");
      }
      if ((offset + length) > data.length)
      {
        throw new IllegalArgumentException(
            "Arguments must satisfy ((offset + length) <= data.length).");
      }
      byte[] dataToEncrypt;
      if (((offset == 0) && (length == data.length)))
      {
        dataToEncrypt = data;
      }
      else
      {
        dataToEncrypt = new byte[length];
        System.arraycopy(data, offset, dataToEncrypt, 0, length);
      }
      try
      {
        // continue the PKCS#11 encryption/decryption operation
        if (operationMode_ == Cipher.ENCRYPT_MODE)
        {
          // append encrypted data
          result = session_.encryptUpdate(dataToEncrypt);
        }
        else if (operationMode_ == Cipher.DECRYPT_MODE)
        {
          // append decrypted data
          result = session_.decryptUpdate(dataToEncrypt);
        }
        else
        {
          throw new UnsupportedOperationException(
              "Method only supported in state encrypt or decrypt.");
        }
      } catch (TokenException ex)
      {
        // After a token error the operation is released, so the next call restarts it from
        // scratch.
        finalizePkcs11Operation();

        throw new IAIKPkcs11Exception("Error updating cipher: " + ex);
      }

      // From here on, doFinal must use the multi-part final call.
      updateUsed_ = true;
      return result;
    }
    else
    {
      throw new IllegalStateException("Cipher not initialized.");
    }
  }

  /**
   * Engine method. Continue an encyrption or decryption, depending on how this
   * cipher was initialized.
   * 
   * @param inputBuffer
   *          the input buffer
   * @param inputOffset
   *          the offset in input where the input starts
   * @param inputLength
   *          the input length
   * @param outputBuffer
   *          the output buffer
   * @param outputOffset
   *          the offset in the output buffer where the result is stored
   * @return the number of bytes stored in <code>output</code>
   * @exception ShortBufferException
   *              if the given output buffer is too small to hold the result
   */
  protected int engineUpdate(byte[] inputBuffer, int inputOffset,
      int inputLength, byte[] outputBuffer, int outputOffset)
      throws ShortBufferException
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.update(inputBuffer, inputOffset, inputLength,
            outputBuffer, outputOffset);
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11Update(inputBuffer, inputOffset, inputLength, outputBuffer,
          outputOffset);
  }
  
  /**
   * Engine method. Passes additional authenticated data to the software
   * delegate; not supported for keys of this provider.
   */
  protected void engineUpdateAAD(byte[] src, int offset, int len) {
    if (currentKeyIsSoftwareKey_) {
      if (IAIKPkcs11.isEnableSoftwareDelegation()) {
        try {
          // updateAAD is looked up reflectively on the delegate's own class with the signature
          // (byte[], int, int). getDeclaredMethod finds only methods declared directly on that
          // class. The byte[] class object is resolved once and cached in a static field.
          Method m = softwareDelegate_.getClass().getDeclaredMethod("updateAAD", new Class[] { byteArrayClass != null ? byteArrayClass : (byteArrayClass = classForName("[B")), Integer.TYPE, Integer.TYPE });
          m.invoke(softwareDelegate_, new Object[] { src, offset, len });
        }
        catch (Exception ex) {
          throw new IAIKPkcs11Exception(ex.toString());
        }
      }
      else
        throw new IAIKPkcs11Exception("The current key is not a key of this provider, but software delegation is disabled.");
    }
    else {
      // For token keys, additional authenticated data cannot be streamed. It has to be supplied
      // through the parameter spec at init time.
      throw new IAIKPkcs11Exception("updateAAD() currently not supported. Use PKCS11GCMParameterSpec to specify additional authenticated data!");
    }
  }
  
  /**
   * Loads the class with the given name.
   */
  private static Class classForName(String className) {
    try {
      // A missing class is turned into an Error, because "[B" is always resolvable on a working
      // JVM.
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * PKCS#11 layer method. Continue an encyrption or decryption, depending on
   * how this cipher was initialized.
   * 
   * @param inputBuffer
   *          the input buffer
   * @param inputOffset
   *          the offset in input where the input starts
   * @param inputLength
   *          the input length
   * @param output
   *          the output buffer
   * @param outputOffset
   *          the offset in the output buffer where the result is stored
   * @return the number of bytes stored in <code>output</code>
   * @exception ShortBufferException
   *              if the given output buffer is too small to hold the result
   */
  protected int pkcs11Update(byte[] inputBuffer, int inputOffset,
      int inputLength, byte[] output, int outputOffset)
      throws ShortBufferException
  {
    if (initialized_ && (key_ != null))
    {
      if (inputBuffer == null)
      {
        throw new NullPointerException("Argument \"data\" must not be null.");
      }
      byte[] result;
      result = pkcs11Update(inputBuffer, inputOffset, inputLength);
      if ((result != null) && (output != null))
      {
        // The space check happens after the token has already processed the input. A
        // ShortBufferException therefore does not undo the update.
        if ((output.length - outputOffset) < result.length)
        {
          throw new ShortBufferException("Output is " + result.length
              + "bytes long.The given buffer has only place for "
              + (output.length - outputOffset) + "bytes.");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
      }
      updateUsed_ = true;
      return (result != null) ? result.length : 0;
    }
    else
    {
      throw new IllegalStateException("Cipher not initialized.");
    }
  }
  
  /**
   * These public-style updateAAD overloads do nothing. AAD for token keys is handled by
   * engineUpdateAAD.
   */
  protected void updateAAD(byte[] src) {      
    // do nothing
  }

  protected void updateAAD(byte[] src, int offset, int len) {      
    // do nothing
  }

  protected void updateAAD(ByteBuffer src) {      
    // do nothing
  }


  /**
   * Engine method. Used to unwrap a key that has previously been wrapped.
   * 
   * @param key
   *          the wrapped key
   * @param algorithm
   *          the algorithm of the wrapped key
   * @param type
   *          the type of the wrapped key (SECRET_KEY, PRIVATE_KEY,
   *          PUBLIC_KEY)
   * @return the unwrapped key
   * @exception NoSuchAlgorithmException
   *              if keys of type <code>type</code> for the
   *              <code>algorithm</code> cannot be created
   * @exception InvalidKeyException
   *              if the given key cannot be unwrapped.
   */
  protected java.security.Key engineUnwrap(byte[] key, String algorithm,
      int type) 
      throws NoSuchAlgorithmException, InvalidKeyException
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.unwrap(key, algorithm, type);
      else
        throw new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11Unwrap(key, algorithm, type);
  }

  /**
   * PKCS#11 layer method. Used to unwrap a key that has previously been
   * wrapped.
   * 
   * @param key
   *          the wrapped key
   * @param wrappedKeyAlgorithm
   *          the algorithm of the wrapped key
   * @param wrappedKeyType
   *          the type of the wrapped key (SECRET_KEY, PRIVATE_KEY,
   *          PUBLIC_KEY)
   * @return the unwrapped key
   * @exception NoSuchAlgorithmException
   *              if the token does not support this algorithm
   * @exception InvalidKeyException
   *              if the given key cannot be unwrapped.
   */
  protected java.security.Key pkcs11Unwrap(byte[] key, String wrappedKeyAlgorithm,
      int wrappedKeyType) 
      throws NoSuchAlgorithmException, InvalidKeyException
  {
    if (initialized_ && (key_ != null))
    {
      // The null and mode checks run before any token session is touched.
      if (key == null)
      {
        throw new NullPointerException(
            "Argument \"wrappedKey\" must not be null.");
      }
      else if (operationMode_ != Cipher.UNWRAP_MODE)
      {
        throw new UnsupportedOperationException(
            "Method only supported in state unwrap.");
      }
      if (!pkcs11OperationInitialized_)
      {
        try
        {
          // initialize a session to decrypt the key
          initializePkcs11Operation();
        } catch (InvalidKeyException ex)
        {
          finalizePkcs11Operation();

          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        } catch (InvalidAlgorithmParameterException ex)
        {
          finalizePkcs11Operation();

          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        }
      }
      iaik.pkcs.pkcs11.objects.Object template;
      // An explicitly set unwrapTemplate_ takes precedence. Otherwise a minimal template holding
      // only CLASS and KEY_TYPE is built from the requested key type.
      if (unwrapTemplate_ == null)
      {
        switch (wrappedKeyType)
        {
          case Cipher.PRIVATE_KEY:
            template = new GenericTemplate();
            LongAttribute privateKeyClass;
            privateKeyClass = new LongAttribute(Attribute.CLASS);
            privateKeyClass.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PRIVATE_KEY);
            ((GenericTemplate) template).addAttribute(privateKeyClass);
            break;
          case Cipher.PUBLIC_KEY:
            template = new GenericTemplate();
            LongAttribute publicKeyClass;
            publicKeyClass = new LongAttribute(Attribute.CLASS);
            publicKeyClass.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.PUBLIC_KEY);
            ((GenericTemplate) template).addAttribute(publicKeyClass);
            break;
          case Cipher.SECRET_KEY:
            template = new GenericTemplate();
            LongAttribute secretKeyClass;
            secretKeyClass = new LongAttribute(Attribute.CLASS);
            secretKeyClass.setLongValue(iaik.pkcs.pkcs11.objects.Object.ObjectClass.SECRET_KEY);
            ((GenericTemplate) template).addAttribute(secretKeyClass);
            break;
          default:
            // An unknown key type leaves the template null, so no KEY_TYPE attribute is added and
            // the token unwraps with a null template.
            template = null;
        }
        // The KEY_TYPE value comes from the algorithm name via IAIKPKCS11Key.getAlgorithmCode.
        if (template != null)
        {
          // set key algorithm
          Long algorithmCode =
              IAIKPKCS11Key.getAlgorithmCode(wrappedKeyAlgorithm);
          LongAttribute keyType = new LongAttribute(Attribute.KEY_TYPE);
          keyType.setLongValue(algorithmCode);
          ((GenericTemplate) template).addAttribute(keyType);
        }
      }
      else
      {
        template = unwrapTemplate_;
      }
      Key unwrappedKeyObject;
      try
      {
        // unwrap the key
        if ((template != null) && 
            (wrappedKeyAlgorithm.equalsIgnoreCase("TlsRsaPremasterSecret"))) {
          // anticipate a special unwrapping operation, TlsRsaPreMasterSecret for TLS
          session_.decryptInit(mechanism_, key_.getKeyObject());
          // extract EncryptedPreMasterSecret and decrypt
          byte[] decryptedPreMasterSecret = session_.decrypt(key);
          pkcs11OperationInitialized_ = false;
          finalizePkcs11Operation();
          
          // convert decrypted random to SecretKey
          return new SecretKeySpec(decryptedPreMasterSecret, wrappedKeyAlgorithm);
        }
        
        unwrappedKeyObject = session_.unwrapKey(mechanism_, key_.getKeyObject(), key, template);
      } catch (PKCS11Exception pex)
      {
        finalizePkcs11Operation();

        // These two token error codes are reported as the specific JCA exceptions. Every other
        // PKCS#11 error becomes an IAIKPkcs11Exception.
        if (pex.getErrorCode() == 112L /* some error codes for providing better exception feedback */ )
        {
          throw new NoSuchAlgorithmException(
              "Token does not support this algorithm: " + pex);
        }
        else if (pex.getErrorCode() == 272L)
        {
          throw new InvalidKeyException(
              "Token does not support the algorithm of the wrapped key: " + pex);
        }
        else
        {
          throw new IAIKPkcs11Exception("Error unwrapping key: " + pex);
        }
      } catch (TokenException tex)
      {
        finalizePkcs11Operation();

        throw new IAIKPkcs11Exception("Error unwrapping key: " + tex);
      }
      IAIKPKCS11Key unwrappedKey;
      // The token object is wrapped according to its class. Any other class releases the session
      // and is rejected.
      if (unwrappedKeyObject instanceof PrivateKey)
      {
        unwrappedKey = IAIKPKCS11Key.create(tokenManager_, unwrappedKeyObject);
      }
      else if (unwrappedKeyObject instanceof PublicKey)
      {
        unwrappedKey =
            IAIKPKCS11PublicKey.create(tokenManager_, (PublicKey) unwrappedKeyObject);
      }
      else if (unwrappedKeyObject instanceof iaik.pkcs.pkcs11.objects.SecretKey)
      {
        unwrappedKey =
            IAIKPKCS11SecretKey.create(tokenManager_,
                (iaik.pkcs.pkcs11.objects.SecretKey) unwrappedKeyObject);
      }
      else
      {
        finalizePkcs11Operation();

        throw new InvalidKeyException(
            "This type of PKCS#11 key cannot be handled: " + unwrappedKeyObject);
      }
      // A non-token (session) object exists only as long as its session, so that session is handed
      // to the unwrapped key. Clearing the flag makes the finalizePkcs11Operation() call below
      // take the disposeSession branch instead of closeSession.
      if (!unwrappedKeyObject.getToken().getBooleanValue())
      {
        // the key is not a token key, so we can associate the used session to
        // the unwrapped key
        unwrappedKey.setSession(session_);
        pkcs11OperationInitialized_ = false;
      }
      finalizePkcs11Operation();
      // Key stores are notified because unwrapping may have created a new object on the token.
      tokenManager_.notifyKeyStores();
      return unwrappedKey;
    }
    else
    {
      throw new IllegalStateException("Cipher not initialized.");
    }
  }

  /**
   * Engine method. Wraps a key.
   * 
   * @param key
   *          the key to be wrapped
   * @return the wrapped key
   * @exception InvalidKeyException
   *              if it is impossible or unsafe to wrap the key with this cipher
   *              (e.g., a hardware protected key is being passed to a software
   *              only cipher).
   * @exception IllegalBlockSizeException
   *              if this cipher is a block cipher, no padding has been requested
   *              (only in encryption mode), and the total input length of the
   *              key data is not a multiple of block size.
   */
  protected byte[] engineWrap(java.security.Key key) throws InvalidKeyException,
      IllegalBlockSizeException
  {
    if (currentKeyIsSoftwareKey_)
    {
      if (IAIKPkcs11.isEnableSoftwareDelegation())
        return softwareDelegate_.wrap(key);
      else
        throw new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
    }
    else
      return pkcs11Wrap(key);
  }

  /**
   * PKCS#11 layer method. Wraps a key.
   * 
   * @param key
   *          the key to be wrapped
   * @return the wrapped key
   * @exception InvalidKeyException
   *              if it is impossible or unsafe to wrap the key with this cipher
   *              (e.g., a hardware protected key is being passed to a software
   *              only cipher).
   * @exception IllegalBlockSizeException
   *              if this cipher is a block cipher, no padding has been requested
   *              (only in encryption mode), and the total input length of the
   *              key data is not a multiple of block size.
   */
  protected byte[] pkcs11Wrap(java.security.Key key) throws InvalidKeyException,
      IllegalBlockSizeException
  {
    if (initialized_ && (key_ != null))
    {
      if (key == null)
      {
        throw new NullPointerException("Argument \"key\" must not be null.");
      }
      if (!(key instanceof IAIKPKCS11Key))
      {
        throw new InvalidKeyException(
            "Argument key must be of instance iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key.");
      }
      if (!pkcs11OperationInitialized_)
      {
        try
        {
          initializePkcs11Operation();
        } catch (InvalidKeyException ex)
        {
          finalizePkcs11Operation();

          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        } catch (InvalidAlgorithmParameterException ex)
        {
          finalizePkcs11Operation();

          throw new IAIKPkcs11Exception(
              "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                  + ex.toString());
        }
      }
      Key k = ((IAIKPKCS11Key) key).getKeyObject();
      byte[] result;
      try
      {
        // The mode check sits inside the try so that the finally block still finalizes the
        // operation when the cipher is in the wrong mode.
        if (operationMode_ != Cipher.WRAP_MODE)
        {
          throw new UnsupportedOperationException(
              "Method only supported in state wrap.");
        }
        // The key to be wrapped must be a token object, as enforced above. Only its handle is
        // passed to the token.
        result = session_.wrapKey(mechanism_, key_.getKeyObject(), k);
      } catch (TokenException tex)
      {
        throw new IAIKPkcs11Exception("Error wrapping key: " + tex);
      } finally
      {
        // finalize the unneeded operations
        finalizePkcs11Operation();
      }
      return result;
    }
    else
    {
      throw new IllegalStateException("Cipher not initialized.");
    }
  }

  /**
   * Returns the default mechanism.
   * 
   * @return the default mechanism.
   */
  protected abstract Mechanism getDefaultMechanism();

  /**
   * Returns the mechanism to be used.
   * 
   * @return the desired mechanism.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Finalizes this object.
   * 
   * @exception Throwable
   *              if an error occurs during finalization.
   */
  protected void finalize() throws Throwable
  {
    // Only an instance that still holds a session gives it back during garbage collection.
    if (session_ != null)
    {
      finalizePkcs11Operation();
    }
    super.finalize();
  }

  /**
   * Returns the default delegate provider to be used by this provider.
   * 
   * @return the default delegate provider.
   */
  final DelegateProvider getDelegateProvider()
  {
    // The provider bound to the current token manager is preferred. Before any token key has been
    // used, the global delegate provider is used instead.
    if (tokenManager_ != null)
      return tokenManager_.getProvider().getDelegateProvider();
    else
      return IAIKPkcs11.getGlobalDelegateProvider();
  }

}
