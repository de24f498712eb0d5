package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents the AES block cipher using PKCS#11 mechanisms.
 */
public class AesCipher extends BlockCipher {

  protected static final String CIPHER_NAME = "AES";

  protected static final Mechanism DEFAULT_MECHANISM = Mechanism
      .get(PKCS11Constants.CKM_AES_ECB);

  protected static Vector supportedModes_ = null;

  protected static Hashtable cipherModePaddingMechansims_ = null;

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms () {
    // The array is built lazily and is not synchronized, so two threads may both build it; the
    // results are the same either way.
    if (usedMechanisms_ == null) {
      usedMechanisms_ = new Mechanism[] {
          Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD),
          Mechanism.get(PKCS11Constants.CKM_AES_ECB),
          Mechanism.get(PKCS11Constants.CKM_AES_CBC),
          Mechanism.get(PKCS11Constants.CKM_AES_GCM),
          Mechanism.get(PKCS11Constants.CKM_AES_CCM) };
    }
    return usedMechanisms_;
  }

  /**
   * We need always both: Encrypt and Decrypt.
   * 
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getUsedMechanismFeatures()
   */
  protected MechanismInfo[][] getUsedMechanismFeatures () {
    if (usedMechanismInfos_ == null) {
      MechanismInfo encryptInfo = new MechanismInfo();
      encryptInfo.setEncrypt(true);
      MechanismInfo decryptInfo = new MechanismInfo();
      decryptInfo.setDecrypt(true);
      // Each row matches the mechanism at the same index in getUsedMechanisms and asks for both
      // encrypt and decrypt, so the two arrays must keep the same length and order.
      usedMechanismInfos_ = new MechanismInfo[][] {
          { encryptInfo, decryptInfo }, { encryptInfo, decryptInfo },
          { encryptInfo, decryptInfo }, { encryptInfo, decryptInfo },
          { encryptInfo, decryptInfo } };
    }
    return usedMechanismInfos_;
  }

  /**
   * These ciphers can only accept AES secret keys.
   * 
   * @param keyObject
   *          the key object for check.
   * @exception InvalidKeyException
   *              if the given key is not an AES secret key.
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#checkKeyObject(iaik.pkcs.pkcs11.objects.Key)
   */
  protected void checkKeyObject (Key keyObject)
      throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof AESSecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside "
          + "IAIKPKCS11SecretKey must be of type AESSecretKey");
    }
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.MechanisedEngineClass#getAlgorithmName()
   */
  protected String getAlgorithmName () {
    return CIPHER_NAME;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getModePaddingMechanisms()
   */
  protected Hashtable getModePaddingMechanisms () {
    // The keys are lower-case "mode/padding" strings, so lookups must lower-case their input. Only
    // CBC has a padded variant.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable t = new Hashtable(5);
      t.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_ECB));
      t.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_CBC));
      t.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD));
      t.put("gcm/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_GCM));
      t.put("ccm/nopadding", Mechanism.get(PKCS11Constants.CKM_AES_CCM));
      cipherModePaddingMechansims_ = t;
    }
    return cipherModePaddingMechansims_;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#getDefaultMechanism()
   */
  protected Mechanism getDefaultMechanism () {
    return DEFAULT_MECHANISM;
  }

  /**
   * Gets the output size for the given input size.
   * 
   * @param inputLen
   *          the size of the input.
   * @return the output size, or -1 for a negative input size.
   * @see iaik.pkcs.pkcs11.provider.ciphers.PKCS11Cipher#pkcs11GetOutputSize(int)
   */
  protected int pkcs11GetOutputSize (int inputLen) {
    int size = -1;
    
    if (inputLen >= 0) {
      // Example: 20 input bytes give 51. This allows up to two extra blocks of 16 bytes minus one,
      // which covers bytes held back by an earlier update plus PKCS#5 padding.
      size = inputLen + 31;
    }
    return size;
  }

  /**
   * The given key must be an IAIKPKCS11SecretKey and it must contain an AES
   * key.
   * 
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#engineGetKeySize(java.security.Key)
   * @param key
   *          the key for which the secret key size in bit is returned.
   * @return the size of the key in bits (8 for each byte).
   */
  protected int pkcs11GetKeySize (java.security.Key key)
      throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (key instanceof IAIKPKCS11SecretKey) {
      iaik.pkcs.pkcs11.objects.SecretKey keyObject = 
        (SecretKey)((IAIKPKCS11SecretKey)key).getKeyObject();
      if (keyObject instanceof AESSecretKey) {
        // The token stores the value length in bytes, so 16, 24 or 32 bytes become 128, 192 or 256
        // bits.
        return 8 * (((AESSecretKey)keyObject).getValueLen().
          getLongValue().intValue());
      } else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey "
          + "must contain a AES secret key but contains: "
          + keyObject.toString());
      }
    }
    throw new InvalidKeyException(
     "The provided key must be an IAIKPKCS11SecretKey but it is: "
      + key.toString());
  }

  /**
   * AES has a 128 bit block size so we return 16.
   * 
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#pkcs11GetBlockSize()
   */
  protected int pkcs11GetBlockSize () {
    return 16;
  }

  /**
   * We support ECB, CBC, GCM and CCM.
   * 
   * @see iaik.pkcs.pkcs11.provider.ciphers.BlockCipher#isModeSupported(java.lang.String)
   */
  protected boolean isModeSupported (String mode) {
    boolean supported = false;
    if (mode != null) {
      if (supportedModes_ == null) {
        Vector modes = new Vector(4);
        modes.add("ecb");
        modes.add("cbc");
        modes.add("gcm");
        modes.add("ccm");
        supportedModes_ = modes;
      }
      // The mode is lower-cased before the lookup, so "CBC" and "cbc" are treated the same.
      supported = supportedModes_.contains(mode.toLowerCase());
    }
    return supported;
  }

}
