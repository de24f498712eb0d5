/*
 * Maps the CAST3 block cipher onto PKCS#11 mechanisms by overriding BlockCipher's hooks for the
 * algorithm name, the default ECB mechanism, the mode/padding table, the key checks, the
 * output-size bound and the 8-byte block size. Keys are accepted only as IAIKPKCS11SecretKey
 * wrappers around a CAST3SecretKey, and the key size in bits is derived from the token object's
 * value length in bytes.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

public class Cast3Cipher extends BlockCipher {

  protected static final String CIPHER_NAME = "CAST3";

  // CKM_CAST3_ECB
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(785L);

  /**
   * Declared static in this class, so every Cast3Cipher shares one table, kept apart from the
   * tables of the sibling cipher classes; it stays null until getModePaddingMechanisms first runs.
   */
  protected static Hashtable<String,Mechanism> cipherModePaddingMechansims_;

  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // Built on the first call and reused while the inherited field stays set; the order here is
      // CBC_PAD, ECB, CBC, which differs from the order the mode table is filled in.
      usedMechanisms_ = new Mechanism[] { Mechanism.get(789L),   // CKM_CAST3_CBC_PAD
                                          Mechanism.get(785L),   // CKM_CAST3_ECB
                                          Mechanism.get(786L) }; // CKM_CAST3_CBC
    }
    return usedMechanisms_;
  }

  protected void checkKeyObject (Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      // A null argument raises NullPointerException rather than InvalidKeyException, so a caller
      // catching only the checked exception will not handle it.
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof CAST3SecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CAST3SecretKey");
    }
  }

  protected String getAlgorithmName () {
    return CIPHER_NAME;
  }

  protected Hashtable<String, Mechanism> getModePaddingMechanisms () {
    if (cipherModePaddingMechansims_ == null) {
      // The table is filled in a local variable and assigned to the static field only after all
      // three entries are in; keys are lowercase "mode/padding" strings and Hashtable matching is
      // case-sensitive, so a lookup must use exactly this form.
      Hashtable<String, Mechanism> cipherModePaddingMechansims = new Hashtable<String, Mechanism>(3);
      cipherModePaddingMechansims.put("ecb/nopadding", Mechanism.get(785L));
      cipherModePaddingMechansims.put("cbc/nopadding", Mechanism.get(786L));
      cipherModePaddingMechansims.put("cbc/pkcs5padding", Mechanism.get(789L));
      cipherModePaddingMechansims_ = cipherModePaddingMechansims;
    }
    return cipherModePaddingMechansims_;
  }

  protected Mechanism getDefaultMechanism () {
    return DEFAULT_MECHANISM;
  }

  protected int pkcs11GetOutputSize (int inputLen) {
    if (inputLen >= 0) {
      // Adds 15 to the input length, e.g. 16 bytes gives 31; a negative length yields -1 instead.
      return inputLen + 15;
    }
    return -1;
  }

  protected int pkcs11GetKeySize (java.security.Key key) throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    if (key instanceof IAIKPKCS11SecretKey) {
      SecretKey keyObject = (SecretKey)  ((IAIKPKCS11SecretKey) key).getKeyObject();
      if (keyObject instanceof  CAST3SecretKey) {
        CAST3SecretKey cast3Key = (CAST3SecretKey) keyObject;
        // The value length counts bytes, so shifting left by 3 multiplies by 8: a 16-byte key
        // gives 16 << 3 = 128 bits.
        return cast3Key.getValueLen().getLongValue().intValue() << 3; // bits = bytes * 8
      } else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST3 secret key but contains: " + keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }
  }

  protected int pkcs11GetBlockSize () {
    return 8;
  }
}
