package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.hashes.PKCS11Hash;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This is the PKCS#11 cipher implementation for the RSA cipher. It performs RSA encryption,
 * decryption, signing and verify-recover operations on the PKCS#11 token.
 *
 */
public class RsaCipher extends PKCS11Cipher {

  /** Our default cipher name. */
  protected static final String CIPHER_NAME = "RSA";

  /** The default cipher mode. */
  protected static final String DEFAULT_MODE = "ECB";

  /** The default cipher padding. */
  protected static final String DEFAULT_PADDING = "PKCS1Padding";

  /** The default mechanism of this cipher. */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism
      .get(PKCS11Constants.CKM_RSA_PKCS);

  /**
   * The PKCS#11 cipher operation. RSA supports encrypt/decrypt as well as sign/verify, therefore we
   * need to find out which operation we have to do on the token.
   */
  protected static final int PKCS11_OPERATION_SIGN_VERIFY = 1;
  protected static final int PKCS11_OPERATION_ENCRYPT_DECRYPT = 2;

  /**
   * Helper tables for mapping mode and padding to PKCS#11 cipher mechanism.
   */
  private static final String modeNames[] = new String[] {"none", "ecb"};

  /**
   * The order matters: getModePaddingMechanisms and isPaddingSupported loop over indices 0 to 7
   * and use the same index into mechanismCodes. Adding a padding means adding a code at the same
   * position and raising both loop bounds.
   */
  private static final String paddingNames[] =
      new String[] {"nopadding", "pkcs1padding", "oaeppadding", "oaep", "oaepwith",
          "iso9796padding", "iso9796", "rawx509"};

  /**
   * Parallel to paddingNames: entry i is the mechanism for padding i, so both arrays must keep the
   * same order and length. Index 4 ("oaepwith") maps to OAEP for every digest-specific name built
   * from it. Duplicates are intended here; getUsedMechanisms removes them.
   */
  private static final Long mechanismCodes[] = new Long[] {new Long(PKCS11Constants.CKM_RSA_X_509),
      new Long(PKCS11Constants.CKM_RSA_PKCS), new Long(PKCS11Constants.CKM_RSA_PKCS_OAEP),
      new Long(PKCS11Constants.CKM_RSA_PKCS_OAEP), new Long(PKCS11Constants.CKM_RSA_PKCS_OAEP),
      new Long(PKCS11Constants.CKM_RSA_9796), new Long(PKCS11Constants.CKM_RSA_9796),
      new Long(PKCS11Constants.CKM_RSA_X_509)};

  /**
   * Fallback digest table with fixed, mixed-case names. It is returned whenever the properties
   * resource cannot be read.
   */
  private static HashMap digestMechanisms;
  static {
    // initialize the digestMechanisms hashmap. These will be the default values,
    // which are always available.
    digestMechanisms = new HashMap();
    digestMechanisms.put("SHA-1", Mechanism.get(PKCS11Constants.CKM_SHA_1));
    digestMechanisms.put("SHA", Mechanism.get(PKCS11Constants.CKM_SHA_1));
    digestMechanisms.put("SHA1", Mechanism.get(PKCS11Constants.CKM_SHA_1));
    digestMechanisms.put("SHA-256", Mechanism.get(PKCS11Constants.CKM_SHA256));
    digestMechanisms.put("SHA256", Mechanism.get(PKCS11Constants.CKM_SHA256));
    digestMechanisms.put("SHA-384", Mechanism.get(PKCS11Constants.CKM_SHA384));
    digestMechanisms.put("SHA384", Mechanism.get(PKCS11Constants.CKM_SHA384));
    digestMechanisms.put("SHA-512", Mechanism.get(PKCS11Constants.CKM_SHA512));
    digestMechanisms.put("SHA512", Mechanism.get(PKCS11Constants.CKM_SHA512));
    digestMechanisms.put("MD2", Mechanism.get(PKCS11Constants.CKM_MD2));
    digestMechanisms.put("MD5", Mechanism.get(PKCS11Constants.CKM_MD5));
    digestMechanisms.put("RipeMd128", Mechanism.get(PKCS11Constants.CKM_RIPEMD128));
    digestMechanisms.put("RipeMd-128", Mechanism.get(PKCS11Constants.CKM_RIPEMD128));
    digestMechanisms.put("RipeMd160", Mechanism.get(PKCS11Constants.CKM_RIPEMD160));
    digestMechanisms.put("RipeMd-160", Mechanism.get(PKCS11Constants.CKM_RIPEMD160));
    digestMechanisms.put("FastHash", Mechanism.get(PKCS11Constants.CKM_FASTHASH));
  }

  /**
   * Supported modes.
   */
  protected static Vector supportedModes_;

  /**
   * Supported padding schemes.
   */
  protected static Vector supportedPaddings_;

  protected static Hashtable cipherModePaddingMechansims_;
  /**
   * Mapping of mode and padding to the PKCS#11 mechanism code.
   */
  protected Hashtable modePaddingMechanisms_;

  /**
   * In which mode of operation do we operate?
   */
  protected int pkcs11Operation_;

  /**
   * We keep a local byte buffer and accumulate the data sent to the cipher. All PKCS#11
   * operations are done on this buffer's contents at once.
   */
  protected ByteArrayOutputStream buffer_;

  private HashMap digestCache;

  /** The provider class whose class loader is used to find the algorithm properties. */
  private static Class providerClass;

  /**
   * Create a new block-buffered ECB mode RSA cipher. Block-buffered means, that we always keep an
   * internal buffer of the input so that the underlying PKCS#11 operation has to be called only
   * once.
   */
  public RsaCipher() {
    // The defaults give ECB/PKCS1Padding, which maps to CKM_RSA_PKCS.
    mode_ = getDefaultMode();
    padding_ = getDefaultPadding();
    // All input accumulates here until doFinal, because RSA is performed in a single token call
    // per operation.
    buffer_ = new ByteArrayOutputStream(128);
    digestCache = null;
  }

  /**
   * Get the mechanisms used by this cipher.
   *
   * @return The distinct mechanisms of all supported mode/padding combinations.
   */
  protected Mechanism[] getUsedMechanisms() {
    // Eight padding codes collapse to four distinct mechanisms: X_509, PKCS, OAEP and 9796. The
    // array order follows the first occurrence of each code in mechanismCodes.
    if (usedMechanisms_ == null) {
      HashSet set;
      // we have to eliminate double entries in the mechanismCodes array
      set = new LinkedHashSet();
      set.addAll(Arrays.asList(mechanismCodes));
      usedMechanisms_ = new Mechanism[set.size()];
      int i = 0;
      Iterator it = set.iterator();
      while (it.hasNext()) {
        Long next = (Long) it.next();
        usedMechanisms_[i++] = Mechanism.get(next.longValue());
      }
    }
    return usedMechanisms_;
  }

  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      MechanismInfo encryptInfo, decryptInfo, signInfo, verifyRecoverInfo, wrapInfo, unwrapInfo;

      encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true);
      decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true);
      signInfo = new MechanismInfo();
      signInfo.setSign(true);
      verifyRecoverInfo = new MechanismInfo();
      verifyRecoverInfo.setVerifyRecover(true);
      wrapInfo = new MechanismInfo();
      wrapInfo.setWrap(true);
      unwrapInfo = new MechanismInfo();
      unwrapInfo.setUnwrap(true);
      // The same MechanismInfo objects are shared between rows. The third row lists no
      // sign/verify-recover, and the fourth row lists no encrypt/decrypt/wrap.
      usedMechanismInfos_ =
          new MechanismInfo[][] {{encryptInfo, decryptInfo, signInfo, verifyRecoverInfo, wrapInfo,
              unwrapInfo}, {encryptInfo, decryptInfo, signInfo, verifyRecoverInfo, wrapInfo,
              unwrapInfo}, {encryptInfo, decryptInfo, wrapInfo, unwrapInfo},
              {signInfo, verifyRecoverInfo}};
    }

    return usedMechanismInfos_;
  }

  /**
   * Token keys are measured through their PKCS#11 attributes, and JCA RSA keys by their modulus
   * bit length. Any other key, including null, raises UnsupportedOperationException rather than
   * InvalidKeyException.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    int result;
    if (key instanceof IAIKPKCS11Key) {
      result = pkcs11GetKeySize(key);
    } else if (key instanceof RSAPrivateKey) {
      result = ((RSAPrivateKey) key).getModulus().bitLength();
    } else if (key instanceof RSAPublicKey) {
      result = ((RSAPublicKey) key).getModulus().bitLength();
    } else {
      // software key, that we do not understand
      throw new UnsupportedOperationException(
          "Cannot determine size of software key. Key is not a RSA key. Key is of class: " +
              ((key != null) ? key.getClass().toString() : "null"));
    }
    return result;
  }

  protected void checkKeyObject(iaik.pkcs.pkcs11.objects.Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    // Either RSA key class is accepted. Whether the key can sign, encrypt or verify-recover is
    // decided only in initializePkcs11Operation.
    if ((!(keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey))
        && (!(keyObject instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey))) {
      throw new InvalidKeyException(
          "PKCS#11 key object inside IAIKPKCS11Key must be of type RSA");
    }
  }

  /**
   * Initialize the cipher for a cipher operation. This initialization is part of the first update
   * operation of this object.
   *
   * @param operationMode
   *          The operation mode of this cipher. This is either Cipher.ENCRYPT_MODE,
   *          Cipher.DECRYPT_MODE, Cipher.WRAP_MODE or Cipher.UNWRAP_MODE.
   * @param key
   *          The key used by the encryption process.
   * @param parameterSpecs
   *          The parameter spec used by the encryption process.
   * @param randomSource
   *          A secure random source.
   * @exception InvalidKeyException
   *              of the given key is invalid.
   */
  protected void pkcs11Init(int operationMode, Key key, AlgorithmParameterSpec parameterSpecs,
      SecureRandom randomSource) throws InvalidAlgorithmParameterException, InvalidKeyException {
    // Only token keys are handled from here on. The cast below fails for a key that is not an
    // IAIKPKCS11Key.
    currentKeyIsSoftwareKey_ = false;

    // check and set the operation mode
    if (operationMode != Cipher.ENCRYPT_MODE && operationMode != Cipher.DECRYPT_MODE
        && operationMode != Cipher.UNWRAP_MODE && operationMode != Cipher.WRAP_MODE) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + operationMode);
    }
    operationMode_ = operationMode;

    // Init parameter specs, unwrap key template and mechanism parameters if needed
    if ((parameterSpecs != null) && (!(parameterSpecs instanceof PKCS11UnwrapKeySpec)) &&
        (!(parameterSpecs instanceof PKCS11OAEPParameterSpec))) {
      throw new InvalidAlgorithmParameterException(
          "AlgorithmParameterSpec not supported: " + parameterSpecs);
    }

    if (parameterSpecs instanceof PKCS11UnwrapKeySpec) {
      parameterSpecs_ = (PKCS11Spec) parameterSpecs;
      unwrapTemplate_ = ((PKCS11UnwrapKeySpec) parameterSpecs).getKeyTemplate();
    } else if (parameterSpecs instanceof PKCS11OAEPParameterSpec) {
      // Any padding containing "oaep" accepts the spec: "OAEPPadding", "OAEP" and the
      // "OAEPwith...andMGF1Padding" forms.
      if (padding_.toLowerCase().indexOf("oaep") == -1) {
        throw new InvalidAlgorithmParameterException(
            "OAEP parameters not allowed for non-oaep padding.");
      }
      // Kept in parameterSpecs_ because getMechanismForModeAndPadding reads the OAEP hash, MGF and
      // source from this field.
      parameterSpecs_ = (PKCS11Spec) parameterSpecs;
      // force setting the correct mechanism
      paddingChanged_ = true;
    }

    // get the handle to the key, which must be an IAIKPKCS11Key
    key_ = (IAIKPKCS11Key) key;
    keyObject_ = key_.getKeyObject();

    // See if we have a RSAPrivateKey object or a RSAPublicKey object
    // as key object inside the IAIKPKCS11Key
    checkKeyObject(keyObject_);

    // We have done maybe mode and padding already in engineSetMode...
    mechanism_ = getMechanism();
    // We have the correct mechanism, but we may have different OAEP params:
    if (parameterSpecs != null && parameterSpecs instanceof PKCS11OAEPParameterSpec) {
      // Runs after getMechanism rebuilt the OAEP parameters from this spec. The hash can only
      // differ when the padding name itself names another hash, such as
      // OAEPwithSHA-256andMGF1Padding with a SHA-1 spec.
      RSAPkcsOaepParameters oaepParams = (RSAPkcsOaepParameters) mechanism_.getParameters();
      PKCS11OAEPParameterSpec paraSpecs = (PKCS11OAEPParameterSpec) parameterSpecs;
      if (oaepParams.getHashAlgorithm().getMechanismCode() !=
          paraSpecs.getHashAlgorithm().getMechanismCode()) {
        throw new InvalidAlgorithmParameterException(
            "OAEP parameters differ from given oaep padding.");
      }
    }

    if (mechanism_ == null) {
      throw new IAIKPkcs11Exception(
          "The currently selected combination of mode and padding is not supported: " + mode_ + "/" +
              padding_);
    }

    // Initialize the current session
    initialize();
  }

  /**
   * Initialize the cipher operation on the current token.
   *
   * @exception InvalidKeyException
   *              If the given key is not valid for this cipher operation.
   */
  protected void initializePkcs11Operation() throws InvalidAlgorithmParameterException,
      InvalidKeyException {
    // Open a session for this operation
    initializeSession();

    try {
      iaik.pkcs.pkcs11.objects.Key keyObject = key_.getKeyObject();
      // The Cipher mode alone does not fix the token operation. ENCRYPT_MODE with a private key
      // becomes a raw RSA sign, and DECRYPT_MODE with a public key becomes verify-recover.
      // WRAP_MODE and UNWRAP_MODE start no token operation here, and pkcs11DoFinal rejects them.
      if (operationMode_ == Cipher.ENCRYPT_MODE) {
        if (keyObject instanceof PrivateKey) {
          // do RSA sign
          session_.signInit(mechanism_, keyObject);
          pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
        } else {
          // do RSA encrypt
          session_.encryptInit(mechanism_, keyObject);
          pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
        }
      } else if (operationMode_ == Cipher.DECRYPT_MODE) {
        if (keyObject instanceof PublicKey) {
          // do RSA verify recover
          session_.verifyRecoverInit(mechanism_, keyObject);
          pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
        } else {
          // do RSA decrypt
          session_.decryptInit(mechanism_, key_.getKeyObject());
          pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
        }
      }
    } catch (TokenException te) {
      throw new InvalidKeyException("Error initializing the PKCS#11 RSA cipher: " +
          te.toString());
    }

    // we have not called any updates yet.
    updateUsed_ = false;
    // Set so that later update calls reuse this token operation instead of initializing a second
    // one.
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Update the currently running cipher operation by sending more data to the cipher.
   *
   * @param data
   *          The input data.
   * @param offset
   *          The offset into input where the data to be processed starts.
   * @param length
   *          The number of bytes to be processed.
   * @return Always <code>null</code>, the data is only buffered.
   */
  protected byte[] pkcs11Update(byte[] data, int offset, int length) {
    if ((!initialized_) || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    if ((offset + length) > data.length) {
      throw new NullPointerException(
          "Arguments must satisfy ((offset + length) <= data.length).");
    }

    // See if a PKCS#11 initialization operation needs to be done before
    // doing the first update() operation after a doFinal().
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ike) {
        // Releases the session opened by initializeSession before the failure is reported, so a
        // failed re-initialization does not hold it.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
                ike.toString());
      } catch (InvalidAlgorithmParameterException iape) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
                iape.toString());
      }
    }

    // write the given data to our buffer; the PKCS#11 operation
    // is done on the whole buffer in doFinal.
    buffer_.write(data, offset, length);

    // no output before doFinal
    return null;
  }

  /**
   * This function finalizes the current cipher operation on the buffered data.
   *
   * @param input
   *          The input data.
   * @param inputOffset
   *          The offset into input where the data to be processed starts.
   * @param inputLength
   *          The number of bytes to be processed.
   * @return The encrypted or decrypted data.
   * @exception BadPaddingException
   *              If the internal buffer size is inconsistent with the selected padding/block size
   *              in decryption mode.
   * @exception IllegalBlockSizeException
   *              If the internal buffer size is inconsistent and no padding is used.
   */
  protected byte[] pkcs11DoFinal(byte[] input, int inputOffset, int inputLength)
      throws BadPaddingException, IllegalBlockSizeException {
    if ((!initialized_) || (key_ == null)) {
      throw new IllegalStateException("Cipher not initialized.");
    }

    if ((input != null) && (inputOffset + inputLength > input.length)) {
      throw new NullPointerException(
          "Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
    }

    // See if a PKCS#11 initialization operation needs to be done before
    // doing the first update() operation after a doFinal().
    if (!pkcs11OperationInitialized_) {
      try {
        initializePkcs11Operation();
      } catch (InvalidKeyException ike) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
                ike.toString());
      } catch (InvalidAlgorithmParameterException iape) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception(
            "Could not reinitialize PKCS#11 cipher for next cipher operation: " +
                iape.toString());
      }

    }

    // If we have any data left in input, then update the internal buffer.
    if (input != null) {
      buffer_.write(input, inputOffset, inputLength);
    }

    // The buffer is emptied before the token call, so data from a failed operation is never
    // prefixed to the next one.
    byte[] bufferedInput = buffer_.toByteArray();
    buffer_.reset();

    byte[] result;

    try {
      if (operationMode_ == Cipher.ENCRYPT_MODE) {
        if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
          // do RSA sign
          result = session_.sign(bufferedInput);
        } else {
          // do RSA encrypt
          result = session_.encrypt(bufferedInput);
        }
      } else if (operationMode_ == Cipher.DECRYPT_MODE) {
        if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY) {
          // do RSA verify recover
          result = session_.verifyRecover(bufferedInput);
        } else {
          // do RSA decrypt
          result = session_.decrypt(bufferedInput);
        }
      } else {
        throw new UnsupportedOperationException(
            "Method only supported in state encrypt or decrypt.");
      }
      // Cleared so the next update or doFinal starts a fresh token operation. PKCS#11 sign,
      // encrypt, decrypt and verify-recover end the operation once they return.
      pkcs11OperationInitialized_ = false;
    } catch (TokenException te) {
      throw new IAIKPkcs11Exception("Error finishing cipher operation: " + te);
    } finally {
      // Runs on success and on TokenException alike, so the session is finalized after every
      // doFinal.
      finalizePkcs11Operation();
    }

    return result;
  }

  /**
   * Get the algorithm name.
   *
   * @return The real (internal) algorithm name (ciphers: padding is not included for block chiphers
   *         and the mode is neither included).
   */
  protected String getAlgorithmName() {
    return CIPHER_NAME;
  }

  /**
   * Get the output size (this is the modulus size in bytes).
   *
   * @param inputLen
   *          Size of the plaintext.
   * @return The output size.
   */
  protected int pkcs11GetOutputSize(int inputLen) {
    int result;

    if (initialized_) {
      try {
        // Rounds the modulus bit length up to whole bytes: 2048 bits give (2048 + 7) >> 3 = 256,
        // and 1025 bits give 129.
        result = (pkcs11GetKeySize(key_) + 7) >> 3;
      } catch (InvalidKeyException ike) {
        throw new IAIKPkcs11Exception(ike.toString());
      }
    } else {
      throw new IAIKPkcs11Exception("Cipher object not initialized.");
    }

    return result;
  }

  /**
   * Get the key size of a given key object. This is the modulus bit size.
   *
   * @param key
   *          The key we want to determine the key size from.
   * @return The key size of key.
   * @exception InvalidKeyException
   *              If the key is of an unknown type.
   */
  protected int pkcs11GetKeySize(Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int result;
    if (key instanceof IAIKPKCS11PrivateKey) {
      iaik.pkcs.pkcs11.objects.RSAPrivateKey pkcs11PrivateKey =
          (iaik.pkcs.pkcs11.objects.RSAPrivateKey) ((IAIKPKCS11PrivateKey) key).getKeyObject();
      // For token private keys the size comes from the length of the modulus attribute's byte
      // array, so the result is always a multiple of 8. For example, a 256-byte value gives 2048.
      result = pkcs11PrivateKey.getModulus().getByteArrayValue().length << 3;
    } else if (key instanceof IAIKPKCS11PublicKey) {
      iaik.pkcs.pkcs11.objects.RSAPublicKey pkcs11PublicKey =
          (iaik.pkcs.pkcs11.objects.RSAPublicKey) ((IAIKPKCS11PublicKey) key).getKeyObject();
      // For token public keys the size is read from the modulus-bits attribute instead of the
      // modulus value.
      result = pkcs11PublicKey.getModulusBits().getLongValue().intValue();
    } else if (key instanceof RSAPrivateKey) {
      result = ((RSAPrivateKey) key).getModulus().bitLength();
    } else if (key instanceof RSAPublicKey) {
      result = ((RSAPublicKey) key).getModulus().bitLength();
    } else {
      throw new InvalidKeyException(
          "The provided key must be an IAIKPKCS11PrivateKey or an IAIKPKCS11PublicKey but it is : " +
              key.toString());
    }

    return result;
  }

  /**
   * Get the block size (this is the modulus size in bytes).
   *
   * @return The block size.
   */
  protected int pkcs11GetBlockSize() {
    // RSA has one block per modulus, so the input length passed here does not affect the result.
    return pkcs11GetOutputSize(1);
  }

  ////////////////////////////////////////////
  // METHODS FOR THE SETTING              //
  // OF THE PKCS#11 MECHANISM DEPENDING   //
  // ON THE MODE AND PADDING               //
  ////////////////////////////////////////////

  protected Mechanism getDefaultMechanism() {
    return DEFAULT_MECHANISM;
  }

  protected String getDefaultMode() {
    return DEFAULT_MODE;
  }

  protected String getDefaultPadding() {
    return DEFAULT_PADDING;
  }

  /**
   * The mechanism is rebuilt only after engineSetMode, a padding change or an OAEP spec in
   * pkcs11Init set the change flags. Otherwise the cached mechanism_ is reused.
   */
  protected Mechanism getMechanism() {
    if (modeChanged_ || paddingChanged_) {

      try {
        mechanism_ = getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException e) {
        // An unsupported combination leaves mechanism_ null. pkcs11Init turns that into an
        // IAIKPkcs11Exception naming mode and padding.
        mechanism_ = null;
      }
      modeChanged_ = false;
      paddingChanged_ = false;
    }

    return mechanism_;
  }

  private HashMap loadDigestMechanisms() {
    try {
      HashMap retval = new HashMap();
      HashMap mechanismToAlgo = new HashMap();

      // load the digest algorithms from the configuration file
      URL resourceFileURL = null;
      if (providerClass == null) {
        // classForName throws NoClassDefFoundError, an Error, so the catch (Exception) below does
        // not turn it into the static fallback.
        providerClass = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11");
      }
      resourceFileURL = providerClass.getClassLoader().getResource(
          "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties");
      // getResource returns null for a missing resource, and the resulting exception lands in the
      // catch below, which returns the built-in digestMechanisms.
      InputStream input = resourceFileURL.openStream();

      Properties configurationProperties = new Properties();
      configurationProperties.load(input);

      Enumeration props = configurationProperties.propertyNames();
      while (props.hasMoreElements()) {
        Object prop = props.nextElement();
        if (prop instanceof String) {
          // its a message digest algorithm
          int paramidx = ((String) prop).indexOf("MessageDigest");
          if (paramidx >= 0) {
            // so get the algorithm name
            String algoName = ((String) prop).substring(paramidx + 14);
            if (algoName.indexOf(".") != -1) { // alias
              continue;
            }
            String lcAlgoName = algoName.toLowerCase();
            String classname = configurationProperties.getProperty((String) prop);
            try {
              // try loading the class and instantiating an object
              Class clazz = Class.forName(classname);
              // Each configured class must be a PKCS11Hash with a public no-argument constructor.
              // Any failure here sends the name to the alias pass instead of aborting the load.
              PKCS11Hash digest = (PKCS11Hash) clazz.newInstance();
              retval.put(lcAlgoName, digest.getUsedMechanism());
            } catch (Exception e) {
              // something is bad -> put it to the mechanismToAlgo HashMap and
              // try re-mapping it to a known algorithm name
              String lcClassName = classname.toLowerCase();
              Vector aliases;
              if (mechanismToAlgo.containsKey(lcClassName)) {
                aliases = (Vector) mechanismToAlgo.get(lcClassName);
              } else {
                aliases = new Vector();
                mechanismToAlgo.put(lcClassName, aliases);
              }
              aliases.add(lcAlgoName);
            }
          }
        }
      }

      // Do we have to remap any additional algorithms?
      Set mappingKeys = mechanismToAlgo.keySet();
      for (Iterator it = mappingKeys.iterator(); it.hasNext();) {
        String lcClassName = (String) it.next();
        // if an existing algorithm name exists for the given classname,
        // then map all alias algorithms to the same value
        if (retval.containsKey(lcClassName)) {
          Mechanism value = (Mechanism) retval.get(lcClassName);
          Vector aliases = (Vector) mechanismToAlgo.get(lcClassName);
          for (Iterator it2 = aliases.iterator(); it2.hasNext();) {
            String lcAlgoName = (String) it2.next();
            retval.put(lcAlgoName, value);
          }
        }
      }
      // everything is done
      return retval;
    } catch (Exception e) {
      // do nothing, return digestMechanisms
      return digestMechanisms;
    }
  }

  /**
   * Determine the output mechanism for current mode and padding.
   *
   * @return The PKCS#11 mechanism.
   * @exception NoSuchAlgorithmException
   *              If the combination of mode and padding is not supported or the message
   *              generation function given in OAEP paddings is not supported.
   */
  protected Mechanism getMechanismForModeAndPadding() throws NoSuchAlgorithmException {
    // First make a name consisting of the mode and the padding:
    StringBuffer modePaddingBuffer = new StringBuffer(16);
    modePaddingBuffer.append(mode_);
    modePaddingBuffer.append('/');
    modePaddingBuffer.append(padding_);

    String modePadding = modePaddingBuffer.toString().toLowerCase();
    Mechanism result = null;

    modePaddingMechanisms_ = getModePaddingMechanisms();

    if (modePaddingMechanisms_.containsKey(modePadding)) {
      result = (Mechanism) modePaddingMechanisms_.get(modePadding);
      if (result != null) {
        // work on a copy of the shared mechanism
        result = (Mechanism) result.clone();

        // Only OAEP needs mechanism parameters. The other mechanisms are returned as plain clones.
        if (result.equals(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
          PKCS11OAEPParameterSpec params = null;
          if ((parameterSpecs_ != null) &&
              (parameterSpecs_ instanceof PKCS11OAEPParameterSpec)) {
            // We have given parameter specs, use them in the oaep padding operation
            params = (PKCS11OAEPParameterSpec) parameterSpecs_;
          }

          // OAEP has extra parameter:
          Mechanism hashAlgorithm;
          long mgfHashAlgorithm;
          long oaepSourceType;
          byte[] oaepSourceData;

          // get the padding name again, but now in lowercase...:
          String currentName = padding_.toLowerCase();
          final String oaepWithPrefix = "oaepwith";
          // A padding such as "oaepwithsha-256andmgf1padding" gives hashCode "sha-256". The hash
          // named in the padding wins over a hash in any PKCS11OAEPParameterSpec; pkcs11Init then
          // rejects a spec whose hash differs.
          if (currentName.startsWith(oaepWithPrefix)) {
            // We have an "OAEPwithMD5andMGF1Padding"-form... :
            int i = currentName.indexOf("andmgf1padding");
            if (currentName.endsWith("andmgf1padding") && (i != -1)) {
              // Right, we have a "....-andmgf1padding" at the end...
              String hashCode =
                  currentName.substring(oaepWithPrefix.length(), i);
              AlgorithmID.getAlgorithmID(hashCode.toLowerCase());

              // now get the corresponding mechanism for the hash-algorithm:
              HashMap properties = loadDigestMechanisms();
              Set names = properties.keySet();
              Iterator it = names.iterator();
              hashAlgorithm = null;
              boolean found = false;
              // The scan compares ignoring case because the map may be either the loaded one
              // (lowercase keys) or the static fallback (mixed-case keys).
              while (it.hasNext() && !found) {
                String name = (String) it.next();
                if (hashCode.equalsIgnoreCase(name)) {
                  found = true;
                  hashAlgorithm = (Mechanism) properties.get(name);
                  // Cloned so the mechanism placed into the OAEP parameters is not the instance
                  // held in the digest map.
                  hashAlgorithm = (Mechanism) hashAlgorithm.clone();
                }
              }
              if (hashAlgorithm == null) {
                throw new NoSuchAlgorithmException(
                    "Requested hash algorithm for padding not supported: " + modePadding);
              }
            } else {
              throw new NoSuchAlgorithmException(
                  "Unknown message generation function (MGF) in requested padding: " + modePadding);
            }

          } else if (params != null) {
            // no hash code given in padding specification, use OAEP parameters
            hashAlgorithm = params.getHashAlgorithm();
          } else {
            // no parameters and no hash code given in padding specification, use SHA-1 silently.
            hashAlgorithm = Mechanism.get(PKCS11Constants.CKM_SHA_1);
          }

          // With a spec, MGF and source come entirely from it. Without one, the MGF1 hash follows
          // the OAEP hash for SHA-1/256/384/512, and any other hash falls back to MGF1 with SHA-1.
          if (params != null) {
            // take mgf, source type and source data from the given parameters
            mgfHashAlgorithm = params.getMgfHashAlgorithm();
            oaepSourceType = params.getOaepSourceType();
            oaepSourceData = params.getOaepSourceData();
          } else {
            // only based on default hashcode:
            if (hashAlgorithm.getMechanismCode() == PKCS11Constants.CKM_SHA_1) {
              mgfHashAlgorithm = PKCS11Constants.CKG_MGF1_SHA1;
            } else if (hashAlgorithm.getMechanismCode() ==
                PKCS11Constants.CKM_SHA256) {
              mgfHashAlgorithm = PKCS11Constants.CKG_MGF1_SHA256;
            } else if (hashAlgorithm.getMechanismCode() ==
                PKCS11Constants.CKM_SHA384) {
              mgfHashAlgorithm = PKCS11Constants.CKG_MGF1_SHA384;
            } else if (hashAlgorithm.getMechanismCode() ==
                PKCS11Constants.CKM_SHA512) {
              mgfHashAlgorithm = PKCS11Constants.CKG_MGF1_SHA512;
            } else {
              // default
              mgfHashAlgorithm = PKCS11Constants.CKG_MGF1_SHA1;
            }
            // Data-specified source with no source data is the default used when no spec is given.
            oaepSourceType = PKCS11Constants.CKZ_DATA_SPECIFIED;
            oaepSourceData = null;
          }
          result.setParameters(new RSAPkcsOaepParameters(hashAlgorithm, mgfHashAlgorithm,
              oaepSourceType, oaepSourceData));
        }
      } else {
        // Since the hashtable contains the key, but maps it to null,
        // this must have meant, that there is no such PKCS#11 mechanism for this.
        throw new NoSuchAlgorithmException(
            "Combination of mode and padding not supported: " + modePadding);
      }
    } else {
      // Since we have no entry in the cipher mode padding mechanism hashtable,
      // this mode/padding combination is definitely not supported.
      throw new NoSuchAlgorithmException(
          "Combination of mode and padding not supported: " + modePadding);
    }

    return result;
  }

  /**
   * Get the hashtable containing the mode/padding name to mechanism mapping. If no such table
   * exists, then build one.
   *
   * @return The mapping table.
   */
  protected Hashtable getModePaddingMechanisms() {
    // Built once and stored in a static field, so all instances share the same table and the same
    // Mechanism objects. getMechanismForModeAndPadding clones before modifying.
    if (cipherModePaddingMechansims_ == null) {

      // build table for all supported modes, paddings, etc.
      // We build all combinations of the modeNames and paddingNames
      // in order to select the correct PKCS#11 mechanism.

      HashMap digestMechs = loadDigestMechanisms();

      // Sized for the eight fixed paddings plus one OAEP name per digest, in each of the two
      // modes.
      Hashtable result = new Hashtable(2 * (8 + digestMechs.size()));

      // The only "ssl/" key. engineSetMode maps the "SSL" mode to the default mode before the
      // table is consulted.
      result.put("ssl/pkcs1padding", Mechanism.get(PKCS11Constants.CKM_RSA_PKCS));

      // The table result is an hash table with the keys being
      // the lowercase concatenation of mode and padding,
      // e.g. mode = "ECB" and padding = "PKCS1Padding" then
      // the key string will be "ecb/pkcs1padding" in the hashtable,
      // similarly if we have ssl mode, then in the hashtable it will be
      // "ssl/<whatever>", as you can see above with our default.
      for (int i = 0; i < 8; i++) {
        String currentPadding = paddingNames[i];
        if (currentPadding.equals("oaepwith")) {
          // one entry for each known digest
          Set oaepNames = digestMechs.keySet();
          for (Iterator it = oaepNames.iterator(); it.hasNext();) {
            String currentHash = (String) it.next();
            // One key per digest name from loadDigestMechanisms, for example
            // "ecb/oaepwithsha-256andmgf1padding". The digest name is used as stored in the map's
            // key set.
            currentPadding = "oaepwith" + currentHash + "andmgf1padding";
            for (int m = 0; m < 2; m++) {
              String currentMode = modeNames[m];
              // Here i is 4, so every digest-specific OAEP name maps to mechanismCodes[4], which is
              // CKM_RSA_PKCS_OAEP.
              result.put(currentMode + "/" + currentPadding, Mechanism.get(mechanismCodes[i]));
            }
          }
        } else {
          for (int m = 0; m < 2; m++) {
            // for now, we only support two modes:
            String currentMode = modeNames[m];
            result.put(currentMode + "/" + currentPadding, Mechanism.get(mechanismCodes[i]));
          }
        }
      }
      cipherModePaddingMechansims_ = result;
    }
    return cipherModePaddingMechansims_;
  }

  /**
   * Is a desired mode supported in this cipher class? Our default is : "ECB".
   *
   * @param mode
   *          The desired mode to test.
   * @return true if the desired mode is supported.
   */
  protected boolean isModeSupported(String mode) {
    boolean result = false;

    if (mode != null) {
      // Built lazily and shared statically. Entries are lowercase because the argument is
      // lowercased before lookup.
      if (supportedModes_ == null) {
        supportedModes_ = new Vector(1);
        supportedModes_.add("ecb");
        supportedModes_.add("none");
        supportedModes_.add("ssl");
      }

      result = supportedModes_.contains(mode.toLowerCase());
    }

    return result;
  }

  /**
   * Set the operation mode of this cipher engine ("ECB", "none" or "SSL"; "SSL" is mapped to the
   * default mode).
   *
   * @param mode
   *          The operation mode.
   *
   * @exception NoSuchAlgorithmException
   *              If the given mode is not supported or unknown.
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    String rmode = mode;
    // "SSL" in any case is replaced by the default mode, so mode_ never holds "ssl" after this
    // call.
    if ((rmode.toUpperCase(Locale.US).equalsIgnoreCase("SSL"))) {
      rmode = getDefaultMode();
    }
    if (isModeSupported(rmode)) {
      mode_ = rmode;
      modeChanged_ = true;
    } else {
      throw new NoSuchAlgorithmException("Mode not supported: " + rmode);
    }

  }

  /**
   * Is a desired padding scheme supported in this cipher class. Our default is "PKCS1Padding".
   *
   * @param padding
   *          The desired padding to test.
   * @return true, if the desired padding is supported.
   */
  protected boolean isPaddingSupported(String padding) {
    boolean result = false;

    if (padding != null) {
      if (supportedPaddings_ == null) {
        HashMap digestMechs = loadDigestMechanisms();

        // Holds the seven plain padding names plus one "oaepwith<digest>andmgf1padding" name per
        // digest. The entries match the keys of the mode/padding table.
        supportedPaddings_ = new Vector(15);
        Set oaepPaddings;
        for (int i = 0; i < 8; i++) {
          String currentPadding = paddingNames[i];
          if (currentPadding.equals("oaepwith")) {
            // one padding name for each known digest
            oaepPaddings = digestMechs.keySet();
            Iterator it = oaepPaddings.iterator();
            while (it.hasNext()) {
              currentPadding =
                  "oaepwith" + (String) it.next() + "andmgf1padding";
              supportedPaddings_.add(currentPadding);
            }
          } else {
            supportedPaddings_.add(currentPadding);
          }
        }
      }

      result = supportedPaddings_.contains(padding.toLowerCase());
    }

    return result;
  }

  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnf) {
      throw new NoClassDefFoundError(cnf.getMessage());
    }
  }

}
