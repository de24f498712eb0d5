package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.RC5CbcParameters;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Implementation of the JCE CipherSpi engine interface for RC5 encryption. Supported modes: CBC, ECB. Supported padding schemes: NoPadding and
 * PKCS5Padding (CBC only).
 * 
 * @see javax.crypto.CipherSpi
 */
public class Rc5Cipher extends BlockCipher {

  /**
   * Name of the cipher.
   */
  protected static final String CIPHER_NAME = "RC5";

  /**
   * Default mechanism to use (CKM_RC5_ECB).
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(817L);

  /**
   * Hashtable holding all the valid cipher/padding combinations and the corresponding PKCS#11 mechanisms. PKCS5 padding is only supported with CBC.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * The RC5 parameter spec to be used.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  /**
   * Flag indicating that the rc5ParameterSpec_ has been changed and therefore the mechanism object has to be updated.
   */
  protected boolean rc5ParameterSpecChanged_;

  /**
   * Returns the mechanisms which are used for this particular cipher, in the order in which they will be used.
   */
  protected Mechanism[] getUsedMechanisms() {
    // Built once per instance and then reused; CBC with PKCS5 padding comes first, then ECB, then
    // plain CBC.
    if (usedMechanisms_ == null) {
      // CKM_RC5_CBC_PAD, CKM_RC5_ECB, CKM_RC5_CBC
      usedMechanisms_ = new Mechanism[] { Mechanism.get(821L), Mechanism.get(817L), Mechanism.get(818L) };
    }

    return usedMechanisms_;
  }

  /**
   * Checks whether the given key object is valid.
   * 
   * @throws InvalidKeyException
   *           when the given key object is not valid.
   */
  protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof RC5SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type RC5SecretKey");
    }
  }

  /**
   * This method returns the algorithm name.
   * 
   * @return a string representing the name of the algorithm
   */
  protected String getAlgorithmName() {
    return Rc5Cipher.CIPHER_NAME;
  }

  /**
   * This method returns all the valid combinations of cipher mode and padding and the corresponding PKCS#11 mechanism.
   * 
   * @return the hashtable holding the valid combinations of cipher mode and padding
   */
  protected Hashtable getModePaddingMechanisms() {
    // Built lazily into a shared static table; the check and the store are not synchronized, but
    // concurrent callers would only build equal tables.
    if (Rc5Cipher.cipherModePaddingMechansims_ == null) {
      Hashtable prototypesHashtable = new Hashtable(3);
      prototypesHashtable.put("ecb/nopadding", Mechanism.get(817L));
      prototypesHashtable.put("cbc/nopadding", Mechanism.get(818L));
      prototypesHashtable.put("cbc/pkcs5padding", Mechanism.get(821L));
      Rc5Cipher.cipherModePaddingMechansims_ = prototypesHashtable;
    }
    return Rc5Cipher.cipherModePaddingMechansims_;
  }

  /**
   * This method returns the default PKCS#11 mechanism to use.
   * 
   * @return the default PKCS#11 mechanism to use
   */
  protected Mechanism getDefaultMechanism() {
    return Rc5Cipher.DEFAULT_MECHANISM;
  }

  /**
   * This method returns the PKCS#11 mechanism to use for the currently selected cipher mode and padding. If the selected cipher mode and padding
   * is not valid this method returns null.
   * 
   * @return the PKCS#11 mechanism to use for the currently selected cipher mode and padding
   */
  protected Mechanism getMechanism() {
    // The mechanism is rebuilt only when mode, padding or the RC5 parameters changed since the
    // last call; otherwise the cached mechanism_ is returned.
    if (modeChanged_ || paddingChanged_ || rc5ParameterSpecChanged_) {
      Mechanism mechanism = null;
      try {
        // An unsupported mode/padding pair leaves mechanism null, so this method returns null
        // instead of throwing and the caller reports the failure.
        mechanism = getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException ex) {
        // ignore.
      }
      // The parameters are set on the mechanism object returned by the lookup, which may be the
      // shared table entry, so they are applied on every rebuild.
      if ((mechanism != null) && mode_.equalsIgnoreCase("ecb") && (rc5ParameterSpec_ != null)) {
        int wordSizeInBits = rc5ParameterSpec_.getWordSize();
        int numberOfRounds = rc5ParameterSpec_.getRounds();
        mechanism.setParameters(new RC5Parameters(wordSizeInBits, numberOfRounds));
      } else if ((mechanism != null) && mode_.equalsIgnoreCase("cbc") && (rc5ParameterSpec_ != null)) {
        int wordSizeInBits = rc5ParameterSpec_.getWordSize();
        int numberOfRounds = rc5ParameterSpec_.getRounds();
        byte[] iv = rc5ParameterSpec_.getIV();
        mechanism.setParameters(new RC5CbcParameters(wordSizeInBits, numberOfRounds, iv));
      }
      // The change flags are cleared even when the result is null, so a failed lookup is not
      // retried until mode, padding or the spec changes again.
      mechanism_ = mechanism;
      modeChanged_ = false;
      paddingChanged_ = false;
      rc5ParameterSpecChanged_ = false;
    }
    return mechanism_;
  }

  /**
   * Returns the maximal size the output data will have when the cipher is initialized for encryption and <code>update</code> is given
   * <code>inputLength</code> bytes of input.
   * 
   * @return the maximal size of the output when the cipher is initialized for encryption in mode <code>update</code> and is given
   *         <code>inputLength</code> bytes of input
   */
  protected int pkcs11GetOutputSize(int inputLength) {
    if (inputLength < 0) {
      return -1;
    }
    // Room for at most two extra blocks minus one byte; with an 8-byte block and 20 input bytes
    // this gives 20 + 16 - 1 = 35.
    return inputLength + engineGetBlockSize() * 2 - 1;
  }

  /**
   * This method calculates the key size in bits of the given key.
   * 
   * @param key
   *          the key to get its size in bits
   * @return the key size in bits of the given key
   * @exception InvalidKeyException
   *              when the key is not an IAIKPKCS11SecretKey holding an RC5 secret key
   */
  protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }

    SecretKey secretPkcs11Key = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();
    if (!(secretPkcs11Key instanceof RC5SecretKey)) {
      throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a RC5 secret key but contains: "
          + secretPkcs11Key.toString());
    }
    RC5SecretKey rc5SecretKey = (RC5SecretKey) secretPkcs11Key;
    // The key's value length is in bytes; shifting by 3 multiplies by 8, so a 16-byte key gives
    // 128 bits.
    return rc5SecretKey.getValueLen().getLongValue().intValue() << 3;
  }

  /**
   * Returns the block size of the cipher, derived from the word size of the RC5 parameter spec.
   * 
   * @return the block size, or -1 if no RC5 parameter spec has been set
   */
  protected int pkcs11GetBlockSize() {
    if (rc5ParameterSpec_ == null) {
      return -1;
    }
    // An RC5 block is two words; the spec gives the word size in bits, so a word size of 32 gives
    // 8 bytes here.
    return (rc5ParameterSpec_.getWordSize() * 2) / 8;
  }

  /**
   * Initializes this cipher for the given operation mode with the given key and parameters.
   * 
   * @throws InvalidAlgorithmParameterException
   *           when the mode is ECB or CBC and parameterSpecs is not an instance of javax.crypto.spec.RC5ParameterSpec, or when the mode is CBC
   *           and the given RC5ParameterSpec holds no initialization vector
   * @throws InvalidKeyException
   *           when the provided key is not an iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey holding an RC5 key, or when wrap or unwrap
   *           mode is requested with a padding other than NoPadding
   */
  protected void pkcs11Init(int operationMode, java.security.Key key, AlgorithmParameterSpec parameterSpecs, SecureRandom randomSource)
      throws InvalidAlgorithmParameterException, InvalidKeyException {

    // Only the four JCE operation modes are accepted; anything else is rejected before any state
    // is changed.
    if ((operationMode != Cipher.ENCRYPT_MODE) && (operationMode != Cipher.DECRYPT_MODE) && (operationMode != Cipher.UNWRAP_MODE) && (operationMode != Cipher.WRAP_MODE)) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + operationMode);
    }
    operationMode_ = operationMode;
    if (!(key instanceof IAIKPKCS11SecretKey)) {
      throw new InvalidKeyException("key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    key_ = (IAIKPKCS11SecretKey) key;

    // Wrapping and unwrapping work on whole keys and are only allowed when no padding is applied
    // by the provider.
    if (((operationMode == Cipher.UNWRAP_MODE) || (operationMode == Cipher.WRAP_MODE)) && !(externalPadding_ instanceof NoPadding)) {
      throw new InvalidKeyException("Wrap or unwrap mode not supported for padding " + padding_);
    }

    keyObject_ = key_.getKeyObject();
    checkKeyObject(keyObject_);

    // Both ECB and CBC need an RC5ParameterSpec, because word size and number of rounds are part
    // of the PKCS#11 mechanism parameters.
    if (mode_.equalsIgnoreCase("ecb")) {
      if ((parameterSpecs == null) || !(parameterSpecs instanceof RC5ParameterSpec)) {
        throw new InvalidAlgorithmParameterException("RC5ParameterSpec required, but parameterSpecs is: " + parameterSpecs);
      }
      rc5ParameterSpec_ = (RC5ParameterSpec) parameterSpecs;
      rc5ParameterSpecChanged_ = true;
    } else if (mode_.equalsIgnoreCase("cbc")) {
      if ((parameterSpecs == null) || !(parameterSpecs instanceof RC5ParameterSpec)) {
        throw new InvalidAlgorithmParameterException("RC5ParameterSpec required, but parameterSpecs is: " + parameterSpecs);
      }
      rc5ParameterSpec_ = (RC5ParameterSpec) parameterSpecs;
      // The flag is set before the IV check, so a spec without IV is stored and flagged even
      // though the call then fails.
      rc5ParameterSpecChanged_ = true;
      if (rc5ParameterSpec_.getIV() == null) {
        throw new InvalidAlgorithmParameterException(
                "Initialization vector required in RC5ParameterSpec in CBC mode, in the given RC5ParameterSpec it is null.");
      }
    }

    // Resolving the mechanism here applies the new spec; a null result means the mode/padding pair
    // has no entry in the table.
    mechanism_ = getMechanism();
    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception("The currently selected combination of mode and padding is not supported: " + mode_ + "/"
          + padding_);
    }
    // Runs only after key, parameters and mechanism have all been checked and stored.
    initialize();
  }

}
