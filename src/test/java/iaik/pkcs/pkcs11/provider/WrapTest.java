/*
 * Checks key wrapping and unwrapping through the provider against the SoftHSM token, with the
 * JDK's SunJCE provider as an independent reference. Before each test, open adds a fresh provider
 * and generates an RSA key pair with it; close discards that provider after the test. Known AES
 * key values from seeded bytes are brought onto the token by RSA-encrypting them with the public
 * key and unwrapping them with the private key. assertKeyValue then proves what value a token key
 * holds without reading it out.
 */
package iaik.pkcs.pkcs11.provider;

import static iaik.pkcs.pkcs11.provider.TestToken.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.provider.ciphers.PKCS11UnwrapKeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sun.security.pkcs11.wrapper.PKCS11Constants;

public class WrapTest
{
  /**
   * Replaced for each test by open; close discards it.
   */
  private IAIKPkcs11 provider;
  private KeyPair rsa;

  @Before
  public void open() throws Exception
  {
    provider = TestToken.open();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    // A 1024-bit modulus makes every RSA ciphertext and wrapped key 128 bytes, the length used for
    // the bad input in wrapAndUnwrapRules.
    generator.initialize(1024);
    rsa = generator.generateKeyPair();
  }

  @After
  public void close()
  {
    TestToken.close(provider);
  }

  /** An AES key template; SoftHSM makes keys unextractable unless the template asks otherwise. */
  private static AESSecretKey aesTemplate(boolean extractable)
  {
    AESSecretKey template = new AESSecretKey();
    ((BooleanAttribute) template.getAttributeTable().get(PKCS11Constants.CKA_EXTRACTABLE))
      .setBooleanValue(extractable);
    return template;
  }

  /** Unwraps RSA-wrapped AES key bytes onto the token with the token's private key. */
  private Key unwrapWithRsa(byte[] wrapped, PKCS11UnwrapKeySpec spec) throws Exception
  {
    // The spec's template sets the attributes of the created key; wrapAndUnwrapRules also passes
    // null here.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    cipher.init(Cipher.UNWRAP_MODE, rsa.getPrivate(), spec);
    return cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
  }

  private byte[] rsaEncrypt(byte[] value) throws Exception
  {
    // Plain PKCS#1 encryption of the raw key bytes gives the same format that an RSA wrap
    // produces, so unwrapWithRsa accepts it.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    return cipher.doFinal(value);
  }

  /** The token encrypts a zero block with the key; the JDK decrypts it with the expected value. */
  private void assertKeyValue(byte[] value, Key key) throws Exception
  {
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    Cipher jdk = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
    jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(value, "AES"));
    // AES_key(0) decrypted with value gives the zero block back only if the token key and value
    // are the same key, apart from negligible chance.
    assertArrayEquals(new byte[16], jdk.doFinal(cipher.doFinal(new byte[16])));
  }

  @Test
  public void wrapsWithRsaAndAesAndUnwrapsOntoTheToken() throws Exception
  {
    // Seeds 1, 2 and 3 give three distinct 16-byte values that are the same on every run.
    byte[] value = bytes(16, 1), wrapperValue = bytes(16, 2), iv = bytes(16, 3);
    // Extractable, because the RSA wrap and the AES wrap below both export this key.
    Key key = unwrapWithRsa(rsaEncrypt(value), new PKCS11UnwrapKeySpec(aesTemplate(true)));
    Key wrapper = unwrapWithRsa(rsaEncrypt(wrapperValue), new PKCS11UnwrapKeySpec(new AESSecretKey()));

    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    rsaCipher.init(Cipher.WRAP_MODE, rsa.getPublic());
    // Round trip: the key wrapped with RSA must unwrap into a new token key object with the
    // original value.
    Key unwrapped = unwrapWithRsa(rsaCipher.wrap(key), new PKCS11UnwrapKeySpec(new AESSecretKey()));
    assertTrue(unwrapped instanceof IAIKPKCS11SecretKey);
    assertKeyValue(value, unwrapped);

    Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding", provider);
    aesCipher.init(Cipher.WRAP_MODE, wrapper, new IvParameterSpec(iv));
    Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
    jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapperValue, "AES"), new IvParameterSpec(iv));
    // A 16-byte key is exactly one AES block, so CBC without padding gives one block. SunJCE
    // decrypting it with wrapperValue and the same IV must give the raw key value.
    assertArrayEquals(value, jdk.doFinal(aesCipher.wrap(key)));
  }

  @Test
  public void wrapAndUnwrapRules() throws Exception
  {
    byte[] value = bytes(16, 4);
    Key key = unwrapWithRsa(rsaEncrypt(value), new PKCS11UnwrapKeySpec(aesTemplate(false)));

    // without a spec the template holds the class and the key type of the algorithm name
    assertKeyValue(value, unwrapWithRsa(rsaEncrypt(value), null));
    // Zero raised to the private exponent is zero, so decryption yields an all-zero block with no
    // PKCS#1 header, and the token's error surfaces as IAIKPkcs11Exception.
    assertThrows(IAIKPkcs11Exception.class,
      () -> unwrapWithRsa(new byte[128], new PKCS11UnwrapKeySpec(new AESSecretKey())));

    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    rsaCipher.init(Cipher.WRAP_MODE, rsa.getPublic());
    // A plain SecretKeySpec is not a key on the token and is rejected as InvalidKeyException.
    assertThrows(InvalidKeyException.class, () -> rsaCipher.wrap(new SecretKeySpec(value, "AES")));
    IAIKPkcs11Exception unextractable = assertThrows(IAIKPkcs11Exception.class, () -> rsaCipher.wrap(key));
    assertTrue(unextractable.getMessage(), unextractable.getMessage().contains("CKR_KEY_UNEXTRACTABLE"));

    // ISO10126 padding is refused for wrapping already at init.
    assertThrows(InvalidKeyException.class,
      () -> Cipher.getInstance("AES/ECB/ISO10126Padding", provider).init(Cipher.WRAP_MODE, key));

    // SoftHSM unwraps with none of the AES cipher's mechanisms; CKR_MECHANISM_INVALID is reported so
    Cipher aesCipher = Cipher.getInstance("AES/CBC/NoPadding", provider);
    // init is accepted here; the missing mechanism shows only when unwrap runs, which is why the
    // assertion wraps the unwrap call.
    aesCipher.init(Cipher.UNWRAP_MODE, key,
      new PKCS11UnwrapKeySpec(new AESSecretKey(), new IvParameterSpec(new byte[16])));
    assertThrows(NoSuchAlgorithmException.class, () -> aesCipher.unwrap(new byte[16], "AES", Cipher.SECRET_KEY));
  }
}
