/*
 * Binds single DES to PKCS#11 mechanisms, offering ECB as default plus CBC with and without PKCS#5
 * padding, an 8-byte block and a fixed key size. Keys pass only when they are IAIKPKCS11SecretKey
 * wrappers holding a DESSecretKey; unlike the CAST classes, the key size does not read the token
 * object at all.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

public class DesCipher extends BlockCipher {

  protected static final String CIPHER_NAME = "DES";

  // CKM_DES_ECB
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(289L);

  /**
   * One static table for all DesCipher instances, lazily created by getModePaddingMechanisms.
   */
  protected static Hashtable<String,Mechanism> cipherModePaddingMechansims_;

  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // Lazily created array, returned unchanged on every later call while the inherited field
      // holds it.
      usedMechanisms_ = new Mechanism[] { Mechanism.get(293L),   // CKM_DES_CBC_PAD
                                          Mechanism.get(289L),   // CKM_DES_ECB
                                          Mechanism.get(290L) }; // CKM_DES_CBC
    }
    return usedMechanisms_;
  }

  protected void checkKeyObject (Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      // Null fails with NullPointerException; only a non-null key of another type reaches the
      // InvalidKeyException.
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof DESSecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type DESSecretKey");
    }
  }

  protected String getAlgorithmName () {
    return CIPHER_NAME;
  }

  protected Hashtable<String, Mechanism> getModePaddingMechanisms () {
    if (cipherModePaddingMechansims_ == null) {
      // The static field receives the table only after all three lowercase mode/padding entries
      // are added, and lookups must use those exact lowercase strings.
      Hashtable<String, Mechanism> cipherModePaddingMechansims = new Hashtable<String, Mechanism>(3);
      cipherModePaddingMechansims.put("ecb/nopadding", Mechanism.get(289L));
      cipherModePaddingMechansims.put("cbc/nopadding", Mechanism.get(290L));
      cipherModePaddingMechansims.put("cbc/pkcs5padding", Mechanism.get(293L));
      cipherModePaddingMechansims_ = cipherModePaddingMechansims;
    }
    return cipherModePaddingMechansims_;
  }

  protected Mechanism getDefaultMechanism () {
    return DEFAULT_MECHANISM;
  }

  protected int pkcs11GetOutputSize (int inputLen) {
    if (inputLen >= 0) {
      // Returns inputLen + 15, so 24 bytes gives 39; negative lengths give -1.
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
      if (keyObject instanceof DESSecretKey) {
        // Fixed at 56 bits for every DESSecretKey, without consulting the key object's attributes.
        return 56;
      } else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a DES secret key but contains: " + keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }
  }

  protected int pkcs11GetBlockSize () {
    return 8;
  }
}
