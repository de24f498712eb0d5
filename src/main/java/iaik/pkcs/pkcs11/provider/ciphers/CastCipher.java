/*
 * Adapts the CAST block cipher to PKCS#11 in the same shape as the other BlockCipher subclasses
 * here: it names the algorithm, offers ECB as default, maps three mode/padding strings to CAST
 * mechanisms and fixes the block at 8 bytes. Keys must be IAIKPKCS11SecretKey objects wrapping a
 * CASTSecretKey, and the reported key size comes from that object's byte length.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

public class CastCipher extends BlockCipher {

  protected static final String CIPHER_NAME = "CAST";

  // CKM_CAST_ECB
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(769L);

  /**
   * Static and private to this class's hierarchy level, so all CastCipher instances share it; null
   * until the first call of getModePaddingMechanisms.
   */
  protected static Hashtable<String,Mechanism> cipherModePaddingMechansims_;

  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // Created once on first use; later calls return the same array as long as the inherited
      // field is not reset.
      usedMechanisms_ = new Mechanism[] { Mechanism.get(773L),   // CKM_CAST_CBC_PAD
                                          Mechanism.get(769L),   // CKM_CAST_ECB
                                          Mechanism.get(770L) }; // CKM_CAST_CBC
    }
    return usedMechanisms_;
  }

  protected String getAlgorithmName () {
    return CIPHER_NAME;
  }

  protected void checkKeyObject (Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      // Null is rejected with an unchecked NullPointerException before the type test, so the
      // InvalidKeyException below only reports a non-null key of the wrong type.
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    }
    if (!(keyObject instanceof CASTSecretKey)) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CASTSecretKey");
    }
  }

  protected Hashtable<String, Mechanism> getModePaddingMechanisms () {
    if (cipherModePaddingMechansims_ == null) {
      // Entries go into a local table first, and the static field is set only once all three
      // mappings are present; the lowercase keys must be matched exactly, as Hashtable compares
      // strings case-sensitively.
      Hashtable<String, Mechanism> cipherModePaddingMechansims = new Hashtable<String, Mechanism>(3);
      cipherModePaddingMechansims.put("ecb/nopadding", Mechanism.get(769L));
      cipherModePaddingMechansims.put("cbc/nopadding", Mechanism.get(770L));
      cipherModePaddingMechansims.put("cbc/pkcs5padding", Mechanism.get(773L));
      cipherModePaddingMechansims_ = cipherModePaddingMechansims;
    }
    return cipherModePaddingMechansims_;
  }

  protected Mechanism getDefaultMechanism () {
    return DEFAULT_MECHANISM;
  }

  protected int pkcs11GetOutputSize (int inputLen) {
    if (inputLen >= 0) {
      // Result is inputLen + 15, e.g. 8 bytes gives 23; a negative inputLen returns -1.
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
      if (keyObject instanceof CASTSecretKey) {
        CASTSecretKey castKey = (CASTSecretKey) keyObject;
        // Converts the stored byte count to bits: a 5-byte key gives 5 << 3 = 40.
        return castKey.getValueLen().getLongValue().intValue() << 3; // bits=bytes*8
      } else {
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a CAST secret key but contains: " + keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }
  }

  protected int pkcs11GetBlockSize () {
    return 8;
  }
}
