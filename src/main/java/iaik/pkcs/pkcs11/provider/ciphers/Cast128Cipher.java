package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * This class contains common functionality used by the CAST128 ciphers.
 */
public class Cast128Cipher
    extends BlockCipher
{

  /**
   * The name of this Cipher implementation.
   */
  protected static final String CIPHER_NAME = "CAST128";

  /**
   * The default mechanism for this cipher.
   */
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(801L);

  /**
   * The mode/padding to mechanism mappings of this cipher.
   */
  protected static Hashtable cipherModePaddingMechansims_;

  /**
   * Return the mechanisms used by this Cipher.
   *
   * @return  The used mechanisms.
   */
  protected Mechanism[] getUsedMechanisms()
  {
    // The order is CBC with padding, ECB, then raw CBC, and it must line up row by row with
    // getUsedMechanismFeatures in BlockCipher.
    if (this.usedMechanisms_ == null) {
      Mechanism cbcPadMechanism = Mechanism.get(805L);
      Mechanism ecbMechanism = Mechanism.get(801L);

      this.usedMechanisms_ = new Mechanism[] { cbcPadMechanism, ecbMechanism,
          Mechanism.get(802L) };
    }
    return this.usedMechanisms_;
  }

  /**
   * This method tests whether the given keyObject is applicable for this CipherSpi.
   *
   * @param   keyObject
   *          The Key object to test. Must not be null.
   * @exception InvalidKeyException
   *            Gets thrown if keyObject is not a CAST5SecretKey or CAST128SecretKey.
   */
  protected void checkKeyObject(Key keyObject)
      throws InvalidKeyException
  {
    if (keyObject == null) {
      throw new NullPointerException("Argument \"keyObject\" must not be null.");
    }

    // Both CAST5 and CAST128 key objects are accepted, so either token key type works with this
    // cipher.
    if ((keyObject instanceof CAST5SecretKey == false) &&
        (keyObject instanceof CAST128SecretKey == false)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey "
          + "must be of type CAST5SecretKey or CAST128SecretKey");
    }
  }

  /**
   * Returns the name of this cipher algorithm.
   *
   * @return  A String representation of this cipher algorithm name.
   */
  protected String getAlgorithmName()
  {
    return CIPHER_NAME;
  }

  /**
   * Return the mode/padding mechanism combinations supported by this cipher.
   *
   * @return The the mode/padding mechanism combinations supported by this cipher.
   */
  protected Hashtable getModePaddingMechanisms()
  {
    // The table is static and shared by every instance. getMechanismForModeAndPadding clones
    // entries before setting parameters on them.
    if (cipherModePaddingMechansims_ == null) {
      Hashtable newCipherModePaddingMechanisms = new Hashtable(128);
      newCipherModePaddingMechanisms.put("ecb/nopadding", Mechanism.get(801L));
      newCipherModePaddingMechanisms.put("cbc/nopadding", Mechanism.get(802L));
      newCipherModePaddingMechanisms.put("cbc/pkcs5padding", Mechanism.get(805L));
      cipherModePaddingMechansims_ = newCipherModePaddingMechanisms;
    }
    return cipherModePaddingMechansims_;
  }

  /**
   * Returns the PKCS#11 default mechanism for  of this CipherSpi.
   *
   * @return  The default mechanism of this CipherSpi.
   */
  protected Mechanism getDefaultMechanism()
  {
    return DEFAULT_MECHANISM;
  }

  /**
   * Returns the maximum output size for the given input length.
   *
   * @param   inputLen
   *          the size of the input.
   * @return  The maximum output size, or -1 for a negative input length.
   */
  protected int pkcs11GetOutputSize(int inputLen)
  {
    // The output is at most the input plus padding of up to two 8-byte blocks minus one. For
    // example, inputLen 10 gives 25.
    int result = -1;

    if (inputLen >= 0) {
      result = inputLen + 15;
    }
    return result;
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
  protected int pkcs11GetKeySize(java.security.Key key)
      throws InvalidKeyException
  {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int keySize;

    if (key instanceof IAIKPKCS11SecretKey) {
      // The cast to SecretKey runs before any type check. A non-secret key object throws
      // ClassCastException rather than InvalidKeyException.
      SecretKey secretKey = (SecretKey) ((IAIKPKCS11SecretKey) key).getKeyObject();

      if (secretKey instanceof CAST5SecretKey) {
        CAST5SecretKey cast5Key = (CAST5SecretKey) secretKey;
        // The value length is in bytes, so shifting left by 3 gives bits. For example, 16 bytes
        // give 128.
        keySize = ((cast5Key.getValueLen()).getLongValue()).intValue() << 3;
      }
      else if (secretKey instanceof CAST128SecretKey) {
        CAST128SecretKey cast128Key = (CAST128SecretKey) secretKey;
        keySize = ((cast128Key.getValueLen()).getLongValue()).intValue() << 3;
      }
      else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain "
            + "a CAST128 secret key but contains: " + secretKey.toString());
      }
    }
    else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey "
          + "but it is: " + key.toString());
    }

    return keySize;
  }

  /**
   * Get the block size of the block cipher. If the actual block size
   * is unknown/unbound/ not applicable the method must return -1.
   *
   * @return  the block size of the block cipher.
   */
  protected int pkcs11GetBlockSize()
  {
    // CAST128 has a block size of 64 bits
    return 8;
  }
}
