package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.parameters.CcmParameters;
import iaik.pkcs.pkcs11.parameters.GcmParameters;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class contains common functionality used by block ciphers.
 */
public abstract class BlockCipher
    extends PKCS11Cipher
{

  /**
   * The default mode.
   */
  protected static final String DEFAULT_MODE = "ECB";

  /**
   * The default padding.
   */
  protected static final String DEFAULT_PADDING = "NoPadding";

  /**
   * The supported modes by this class.
   */
  protected static Vector supportedModes_;

  /**
   * The supported paddings by this class.
   */
  protected static Vector supportedPaddings_;

  /**
   * The supported external paddings by this class.
   */
  protected static Vector externalPaddings_;

  /**
   * The used mode/padding to mechanism mappings.
   */
  protected Hashtable modePaddingMechanisms_;

  /**
   * The current IV.
   */
  protected AlgorithmParameterSpec ivParameterSpec_;

  /**
   * Set to true when ivParameterSpec_ changes.
   */
  protected boolean ivParameterSpecChanged_;

  /**
   * The external Padding to be used.
   */
  protected Padding externalPadding_;



  /**
   * The constructor.
   */
  public BlockCipher()
  {
    // The constructor runs before subclass fields are set, so getModePaddingMechanisms and
    // pkcs11GetBlockSize must not depend on subclass instance state.
    this.modePaddingMechanisms_ = getModePaddingMechanisms();

    mode_ = getDefaultMode();
    padding_ = getDefaultPadding();

    this.externalPadding_ = new NoPadding();
    // A block size of -1 means unknown; the padding then keeps its own default until pkcs11Init
    // sets the size again.
    int blockSize = pkcs11GetBlockSize();
    if (blockSize > 0) {
      this.externalPadding_.setBlockSize(blockSize);
    }
  }

  /**
   * This method gets usage details about the mechanisms that will get
   * used by the mechanism returned by the
   * subclass' implementation of method <code>getMechanism()</code>.
   * E.g., for the generation of a SecretKey, the needed usage would be
   * <code>new int[][] { { MECHANISM_INFO_GENERATE }</code>.
   *
   * @return The mechanisms used by this cipher implementation.
   * @see #usedMechanismInfos_
   * @see #getMechanism()
   * @see iaik.pkcs.pkcs11.MechanismInfo
   */
  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true);

      MechanismInfo decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true);

      // The three rows pair with the three mechanisms a subclass returns from getUsedMechanisms,
      // and each one needs both encrypt and decrypt support.
      this.usedMechanismInfos_ = new MechanismInfo[][] {
          { encryptInfo, decryptInfo },
          { encryptInfo, decryptInfo },
          { encryptInfo, decryptInfo }
      };
    }
    return this.usedMechanismInfos_;
  }

  /**
   * This method tests whether the given keyObject is applicable for this CipherSpi.
   *
   * @param   keyObject
   *          The Key object to test. Must not be null.
   * @exception InvalidKeyException
   *            Gets thrown if keyObject is not a SecretKey.
   */
  protected void checkKeyObject(Key keyObject)
      throws InvalidKeyException
  {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }

    if (keyObject instanceof SecretKey == false) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey "
          + "must be of type SecretKey");
    }
  }

  /**
   * This method is invoked by engineInit() in order to
   * initialize the cipher with the given key, parameters and source of
   * randomness.
   * The AlgorithmParameters object must provide an IvParameterSpec.
   *
   * @param   operationMode
   *          The operation mode (Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,
   *          Cipher.WRAP_MODE or Cipher.UNWRAP_MODE).
   * @param   key
   *          The key.
   * @param   parameters
   *          The parameters. May be null.
   * @param   random
   *          A secure random number generator.
   * @exception InvalidAlgorithmParameterException
   *            if the given algorithm parameters are inappropriate for this cipher.
   * @exception InvalidKeyException
   *            if the given key is inappropriate for this cipher.
   */
  protected void pkcs11Init(int operationMode, java.security.Key key,
      AlgorithmParameters parameters,
      SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    try {
      AlgorithmParameterSpec parameterSpecs = null;

      if (parameters != null) {
        // The parameters must convert to an IvParameterSpec, or the InvalidParameterSpecException
        // turns into InvalidAlgorithmParameterException. The Class object is looked up once and
        // then cached in a static field.
        parameterSpecs = parameters.getParameterSpec((ivParameterSpecClass == null)
            ? (ivParameterSpecClass = classForName("javax.crypto.spec.IvParameterSpec"))
            : ivParameterSpecClass);
      }
      // The given AlgorithmParameters object is kept; pkcs11GetParameters asks the delegate for a
      // new one when the kept object is already initialized.
      parameters_ = parameters;
      pkcs11Init(operationMode, key, parameterSpecs, random);
    } catch (InvalidParameterSpecException ex) {
      throw new InvalidAlgorithmParameterException(ex.toString());
    }
  }

  /**
   * This method is invoked by engineInit() in order to
   * initialize the cipher.
   *
   * @param   operationMode
   *          The operation mode (Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,
   *          Cipher.WRAP_MODE or Cipher.UNWRAP_MODE).
   * @param   key
   *          The key.
   * @param   parameterSpecs
   *          The parameters. May be null.
   * @param   random
   *          A secure random number generator.
   * @exception InvalidAlgorithmParameterException
   *            if the given algorithm parameters are inappropriate for this cipher.
   * @exception InvalidKeyException
   *            if the given key is inappropriate for this cipher.
   */
  protected void pkcs11Init(int operationMode, java.security.Key key,
      AlgorithmParameterSpec parameterSpecs,
      SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    if ((operationMode != Cipher.ENCRYPT_MODE) && (operationMode != Cipher.DECRYPT_MODE) &&
        (operationMode != Cipher.UNWRAP_MODE) && (operationMode != Cipher.WRAP_MODE)) {
      throw new IAIKPkcs11Exception("Unknown operation mode: " + operationMode);
    }

    if (key instanceof IAIKPKCS11SecretKey == false) {
      throw new InvalidKeyException("key must be of type "
          + "iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
    }
    else if (((operationMode == Cipher.UNWRAP_MODE) || (operationMode == Cipher.WRAP_MODE)) &&
        !(this.externalPadding_ instanceof NoPadding)) {
      throw new InvalidKeyException("Wrap or unwrap mode not supported for padding " + padding_);
    }
    else {
      IAIKPKCS11SecretKey secretKey = (IAIKPKCS11SecretKey) key;
      Key keyObject = secretKey.getKeyObject();
      checkKeyObject(keyObject);

      // An unwrap spec carries the template for the new key and an optional IV. From here on only
      // the IV is checked against the mode.
      if (parameterSpecs instanceof PKCS11UnwrapKeySpec) {
        parameterSpecs_ = (PKCS11Spec) parameterSpecs;
        unwrapTemplate_ = ((PKCS11UnwrapKeySpec) parameterSpecs).getKeyTemplate();
        parameterSpecs = ((PKCS11UnwrapKeySpec) parameterSpecs).getIV();
      }

      if (this.mode_.equalsIgnoreCase("ecb")) {
        if (parameterSpecs != null) {
          throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec not supported in ECB mode, "
              + "but parameterSpecs is: " + parameterSpecs);
        }
      }
      else if (this.mode_.equalsIgnoreCase("cbc")) {
        // With no IV in CBC encryption, a random IV one block long is made. Decryption always
        // needs the caller to supply the IV.
        if ((operationMode == Cipher.ENCRYPT_MODE) && (parameterSpecs == null)) {
          // generate parameter and init in encryption mode
          DelegateProvider delegateProvider = getDelegateProvider();
          SecureRandom usedRandom = delegateProvider.getSecureRandom(null);
          int blockSize = pkcs11GetBlockSize();

          // data sanity check
          if (blockSize < 0) {
            throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
          }

          byte[] iv = new byte[blockSize];
          usedRandom.nextBytes(iv);
          parameterSpecs = new IvParameterSpec(iv);
        }

        if ((parameterSpecs == null) || (parameterSpecs instanceof IvParameterSpec == false)) {
          throw new InvalidAlgorithmParameterException(
              "AlgorithmParameterSpec IvParameterSpec required in CBC mode, " +
              "but parameterSpecs is: " + parameterSpecs);
        }
      }
      else if (this.mode_.equalsIgnoreCase("ccm")) {
        // CCM gets a random nonce only when a CCM spec arrives without one. Its additional data,
        // data length and MAC length are carried over unchanged.
        if ((operationMode == Cipher.ENCRYPT_MODE) && (parameterSpecs instanceof PKCS11CCMParameterSpec)) {
          byte[] iv = (((PKCS11CCMParameterSpec) parameterSpecs).getIV());
          if (iv == null) {
            // generate parameter and init in encryption mode
            DelegateProvider delegateProvider = getDelegateProvider();
            SecureRandom usedRandom = delegateProvider.getSecureRandom(null);
            int blockSize = pkcs11GetBlockSize();

            // data sanity check
            if (blockSize < 0) {
              throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
            }

            long dataLen = ((PKCS11CCMParameterSpec) parameterSpecs).getDataLen();
            // the nonce takes what the block leaves after the flags byte and the length field
            int lengthBytes = 2;
            while ((lengthBytes < 8) && ((dataLen >>> (8 * lengthBytes)) != 0)) {
              lengthBytes++;
            }
            iv = new byte[blockSize - 1 - lengthBytes];
            usedRandom.nextBytes(iv);
            byte[] additionalData = ((PKCS11CCMParameterSpec) parameterSpecs).getAdditionalData();
            long macLen = ((PKCS11CCMParameterSpec) parameterSpecs).getMacLen();
            parameterSpecs = new PKCS11CCMParameterSpec(iv, additionalData, dataLen, macLen);
          }
        }

        if ((parameterSpecs == null) || (parameterSpecs instanceof PKCS11CCMParameterSpec == false)) {
          throw new InvalidAlgorithmParameterException(
                  "AlgorithmParameterSpec " +
                  ((pkcs11CCMParameterSpecClass == null)
                      ? (pkcs11CCMParameterSpecClass = classForName("iaik.pkcs.pkcs11.provider.ciphers.PKCS11CCMParameterSpec"))
                      : pkcs11CCMParameterSpecClass).getName() +
                  " required in CCM mode, but parameterSpecs is: " + parameterSpecs);
        }
      }
      else if (this.mode_.equalsIgnoreCase("gcm")) {

        // GCM encryption without a spec gets a one-block random IV, no additional data and a tag
        // length of one block in bits passed to the spec.
        if ((operationMode == Cipher.ENCRYPT_MODE) && (parameterSpecs == null)) {
          // generate parameter and init in encryption mode
          DelegateProvider delegateProvider = getDelegateProvider();
          SecureRandom usedRandom = delegateProvider.getSecureRandom(null);
          int blockSize = pkcs11GetBlockSize();

          // data sanity check
          if (blockSize < 0) {
            throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
          }

          byte[] iv = new byte[blockSize];
          usedRandom.nextBytes(iv);
          // no additional data and a tag length of one block in bits
          parameterSpecs = new PKCS11GCMParameterSpec(iv, null, blockSize * 8L);
        }

        if ((parameterSpecs == null) || (parameterSpecs instanceof PKCS11GCMParameterSpec == false)) {
          throw new InvalidAlgorithmParameterException(
                  "AlgorithmParameterSpec " +
                      ((pkcs11GCMParameterSpecClass == null)
                          ? (pkcs11GCMParameterSpecClass = classForName("iaik.pkcs.pkcs11.provider.ciphers.PKCS11GCMParameterSpec"))
                          : pkcs11GCMParameterSpecClass).getName() +
                      " required in GCM mode, but parameterSpecs is: " + parameterSpecs);
        }
      }

      // State is stored only after every check has passed, so a rejected init leaves the previous
      // key and IV in place.
      this.key_ = secretKey;
      this.keyObject_ = keyObject;
      this.operationMode_ = operationMode;
      this.ivParameterSpec_ = parameterSpecs;
      // This flag forces getMechanism to build a new mechanism that carries the new IV, even when
      // mode and padding are the same.
      this.ivParameterSpecChanged_ = true;

      this.mechanism_ = getMechanism();
      // getMechanism may have swapped in an Iso10126Padding, so the block size is set again here
      // on whatever padding is now in use.
      this.externalPadding_.setBlockSize(pkcs11GetBlockSize());

      if (this.mechanism_ == null) {
        throw new IAIKPkcs11Exception("The currently selected combination of mode "
            + "and padding is not supported: " + mode_ + "/" + padding_);
      }
      else {
        initialize();
      }
    }
  }

  /**
   * This method returns the parameters used with this cipher.
   *
   * @return  The parameters used with this cipher.
   */
  protected AlgorithmParameters pkcs11GetParameters()
  {
    // Without an IV, as in ECB, this returns any parameters given at init, or null.
    if (this.ivParameterSpec_ != null) {
      // AlgorithmParameters.toString() gives null only while the object is not initialized
      if ((this.parameters_ == null) || (this.parameters_.toString() != null)) {
        DelegateProvider delegateProvider = getDelegateProvider();
        AlgorithmParameters delegatedAlgorithmParameters = delegateProvider.getParameters(getAlgorithmName());

        if (delegatedAlgorithmParameters == null) {
          throw new IAIKPkcs11Exception("No algorithm parameters "
              + "implementation available from software delegate");
        }
        else {
          this.parameters_ = delegatedAlgorithmParameters;
        }
      }

      try {
        // Each call initializes a fresh object with the current IV, so a caller who held on to an
        // earlier result keeps its value.
        this.parameters_.init(this.ivParameterSpec_);
      } catch (InvalidParameterSpecException ex) {
        throw new IAIKPkcs11Exception("Could not convert IV parameter spec to "
            + "parameters: " + ex);
      }
    }
    return this.parameters_;
  }

  /**
   * Get the size of the key managed by this CipherSpi.
   *
   * @param   key
   *          The key.
   * @return  The size of the key in bits.
   * @exception InvalidKeyException
   *            if the given key is not an IAIKPKCS11SecretKey with
   *            a PKCS#11 key object associated that is of type SecretKey.
   */
  protected abstract int pkcs11GetKeySize(java.security.Key key)
      throws InvalidKeyException;

  /**
   * Get the block size of the block cipher. If the actual block size
   * is unknown/unbound/ not applicable the method must return -1.
   *
   * @return  the block size of the block cipher.
   */
  protected abstract int pkcs11GetBlockSize();

  /**
   * Returns the current initialization vector (IV) used by this cipher.
   *
   * @return  The IV or null.
   */
  protected byte[] pkcs11GetIV()
  {
    byte[] iv;

    if (this.ivParameterSpec_ != null) {
      // Every spec stored here is an IvParameterSpec; the GCM and CCM specs extend it.
      iv = ((IvParameterSpec) this.ivParameterSpec_).getIV();
    }
    else {
      iv = null;
    }
    return iv;
  }

  /**
   * Get the mode this CipherSpi operates in by default.
   * The default is "ECB".
   *
   * @return The default mode.
   */
  protected String getDefaultMode()
  {
    return DEFAULT_MODE;
  }

  /**
   * Get the padding this CipherSpi uses by default.
   * The default is "NoPadding".
   *
   * @return The default padding.
   */
  protected String getDefaultPadding()
  {
    return DEFAULT_PADDING;
  }

  /**
   * Returns the PKCS#11 default mechanism for  of this CipherSpi.
   *
   * @return  The default mechanism of this CipherSpi.
   */
  protected abstract Mechanism getDefaultMechanism();

  /**
   * Returns the mechanism for the current mode and padding of this CipherSpi.
   * If no such mechanism is supported, null is returned.
   *
   * @return  The mechanism for the current mode and padding, or null.
   */
  protected Mechanism getMechanism()
  {
    Mechanism mechanism = null;

    // The mechanism is rebuilt only after mode, padding or IV changes. Otherwise the cached
    // mechanism_ is returned as it is.
    if (this.modeChanged_ || this.paddingChanged_ || this.ivParameterSpecChanged_) {
      try {
        // An unsupported combination gives a null mechanism here; pkcs11Init reports that as
        // IAIKPkcs11Exception.
        mechanism = getMechanismForModeAndPadding();
      } catch (NoSuchAlgorithmException ex) {
      }

      if ((mechanism != null) && (this.mode_.equalsIgnoreCase("cbc")) && (this.ivParameterSpec_ != null)) {
        byte[] iv = ((IvParameterSpec) this.ivParameterSpec_).getIV();
        mechanism.setParameters(new InitializationVectorParameters(iv));
      }

      if ((mechanism != null) && (this.mode_.equalsIgnoreCase("gcm")) && (this.ivParameterSpec_ != null)) {
        if (this.ivParameterSpec_ instanceof PKCS11GCMParameterSpec) {
          PKCS11GCMParameterSpec gcmSpec = (PKCS11GCMParameterSpec) this.ivParameterSpec_;
          byte[] iv = gcmSpec.getIV();
          byte[] additionalData = gcmSpec.getAdditionalData();
          long tagLen = gcmSpec.getTagBits();
          mechanism.setParameters(new GcmParameters(iv, additionalData, tagLen));
        } else throw new IllegalArgumentException("Illegal ParameterSpec! Use GCMParameterSpec for AES in GCM mode");
      }

      if ((mechanism != null) && (this.mode_.equalsIgnoreCase("ccm")) && (this.ivParameterSpec_ != null)) {
        if (this.ivParameterSpec_ instanceof PKCS11CCMParameterSpec) {
          PKCS11CCMParameterSpec ccmSpec = (PKCS11CCMParameterSpec) this.ivParameterSpec_;
          byte[] iv = ccmSpec.getIV();
          byte[] additionalData = ccmSpec.getAdditionalData();
          long dataLen = ccmSpec.getDataLen();
          long macLen = ccmSpec.getMacLen();
          mechanism.setParameters(new CcmParameters(dataLen, iv, additionalData, macLen));
        } else throw new IllegalArgumentException("Illegal ParameterSpec! Use CCMParameterSpec for AES in CCM mode");
      }

      this.mechanism_ = mechanism;
      this.modeChanged_ = false;
      this.paddingChanged_ = false;
      this.ivParameterSpecChanged_ = false;
    }
    return this.mechanism_;
  }

  /**
   * Get the mechanism for the current mode and padding.
   *
   * @return  The mechanism.
   * @exception NoSuchAlgorithmException
   *            Gets trown if the current mode and padding combination is not supported.
   */
  protected Mechanism getMechanismForModeAndPadding()
      throws NoSuchAlgorithmException
  {
    StringBuffer buffer = new StringBuffer(16);
    buffer.append(this.mode_);
    buffer.append('/');
    buffer.append(this.padding_);
    // Lookup keys are lower case, so "CBC/PKCS5Padding" matches the table entry
    // "cbc/pkcs5padding".
    String modePadding = buffer.toString().toLowerCase();

    // If an external padding is configured, the padded data is a multiple of the
    // block size and can be processed by the token in the current mode
    // without padding. We check if support for <mode>/nopadding is available.
    // If it is not we just throw an exception.
    StringBuffer buffer_raw = new StringBuffer(16);
    buffer_raw.append(this.mode_);
    buffer_raw.append('/');
    buffer_raw.append("nopadding");
    String modeRawPadding = buffer_raw.toString().toLowerCase();

    Mechanism mechanism;

    // A key can be present with a null value; that marks a combination the cipher lists but does
    // not support.
    if (this.modePaddingMechanisms_.containsKey(modePadding)) {
      mechanism = (Mechanism) this.modePaddingMechanisms_.get(modePadding);
      if (mechanism == null) {
        throw new NoSuchAlgorithmException("Combination of mode and padding not supported: "
            + modePadding);
      }
      else {
        // The mechanisms are shared and may get mechanism parameters, so they are cloned.
        mechanism = (Mechanism) mechanism.clone();
      }
    } else if (this.modePaddingMechanisms_.containsKey(modeRawPadding)) {
      mechanism = (Mechanism) this.modePaddingMechanisms_.get(modeRawPadding);
      if (mechanism == null) {
        throw new NoSuchAlgorithmException("Combination of mode and padding not supported: "
                + modePadding);
      }
      else {
        // The mechanisms are shared and may get mechanism parameters, so they are cloned.
        mechanism = (Mechanism) mechanism.clone();
      }
      // We switch to the new padding if known
      if (this.padding_.toLowerCase().equals("iso10126padding")) {
        this.externalPadding_ = new Iso10126Padding();
        int blockSize = pkcs11GetBlockSize();
        if (blockSize > 0) {
          this.externalPadding_.setBlockSize(blockSize);
        }
      }
      else {
        throw new NoSuchAlgorithmException("Combination of mode and padding not supported: "
                + modePadding);
      }
    }
    else {
      throw new NoSuchAlgorithmException("Combination of mode and padding not supported: "
              + modePadding);
    }

    return mechanism;
  }

  /**
   * Return the mode/padding mechanism combinations supported by this cipher.
   *
   * @return The the mode/padding mechanism combinations supported by this cipher.
   */
  protected abstract Hashtable getModePaddingMechanisms();

  /**
   * This method is used by implementing BlockCipher classes to determine
   * whether the this mode is supported.
   * The default modes are supported:
   * - ECB
   * - CBC
   *
   * @return  true if the given mode is supported, false otherwise.
   */
  protected boolean isModeSupported(String mode)
  {
    boolean supported = false;

    if (mode != null) {
      if (supportedModes_ == null) {
        Vector newSupportedModes = new Vector(2);

        newSupportedModes.add("ecb");
        newSupportedModes.add("cbc");

        supportedModes_ = newSupportedModes;
      }
      // The static list is filled lazily without locking. Two threads may each build it, but both
      // build the same contents.
      supported = supportedModes_.contains(mode.toLowerCase());
    }
    return supported;
  }

  /**
   * This method is used by implementing BlockCipher classes to determine
   * whether the this padding is supported.
   * The default paddings are supported:
   * - NoPadding (padding done by the token)
   * - PKCS5Padding
   * and the external paddings.
   *
   * @return  true if the given padding is supported, false otherwise.
   */
  protected boolean isPaddingSupported(String padding)
  {
    boolean supported = false;

    if (padding != null) {
      if (supportedPaddings_ == null) {
        Vector newSupportedPaddings = new Vector(2);

        newSupportedPaddings.add("nopadding");
        newSupportedPaddings.add("pkcs5padding");

        supportedPaddings_ = newSupportedPaddings;
      }
      // Only the token paddings are checked first; a padding not found there falls through to the
      // external list.
      supported = supportedPaddings_.contains(padding.toLowerCase());
    }

    if (!supported) { // check on external paddings
      supported = isExternalPaddingSupported(padding);
    }

    return supported;
  }

  /**
   * This method determines whether the given padding is supported as
   * external padding, i.e. padding done by this provider instead of the token.
   *
   * @return  true if the given padding is supported externally, false otherwise.
   */
  protected static boolean isExternalPaddingSupported(String padding)
  {
    boolean supported = false;

    if (padding != null) {
      if (externalPaddings_ == null) {
        Vector newSupportedExtPaddings = new Vector(2);

        newSupportedExtPaddings.add(NoPadding.name);
        for (int a = 0; a < Iso10126Padding.aliases.length; a++) {
          newSupportedExtPaddings.add(Iso10126Padding.aliases[a]);
        }

        externalPaddings_ = newSupportedExtPaddings;
      }
      // The external list holds NoPadding.name and every alias of Iso10126Padding, compared in
      // lower case.
      supported = externalPaddings_.contains(padding.toLowerCase());
    }
    return supported;
  }

  /**
   * Continues a multiple-part encryption or decryption operation,
   * processing another data part.
   *
   * @param   input
   *          The buffer with the input data to be transformed.
   * @param   offset
   *          The offset in data of the input data to be transformed.
   * @param   length
   *          The length of the input data to be transformed.
   * @return  A new buffer with the result data.
   */
  protected byte[] pkcs11Update(byte[] input, int offset, int length)
  {
    if (input == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    // offset + length can overflow int for large values and so get past this check.
    if ((offset + length) > input.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    }

    if ((this.operationMode_ == Cipher.ENCRYPT_MODE) || (this.operationMode_ == Cipher.WRAP_MODE)) {
      // Encryption pads before the token call, so the token only ever gets the data the padding
      // lets through. The returned buffer is new, which is why the offset becomes 0.
      input = this.externalPadding_.pad(input, offset, length);
      return super.pkcs11Update(input, 0, input.length);
    }
    else {
      // Decryption goes the other way round: the token decrypts first, and then the padding strips
      // bytes from the plaintext.
      byte[] output = super.pkcs11Update(input, offset, length);
      /* remove last fillup blocks only in padding modes (otherwise no doFinal() needed to decypher) */
      return this.externalPadding_.unpad(output, 0, output.length);
    }
  }

  /**
   * Finishes a multiple-part encryption or decryption operation.
   *
   * @param   input
   *          The buffer with the input data to be transformed.
   * @param   inputOffset
   *          The offset in data of the input data to be transformed.
   * @param   inputLength
   *          The length of the input data to be transformed.
   * @return  A new buffer with the result data.
   */
  protected byte[] pkcs11DoFinal(byte[] input, int inputOffset, int inputLength)
      throws BadPaddingException, IllegalBlockSizeException
  {

    // Null input is allowed here; the padding still gets its chance to emit a final block.
    if (input != null) {
      if ((inputOffset + inputLength) > input.length) {
        throw new IllegalArgumentException("Arguments must satisfy "
            + "((inputOffset + inputLength) <= input.length).");
      }
    }

    if ((this.operationMode_ == Cipher.ENCRYPT_MODE) || (this.operationMode_ == Cipher.WRAP_MODE)) {
      // padFinal may return null when there is nothing left to send, and the token is then
      // finished with empty input.
      input = this.externalPadding_.padFinal(input, inputOffset, inputLength);

      if (input != null) {
        return super.pkcs11DoFinal(input, 0, input.length);
      }
      else {
        return super.pkcs11DoFinal(null, 0, 0);
      }
    }
    else {
      // After update() calls, the final data goes through pkcs11Update here, which unpads it and
      // holds its last block back; unpadFinal then only gets what the token's final call returns.
      byte[] head = null;
      if (this.pkcs11OperationInitialized_ && this.updateUsed_ && (input != null)) {
        head = pkcs11Update(input, inputOffset, inputLength);
        input = null;
      }
      byte[] output = super.pkcs11DoFinal(input, inputOffset, inputLength);
      /* remove last fillup blocks only in padding modes
        * (otherwise no doFinal() needed to decypher) */
      if (output != null) {
        output = this.externalPadding_.unpadFinal(output, 0, output.length);
      }
      else {
        output = this.externalPadding_.unpadFinal(null, 0, 0);
      }
      if ((head != null) && (output != null)) {
        byte[] fullOutput = new byte[head.length + output.length];
        System.arraycopy(head, 0, fullOutput, 0, head.length);
        System.arraycopy(output, 0, fullOutput, head.length, output.length);
        output = fullOutput;
      }
      return (output != null) ? output : head;
    }
  }

  /**
   * Class objects are cached lazily; a missing class turns into NoClassDefFoundError.
   */
  private static Class ivParameterSpecClass, pkcs11CCMParameterSpecClass, pkcs11GCMParameterSpecClass;

  private static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
