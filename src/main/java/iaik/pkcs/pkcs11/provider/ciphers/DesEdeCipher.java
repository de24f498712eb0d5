/*
 * Binds Triple DES to PKCS#11 mechanisms with ECB as default, CBC with and without PKCS#5 padding,
 * and an 8-byte block. It is the one class here that accepts two key types, DES2SecretKey and
 * DES3SecretKey, inside an IAIKPKCS11SecretKey, and it reports a fixed bit size for each instead
 * of reading the key length from the token object.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.util.Hashtable;

public class DesEdeCipher extends BlockCipher {

  protected static final String CIPHER_NAME = "DESede";

  // CKM_DES3_ECB
  protected static final Mechanism DEFAULT_MECHANISM = Mechanism.get(306L);

  /**
   * Static table shared by all DesEdeCipher instances; null until getModePaddingMechanisms builds
   * it.
   */
  protected static Hashtable<String,Mechanism> cipherModePaddingMechansims_;

  protected Mechanism[] getUsedMechanisms () {
    if (usedMechanisms_ == null) {
      // Built once and then reused; CBC_PAD comes first, ahead of ECB and CBC.
      usedMechanisms_ = new Mechanism[] { Mechanism.get(310L),   // CKM_DES3_CBC_PAD
                                          Mechanism.get(306L),   // CKM_DES3_ECB
                                          Mechanism.get(307L) }; // CKM_DES3_CBC
    }
    return usedMechanisms_;
  }

  protected void checkKeyObject (Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException ("Argument \"keyObject\" must not be null.");
    }
    // The key passes if it is either a DES3SecretKey or a DES2SecretKey; only a key of neither
    // type fails this test.
    if ((!(keyObject instanceof DES3SecretKey)) && (!(keyObject instanceof DES2SecretKey))) {
      throw new InvalidKeyException("PKCS#11 key object inside IAIKPKCS11SecretKey must be of type DES2SecretKey or DES3SecretKey");
    }
  }

  protected String getAlgorithmName () {
    return CIPHER_NAME;
  }

  protected Hashtable<String, Mechanism> getModePaddingMechanisms () {
    if (cipherModePaddingMechansims_ == null) {
      // Filled locally and assigned to the static field after the three entries are in; keys are
      // lowercase and matched case-sensitively.
      Hashtable<String, Mechanism> cipherModePaddingMechansims = new Hashtable<String, Mechanism>(3);
      cipherModePaddingMechansims.put("ecb/nopadding", Mechanism.get(306L));
      cipherModePaddingMechansims.put("cbc/nopadding", Mechanism.get(307L));
      cipherModePaddingMechansims.put("cbc/pkcs5padding", Mechanism.get(310L));
      cipherModePaddingMechansims_ = cipherModePaddingMechansims;
    }
    return cipherModePaddingMechansims_;
  }

  protected Mechanism getDefaultMechanism () {
    return DEFAULT_MECHANISM;
  }

  protected int pkcs11GetOutputSize (int inputLen) {
    if (inputLen >= 0) {
      // inputLen + 15, e.g. 32 bytes gives 47; a negative length returns -1.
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
      // DES3 is tested first and yields 168 bits (three 56-bit parts); a DES2 key yields 112 (two
      // parts).
      if (keyObject instanceof DES3SecretKey) {
        return 168;
      } else if (keyObject instanceof DES2SecretKey) {
        return 112;
      } else {
        // Reached for any other key type, and the message names DES3 even though DES2 keys are
        // also accepted.
        throw new InvalidKeyException("The provided IAIKPKCS11SecretKey must contain a DES3 secret key but contains: " + keyObject.toString());
      }
    } else {
      throw new InvalidKeyException("The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString());
    }
  }

  protected int pkcs11GetBlockSize () {
    return 8;
  }
}
