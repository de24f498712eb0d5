package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.parameters.EcdsaEciesParams;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * ECIES cipher on top of a PKCS#11 token that uses the vendor mechanism selected by
 * DEFAULT_MECHANISM. All update input is buffered, and the whole message goes to the token in a
 * single call in pkcs11DoFinal. Both EC private and EC public keys are accepted.
 */
public class EciesCipher extends PKCS11Cipher {

    /** The cipher name. */
    protected static final String CIPHER_NAME = "ECIES";

    /** The DEFAULT block cipher mode. */
    protected static final String DEFAULT_MODE = "ECB";

    /** The DEFAULT padding. */
    protected static final String DEFAULT_PADDING = "NoPadding";

    /** The pkcs5 padding. */
    protected static final String PKCS5_PADDING = "Pkcs5Padding";

    /** The DEFAULT cipher mechanism (vendor defined ECIES mechanism). */
    protected static final Mechanism DEFAULT_MECHANISM = Mechanism
            .get(2147488257L);

    /** The Constant PKCS11_OPERATION_SIGN_VERIFY. */
    protected final static int PKCS11_OPERATION_SIGN_VERIFY = 1;

    /** The Constant PKCS11_OPERATION_ENCRYPT_DECRYPT. */
    protected final static int PKCS11_OPERATION_ENCRYPT_DECRYPT = 2;

    /** The pkcs operation that is used for this operation */
    protected int pkcs11Operation_;

    /** 
     * The buffer for intermediately saving the update input. The buffer is resetted when
     * doFinal is called. 
     */
    protected ByteArrayOutputStream buffer_;

    /**
     * Block size used for PKCS5 padding. parseSymmetricCipher resets it to 0 for XOR and to 16 for
     * AES, so it only matches the chosen cipher after an ECIESParameterSpec has been parsed.
     */
    protected int blockSize_ = 16;

    /**
     * Instantiates a new cipher.
     */
    public EciesCipher() {
        // The mode and padding are set before any init, so padding_ is never null when
        // pkcs11DoFinal compares it.
        super();
        this.mode_ = getDefaultMode();
        this.padding_ = getDefaultPadding();
        this.buffer_ = new ByteArrayOutputStream(128);
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    @Override
    protected Mechanism[] getUsedMechanisms() {
        // The mechanism array is built lazily on first call and then reused.
        if (usedMechanisms_ == null) {
            usedMechanisms_ = new Mechanism[] { Mechanism
                    .get(2147488257L), };
        }
        return usedMechanisms_;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MechanismInfo[][] getUsedMechanismFeatures() {
        if (usedMechanismInfos_ == null) {
            MechanismInfo encryptMechInfo = new MechanismInfo();
            encryptMechInfo.setEncrypt(true);
            MechanismInfo decryptMechInfo = new MechanismInfo();
            decryptMechInfo.setDecrypt(true);
            // There is a single row for the single used mechanism, and that row requires both
            // encrypt and decrypt support.
            usedMechanismInfos_ = new MechanismInfo[][] { { encryptMechInfo,
                    decryptMechInfo } };
        }
        return usedMechanismInfos_;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Implementation returns the detected key size or <code>-1</code>, if it cannot be
     * determined.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // A result of -1 tells callers that the size is unknown, and that is the normal outcome
        // for software keys.
        int result = -1;

        if (key instanceof IAIKPKCS11Key) {
            result = pkcs11GetKeySize(key);
        } // else | key is a software key, return -1 as key size

        return result;
    }

    /**
     * Check the key object. If an error is detected an appropriate exception must be
     * thrown.
     * 
     * @param keyObject
     *                     the key that is checked
     * @throws InvalidKeyException
     *                     if the key does not match the requirements
     */
    @Override
    protected void checkKeyObject(iaik.pkcs.pkcs11.objects.Key keyObject)
            throws InvalidKeyException {
        if (keyObject == null) {
            throw new NullPointerException(
                    "Argument \"keyObject\" must not be null.");
        }
        // Both key types are EC keys. Public keys are accepted because encryption and
        // verify-recover use them.
        if ((keyObject instanceof ECDSAPrivateKey) || (keyObject instanceof ECDSAPublicKey)) return;

        throw new InvalidKeyException(
                "PKCS#11 key object inside IAIKPKCS11Key must be of type EC");
    }

    /**
     * Initializes this cipher with the given PKCS#11 key and the ECIES parameters.
     */
    protected void pkcs11Init(int operationMode, java.security.Key key,
            AlgorithmParameterSpec parameterSpecs, SecureRandom randomSource)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        // Only token keys reach this point. The cast below throws ClassCastException for any other
        // Key type.
        this.currentKeyIsSoftwareKey_ = false;
        // Only the Cipher encrypt and decrypt modes handed down by the base class are supported.
        if ((operationMode != Cipher.ENCRYPT_MODE)
                && (operationMode != Cipher.DECRYPT_MODE)) {
            throw new IAIKPkcs11Exception("Unknown operation mode: "
                    + operationMode);
        } // else | operation is allowed

        this.operationMode_ = operationMode;
        this.key_ = (IAIKPKCS11Key) key;
        this.keyObject_ = this.key_.getKeyObject();
        // The key type must be checked before the mechanism and parameters are built, so that a
        // wrong key type fails early with InvalidKeyException.
        checkKeyObject(this.keyObject_); // this method throws an exception if something
        // is wrong with the key
        this.mechanism_ = Mechanism.get(2147488257L);
        // Only the spec of this init may ask for PKCS5 padding; none is left from an earlier init.
        this.padding_ = getDefaultPadding();
        EcdsaEciesParams eciesParmas = null;
        // Any spec that is not an ECIESParameterSpec, including null, quietly falls back to the
        // default parameters below.
        if (parameterSpecs instanceof ECIESParameterSpec) {
            ECIESParameterSpec spec = (ECIESParameterSpec) parameterSpecs;
            int cryptOpt = spec.getCryptOpt();
            String hashAlg = spec.getHashAlgorithm();
            String symAlg = spec.getSymmetricCipher();
            String macAlg = spec.getMacAlgorithm();
            long hashAlgMech = parseHashMechanism(hashAlg);
            // This call may change blockSize_ and padding_ as a side effect, and those values are
            // used later by pkcs11DoFinal.
            long symKeyMech = this.parseSymmetricCipher(symAlg);
            long macMech = parseMacMechanism(macAlg);
            byte[] sharedData1 = spec.getSharedSecret1();
            byte[] sharedData2 = spec.getSharedSecret2();
            int macLength = spec.getMacOpt();
            eciesParmas = new EcdsaEciesParams(hashAlgMech, symKeyMech, cryptOpt, macMech, macLength, sharedData1, sharedData2);
        } else {
            // defaults: SHA-256, XOR, HMAC/SHA-256
            eciesParmas = new EcdsaEciesParams(PKCS11Constants.CKM_SHA256, 2147488258L, 0L, 593L, 0L);
        }
        this.mechanism_.setParameters(eciesParmas);
        initialize();
    }

    /**
     * This maps a hash name or OID, compared case-insensitively, to a PKCS#11 mechanism code.
     * Unknown names are parsed as a decimal mechanism number, so "592" gives the same result as
     * "sha-256". A null algorithm throws NullPointerException.
     */
    private static long parseHashMechanism(String algorithm) throws InvalidParameterException, InvalidAlgorithmParameterException {
        long result;

        String algLowerCase = algorithm.toLowerCase();
        if (algLowerCase.equals("sha1") || algLowerCase.equals("sha-1") || algLowerCase.equals("sha") ||
                algLowerCase.equals("1.3.14.3.2.26") || algLowerCase.equals("1.3.14.3.2.18")) {
            result = PKCS11Constants.CKM_SHA_1;
        } else if (algLowerCase.equals("sha224") || algLowerCase.equals("sha-224") || algLowerCase.equals("2.16.840.1.101.3.4.2.4")) {
            result = 597L;
        } else if (algLowerCase.equals("sha256") || algLowerCase.equals("sha-256") || algLowerCase.equals("2.16.840.1.101.3.4.2.1")) {
            result = PKCS11Constants.CKM_SHA256;
        } else if (algLowerCase.equals("sha384") || algLowerCase.equals("sha-384") || algLowerCase.equals("2.16.840.1.101.3.4.2.2")) {
            result = PKCS11Constants.CKM_SHA384;
        } else if (algLowerCase.equals("sha512") || algLowerCase.equals("sha-512") || algLowerCase.equals("2.16.840.1.101.3.4.2.3")) {
            result = PKCS11Constants.CKM_SHA512;
        } else if (algLowerCase.equals("md5") || algLowerCase.equals("md-5") || algLowerCase.equals("1.2.840.113549.2.5")) {
            result = PKCS11Constants.CKM_MD5;
        } else if (algLowerCase.equals("ripemd160") || algLowerCase.equals("ripemd-160") || algLowerCase.equals("1.3.36.3.2.1")|| algLowerCase.equals("1.0.10118.3.0.49")) {
            result = PKCS11Constants.CKM_RIPEMD160;
        } else if (algLowerCase.equals("sha3-224") || algLowerCase.equals("sha3224") || algLowerCase.equals("2.16.840.1.101.3.4.2.7")) {
            result = 693L;
        } else if (algLowerCase.equals("sha3-256") || algLowerCase.equals("sha3256") || algLowerCase.equals("2.16.840.1.101.3.4.2.8")) {
            result = 688L;
        } else if (algLowerCase.equals("sha3-384") || algLowerCase.equals("sha3384") || algLowerCase.equals("2.16.840.1.101.3.4.2.9")) {
            result = 704L;
        } else if (algLowerCase.equals("sha3-512") || algLowerCase.equals("sha3512") || algLowerCase.equals("2.16.840.1.101.3.4.2.10")) {
            result = 720L;
        } else {
            try {
                result = Long.parseLong(algLowerCase);
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Invalid HASH algorithm for ECIES: " + algorithm);
            }
        }

        return result;
    }

    /**
     * This maps a MAC name or OID, compared case-insensitively, to a mechanism code. It uses the
     * same decimal-number fallback as parseHashMechanism.
     */
    private static long parseMacMechanism(String algorithm) throws InvalidAlgorithmParameterException {
        long result;

        String algLowerCase = algorithm.toLowerCase();
        if (algLowerCase.equals("hmacsha1") || algLowerCase.equals("hmac/sha1") || algLowerCase.equals("hmac/sha-1") ||
                algLowerCase.equals("hmac/sha") || algLowerCase.equals("1.3.6.1.5.5.8.1.2") || algLowerCase.equals("1.2.840.113549.2.7")) {
            result = 545L;
        } else if (algLowerCase.equals("hmacsha224") || algLowerCase.equals("hmac/sha224") || algLowerCase.equals("hmac/sha-224") ||
                algLowerCase.equals("1.2.840.113549.2.8")) {
            result = 598L;
        } else if (algLowerCase.equals("hmacsha256") || algLowerCase.equals("hmac/sha-256") || algLowerCase.equals("hmac/sha256") ||
                algLowerCase.equals("1.2.840.113549.2.9")) {
            result = 593L;
        } else if (algLowerCase.equals("hmacsha384") || algLowerCase.equals("hmac/sha-384") || algLowerCase.equals("hmac/sha384") ||
                algLowerCase.equals("1.2.840.113549.2.10")) {
            result = 609L;
        } else if (algLowerCase.equals("hmacsha512") || algLowerCase.equals("hmac/sha-512") || algLowerCase.equals("hmac/sha512") ||
                algLowerCase.equals("1.2.840.113549.2.11")) {
            result = 625L;
        } else if (algLowerCase.equals("hmacsha512/224") || algLowerCase.equals("hmac/sha512-224") || algLowerCase.equals("hmac/sha-512-224")) {
            result = 73L;
        } else if (algLowerCase.equals("hmacsha3-224") || algLowerCase.equals("hmac/sha3-224") || algLowerCase.equals("2.16.840.1.101.3.4.2.13")) {
            result = 694L;
        } else if (algLowerCase.equals("hmacsha3-256") || algLowerCase.equals("hmac/sha3-256") || algLowerCase.equals("2.16.840.1.101.3.4.2.14")) {
            result = 689L;
        } else if (algLowerCase.equals("hmacsha3-384") || algLowerCase.equals("hmac/sha3-384") || algLowerCase.equals("2.16.840.1.101.3.4.2.15")) {
            result = 705L;
        } else if (algLowerCase.equals("hmacsha3-512") || algLowerCase.equals("hmac/sha3-512") || algLowerCase.equals("2.16.840.1.101.3.4.2.16")) {
            result = 721L;
        } else if (algLowerCase.equals("hmacmd5") || algLowerCase.equals("hmac/md5") || algLowerCase.equals("1.3.6.1.5.5.8.1.1")) {
            result = 529L;
        } else if (algLowerCase.equals("hmacripemd160") || algLowerCase.equals("hmac/ripemd160") || algLowerCase.equals("hmac/ripemd-160") ||
                algLowerCase.equals("1.3.6.1.5.5.8.1.4")) {
            result = 577L;
        } else if (algLowerCase.equals("cmacaes") || algLowerCase.equals("cmac/aes")) {
            result = 4234L;
        } else {
            try {
                result = Long.parseLong(algLowerCase);
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException("Invalid mac algorithm: " + algorithm);
            }
        }

        return result;
    }

    /**
     * Only XOR and names starting with "aes" are recognised. An "aes" name with no '/' returns
     * before the decimal-number fallback runs, so it gives CBC straight away.
     */
    private long parseSymmetricCipher(String algorithm) throws InvalidAlgorithmParameterException {
        long result = 0;

        String algLowerCase = algorithm.toLowerCase();
        if (algLowerCase.equals("xor")) {
            result = 2147488258L;
            blockSize_ = 0;
        } else if (algLowerCase.startsWith("aes")) {
            blockSize_ = 16;
            // indexOf returns -1 when there is no '/', so start becomes 0. That is why start == 0
            // means no mode was given.
            int start = algLowerCase.indexOf('/') + 1;
            if (!(start == 0)) {
                String remaining = algLowerCase.substring(start);
                if (remaining.startsWith("cbc")) {
                    result = PKCS11Constants.CKM_AES_CBC;
                } else if (remaining.startsWith("ecb")) {
                    result = PKCS11Constants.CKM_AES_ECB;
                } // else | not cbc and not ecb; must be either specified as number or is an error.

                // A PKCS5 suffix such as "aes/cbc/pkcs5padding" switches this cipher to software
                // padding for this init.
                if (remaining.toLowerCase().endsWith(PKCS5_PADDING.toLowerCase())) {
                    padding_ = PKCS5_PADDING;
                }
            } else {
                // no mode given; AES CBC is used
                return PKCS11Constants.CKM_AES_CBC;
            }
            try {
                // This parses the original string, not the lower-cased one. When that string is
                // not a number, the exception is swallowed and the CBC or ECB code chosen above is
                // kept.
                result = Long.parseLong(algorithm);
            } catch (Exception e) {
            }
        } // else | not a supported symmetric cipher

        // A result of 0 means nothing matched, which covers unknown names and "aes/xyz" strings
        // that are not numbers.
        if (result == 0) {
            throw new InvalidAlgorithmParameterException("Invalid symmectric cipher: " + algorithm);
        } // else | result is a valid value

        return result;
    }

    /**
     * Initializes the operation for the current PKCS#11 ECIES operation.
     * 
     * @throws InvalidAlgorithmParameterException
     *                     if the block cipher mode or padding cannot be used with this
     *                     cipher
     * @throws InvalidKeyException
     *                     if this cipher does not work with the key
     */
    protected void initializePkcs11Operation()
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        // The session must exist before any of the token init calls below.
        initializeSession();

        try {
            iaik.pkcs.pkcs11.objects.Key pkcs11Key = this.key_.getKeyObject();
            // The token operation depends on the key type. A public key in decrypt mode uses
            // verifyRecover, and a private key in encrypt mode uses sign. pkcs11Operation_ records
            // which of these was chosen so that pkcs11DoFinal calls the matching finish method.
            if (this.operationMode_ == Cipher.DECRYPT_MODE) {
                if (pkcs11Key instanceof PublicKey) {
                    this.session_.verifyRecoverInit(this.mechanism_, pkcs11Key);
                    this.pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
                } else {
                    this.session_.decryptInit(this.mechanism_, this.key_
                            .getKeyObject());
                    this.pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
                }
            } else if (this.operationMode_ == Cipher.ENCRYPT_MODE) {
                if (pkcs11Key instanceof PrivateKey) {
                    this.session_.signInit(this.mechanism_, pkcs11Key);
                    this.pkcs11Operation_ = PKCS11_OPERATION_SIGN_VERIFY;
                } else {
                    this.session_.encryptInit(this.mechanism_, pkcs11Key);
                    this.pkcs11Operation_ = PKCS11_OPERATION_ENCRYPT_DECRYPT;
                }
            }
        } catch (TokenException te) {
            throw new InvalidKeyException(
                    "Error initializing the PKCS#11 ECIES cipher: " + te);
        }

        // Marking the operation initialized stops update and doFinal from running the token init a
        // second time.
        this.updateUsed_ = false;
        this.pkcs11OperationInitialized_ = true;
    }

    /**
     * {@inheritDoc}
     */
    protected String getAlgorithmName() {
        return CIPHER_NAME;
    }

    /**
     * {@inheritDoc}
     */
    protected int pkcs11GetBlockSize() {
        return blockSize_;
    }

    /**
     * {@inheritDoc}
     */
    protected Mechanism getDefaultMechanism() {
        return DEFAULT_MECHANISM;
    }

    /**
     * {@inheritDoc}
     */
    protected String getDefaultMode() {
        return DEFAULT_MODE;
    }

    /**
     * {@inheritDoc}
     */
    protected String getDefaultPadding() {
        return DEFAULT_PADDING;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isModeSupported(String mode) {
        if ((mode != null) && (mode.equals("CBC") || mode.equals("ECB"))) {
            return true;
        } // else | not a supported cipher mode

        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected boolean isPaddingSupported(String padding) {
        if ((padding != null)
                && (padding.equals(PKCS5_PADDING) || padding
                        .equals(DEFAULT_PADDING))) {
            return true;
        } // else | not a supported padding

        return false;
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     * 
     * @return always <code>null</code>; the input is buffered until
     *         {@link #pkcs11DoFinal(byte[], int, int)} is called.
     */
    protected byte[] pkcs11Update(byte[] data, int offset, int length) {
        // Input is only buffered here and nothing is sent to the token. Callers therefore always
        // get null, and all output comes from doFinal.
        if (this.initialized_ && (this.key_ != null)) {
            // state is correct
            if (data == null) {
                throw new NullPointerException(
                        "Argument \"data\" must not be null.");
            } // else | input is not null

            // This check does not detect a negative offset or length, and it reports a bounds
            // error as NullPointerException.
            if ((offset + length) > data.length) {
                throw new NullPointerException(
                        "Arguments must satisfy ((offset + length) <= data.length).");
            } // else | array bounds are ok

            // The token operation is set up on the first update after init or after a previous
            // doFinal. If setup fails, the token operation is finalized before the exception is
            // thrown.
            if (!this.pkcs11OperationInitialized_) {
                // init intermediate or final stage; reinitialize PKCS#11
                // operation for operation
                try {
                    initializePkcs11Operation();
                } catch (InvalidKeyException ike) {
                    finalizePkcs11Operation();
                    throw new IAIKPkcs11Exception(
                            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                                    + ike);
                } catch (InvalidAlgorithmParameterException iape) {
                    finalizePkcs11Operation();
                    throw new IAIKPkcs11Exception(
                            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                                    + iape);
                }
            } // else | nothing to do; we already are initialized

            this.buffer_.write(data, offset, length);
            return null;
        } // end if: state is correct
        else {
            // state has not been initialized
            throw new IllegalStateException("Cipher not initialized.");
        } // end else: state has not been initialized
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected byte[] pkcs11DoFinal(byte[] input, int inputOffset,
            int inputLength) throws BadPaddingException,
            IllegalBlockSizeException {
        // A null input is allowed, and in that case only the buffered data is processed.
        if (this.initialized_ && (this.key_ != null)) {
            // state is correct
            if ((input != null)
                    && ((inputOffset + inputLength) > input.length)) {
                throw new NullPointerException(
                        "Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
            } // else | array bounds are ok

            if (!this.pkcs11OperationInitialized_) {
                // init intermediate or final stage; reinitialize PKCS#11
                // operation for operation
                try {
                    initializePkcs11Operation();
                } catch (InvalidKeyException ike) {
                    finalizePkcs11Operation();
                    throw new IAIKPkcs11Exception(
                            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                                    + ike);
                } catch (InvalidAlgorithmParameterException iape) {
                    finalizePkcs11Operation();
                    throw new IAIKPkcs11Exception(
                            "Could not reinitialize PKCS#11 cipher for next cipher operation: "
                                    + iape);
                }
            } // else | nothing to do; we already are initialized

            if (input != null) {
                this.buffer_.write(input, inputOffset, inputLength);
            } // else | no input data
            byte[] lastInput;
            // Padding is added in software, and only when encrypting. For example, a 20-byte message
            // with a 16-byte block size is padded to 32 bytes. With XOR, blockSize_ is 0.
            if (padding_.equals(PKCS5_PADDING) && operationMode_ == Cipher.ENCRYPT_MODE) {
                Padding pad = new PKCS5Padding();
                pad.blockSize_ = blockSize_;
                byte[] bufferedInput = buffer_.toByteArray();
                lastInput = pad.pad(bufferedInput, 0, bufferedInput.length);
            } else {
                lastInput = buffer_.toByteArray();
            }
            // The buffer is cleared before the token call, so a failed call does not leave stale
            // data behind for the next message.
            this.buffer_.reset();
            byte[] result;
            try {
                if (operationMode_ == Cipher.ENCRYPT_MODE) {
                    if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY)
                        result = this.session_.sign(lastInput);
                    else result = this.session_.encrypt(lastInput);
                } else if (operationMode_ == Cipher.DECRYPT_MODE) {
                    if (pkcs11Operation_ == PKCS11_OPERATION_SIGN_VERIFY)
                        result = this.session_.verifyRecover(lastInput);
                    else result = this.session_.decrypt(lastInput);
                } else {
                    throw new UnsupportedOperationException(
                            "Method only supported in state encrypt or decrypt.");
                }
                // Clearing this flag makes the next update or doFinal run the token init again for
                // a new message.
                this.pkcs11OperationInitialized_ = false;
            } catch (TokenException te) {
                throw new IAIKPkcs11Exception(
                        "Error finishing cipher operation: " + te);
            } finally {
                // The token operation is finalized whether the call succeeded or failed.
                this.finalizePkcs11Operation();
            }
            // Padding is removed when decrypting, which reverses the padding added when encrypting.
            if (padding_.endsWith(PKCS5_PADDING) && operationMode_ == Cipher.DECRYPT_MODE) {
                Padding pad = new PKCS5Padding();
                pad.blockSize_ = blockSize_;
                result = pad.unpad(result, 0, result.length);
            }
            return result;
        } // end if: state is correct
        else {
            // state has not been initialized
            throw new IllegalStateException("Cipher not initialized.");
        } // end else: state has not been initialized
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected Mechanism getMechanism() {
        // check if mode or padding has changed
        if (this.modeChanged_ || this.paddingChanged_) {
            try {
                this.mechanism_ = getMechanismForModeAndPadding();
            } catch (NoSuchAlgorithmException nsae) {
                this.mechanism_ = null;
            } // end catch: invalid mode/padding combination

            this.modeChanged_ = false;
            this.paddingChanged_ = false;
        } // end if: mode or padding has changed
        return this.mechanism_;
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected Mechanism getMechanismForModeAndPadding()
            throws NoSuchAlgorithmException {
        return null;
    }

}
