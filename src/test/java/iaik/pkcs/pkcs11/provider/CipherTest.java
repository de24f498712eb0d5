/*
 * Checks the provider's ciphers against the JDK's SunJCE: AES and DESede in ECB and CBC with
 * several paddings, AES-GCM, and RSA with PKCS#1 and OAEP padding. It also checks the exceptions
 * raised for wrong keys, parameters and data. Each test opens the token and generates a fresh
 * 1024-bit RSA pair there. Secret keys reach the token by being RSA-encrypted with its public key
 * and unwrapped with its private key, so the test knows their bytes and can build the same key for
 * the JDK. Results are compared both ways: the token encrypts and the JDK decrypts, then the JDK
 * encrypts and the token decrypts.
 */
package iaik.pkcs.pkcs11.provider;

import static iaik.pkcs.pkcs11.provider.TestToken.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.provider.ciphers.PKCS11GCMParameterSpec;
import iaik.pkcs.pkcs11.provider.ciphers.PKCS11UnwrapKeySpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CipherTest
{
  private IAIKPkcs11 provider;
  /**
   * Made on the token for each test; it carries secret keys onto the token and is the key of the
   * RSA tests.
   */
  private KeyPair rsa;

  @Before
  public void open() throws Exception
  {
    provider = TestToken.open();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    generator.initialize(1024);
    rsa = generator.generateKeyPair();
  }

  @After
  public void close()
  {
    TestToken.close(provider);
  }

  /** A secret key with this value on the token, as a user gets one: RSA-encrypted, then unwrapped. */
  private Key tokenKey(byte[] value, iaik.pkcs.pkcs11.objects.Key template, String algorithm)
    throws Exception
  {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    byte[] wrapped = cipher.doFinal(value);
    // The template fixes the kind of secret key object the unwrap creates on the token, AES or
    // DES3.
    cipher.init(Cipher.UNWRAP_MODE, rsa.getPrivate(), new PKCS11UnwrapKeySpec(template));
    return cipher.unwrap(wrapped, algorithm, Cipher.SECRET_KEY);
  }

  @Test
  public void blockCiphersMatchTheJdk() throws Exception
  {
    for (String algorithm : new String[] { "AES", "DESede" }) {
      boolean aes = algorithm.equals("AES");
      // A 16-byte AES key or a 24-byte three-key DESede key.
      byte[] value = bytes(aes ? 16 : 24, 1);
      Key key = tokenKey(value, aes ? new AESSecretKey() : new DES3SecretKey(), algorithm);
      int block = aes ? 16 : 8;
      for (String transformation : new String[] { "ECB/NoPadding", "CBC/NoPadding", "CBC/PKCS5Padding",
          "ECB/ISO10126Padding", "CBC/ISO10126Padding" }) {
        String name = algorithm + "/" + transformation;
        // NoPadding needs whole blocks, so four blocks (64 bytes for AES, 32 for DESede); the
        // padded modes get 37 bytes, a multiple of neither block size.
        byte[] plain = bytes(transformation.endsWith("/NoPadding") ? 4 * block : 37, 2);
        // ECB takes no IV, so null is passed to init.
        IvParameterSpec iv = transformation.startsWith("CBC") ? new IvParameterSpec(bytes(block, 3)) : null;
        Cipher cipher = Cipher.getInstance(name, provider);
        Cipher jdk = Cipher.getInstance(name, "SunJCE");

        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // two small parts that stay under a block give nothing yet
        assertEquals(name, 0, cipher.update(plain, 0, 3).length);
        // The output of this second update is not asserted, so the test holds whether the provider
        // returns a block here or later; head and tail together are the whole ciphertext.
        byte[] head = cipher.update(plain, 3, 2);
        byte[] tail = cipher.doFinal(plain, 5, plain.length - 5);
        byte[] sealed = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, sealed, head.length, tail.length);
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(value, algorithm), iv);
        assertArrayEquals(name, plain, jdk.doFinal(sealed));

        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(value, algorithm), iv);
        sealed = jdk.doFinal(plain);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // getOutputSize is an upper bound; doFinal returns the count actually written, which is
        // smaller once padding is removed, so out is cut to that count.
        byte[] out = new byte[cipher.getOutputSize(sealed.length)];
        int length = cipher.doFinal(sealed, 0, sealed.length, out, 0);
        assertArrayEquals(name, plain, Arrays.copyOf(out, length));

        // in parts, as a caller streaming its data does; 5 bytes give no block yet
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        assertEquals(name, 0, cipher.update(sealed, 0, 5).length);
        // The split at 2 * block (32 for AES, 16 for DESede) lies inside every ciphertext here: 64
        // or 48 bytes for AES, 32 or 40 for DESede.
        head = cipher.update(sealed, 5, 2 * block - 5);
        tail = cipher.doFinal(sealed, 2 * block, sealed.length - 2 * block);
        byte[] opened = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, opened, head.length, tail.length);
        assertArrayEquals(name, plain, opened);
        // doFinal returns the cipher to its state right after init, so the same key and IV decrypt
        // the whole text again.
        assertArrayEquals(name + ", reused", plain, cipher.doFinal(sealed));
      }
    }
  }

  @Test
  public void aesGcmMatchesTheJdk() throws Exception
  {
    byte[] value = bytes(16, 4);
    Key key = tokenKey(value, new AESSecretKey(), "AES");
    // A 12-byte IV, 7 bytes of AAD and 21 bytes of plaintext, which is not block-aligned.
    byte[] iv = bytes(12, 5), aad = bytes(7, 6), plain = bytes(21, 7);

    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
    // The AAD goes in through the PKCS11GCMParameterSpec, where the JDK side below gets it from
    // updateAAD; 128 is the tag length in bits.
    cipher.init(Cipher.ENCRYPT_MODE, key, new PKCS11GCMParameterSpec(iv, aad, 128));
    byte[] sealed = cipher.doFinal(plain);
    Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
    jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(value, "AES"), new GCMParameterSpec(128, iv));
    jdk.updateAAD(aad);
    // The token's output (21 bytes of ciphertext followed by the 16-byte tag, 37 in all) must be
    // in the layout SunJCE decrypts.
    assertArrayEquals(plain, jdk.doFinal(sealed));

    cipher.init(Cipher.DECRYPT_MODE, key, new PKCS11GCMParameterSpec(iv, aad, 128));
    assertArrayEquals(plain, cipher.doFinal(sealed));
  }

  @Test
  public void rsaPkcs1AndOaepMatchTheJdk() throws Exception
  {
    byte[] plain = bytes(20, 8);
    for (String padding : new String[] { "PKCS1Padding", "OAEPWithSHA-1AndMGF1Padding" }) {
      Cipher cipher = Cipher.getInstance("RSA/ECB/" + padding, provider);
      cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
      byte[] sealed = cipher.doFinal(plain);
      cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
      assertArrayEquals(padding, plain, cipher.doFinal(sealed));

      Cipher jdk = Cipher.getInstance("RSA/ECB/" + padding, "SunJCE");
      jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
      // Both paddings are randomized, so ciphertexts are never compared; only decryption results
      // are.
      assertArrayEquals(padding, plain, cipher.doFinal(jdk.doFinal(plain)));
    }
  }

  @Test
  public void blockCipherRules() throws Exception
  {
    Key key = tokenKey(bytes(16, 9), new AESSecretKey(), "AES");
    Key other = tokenKey(bytes(16, 10), new AESSecretKey(), "AES");
    byte[] plain = bytes(20, 11);

    assertThrows(InvalidKeyException.class,
      () -> Cipher.getInstance("DESede/ECB/NoPadding", provider).init(Cipher.ENCRYPT_MODE, key));
    assertThrows(InvalidKeyException.class,
      () -> Cipher.getInstance("AES/ECB/NoPadding", provider).init(Cipher.ENCRYPT_MODE, rsa.getPrivate()));
    // This provider offers no ECB with PKCS5Padding, although CBC with it is used below.
    assertThrows(NoSuchPaddingException.class, () -> Cipher.getInstance("AES/ECB/PKCS5Padding", provider));

    Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", provider);
    assertThrows(InvalidAlgorithmParameterException.class,
      () -> ecb.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16])));
    ecb.init(Cipher.ENCRYPT_MODE, key);
    // 17 bytes is not a whole AES block under NoPadding; the token's error comes out as
    // IAIKPkcs11Exception.
    assertThrows(IAIKPkcs11Exception.class, () -> ecb.doFinal(new byte[17]));

    // CBC makes its own IV for encryption only
    Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cbc.init(Cipher.ENCRYPT_MODE, key);
    IvParameterSpec generatedIv = new IvParameterSpec(cbc.getIV());
    assertEquals(16, generatedIv.getIV().length);
    // The result of this first call is dropped; the assertion checks that a repeated call still
    // reports the IV that getIV gave.
    cbc.getParameters();
    assertArrayEquals(generatedIv.getIV(), cbc.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
    byte[] sealedWithGeneratedIv = cbc.doFinal(plain);
    // Decryption cannot make up its IV, so init without one is refused.
    assertThrows(IAIKPkcs11Exception.class, () -> cbc.init(Cipher.DECRYPT_MODE, key));
    cbc.init(Cipher.DECRYPT_MODE, key, generatedIv);
    assertArrayEquals(plain, cbc.doFinal(sealedWithGeneratedIv));

    IvParameterSpec iv = new IvParameterSpec(bytes(16, 12));
    cbc.init(Cipher.ENCRYPT_MODE, key, iv);
    byte[] sealed = cbc.doFinal(plain);
    // getOutputSize leaves room for the bytes an update held back and a whole padding block
    cbc.update(plain, 0, 15);
    // 15 held-back bytes plus 1 make 16, a whole block, so PKCS5 adds a full padding block and 32
    // bytes are written.
    assertEquals(32, cbc.doFinal(plain, 15, 1, new byte[cbc.getOutputSize(1)]));
    cbc.init(Cipher.DECRYPT_MODE, other, iv);
    // Under the other key the last block decrypts to bytes whose padding the token rejects.
    assertThrows(IAIKPkcs11Exception.class, () -> cbc.doFinal(sealed));
    // Changing the last ciphertext byte garbles the whole last plaintext block, so its padding no
    // longer checks out.
    sealed[sealed.length - 1] ^= 0x55;
    cbc.init(Cipher.DECRYPT_MODE, key, iv);
    assertThrows(IAIKPkcs11Exception.class, () -> cbc.doFinal(sealed));
  }

  @Test
  public void gcmAndRsaRules() throws Exception
  {
    Key key = tokenKey(bytes(16, 12), new AESSecretKey(), "AES");
    byte[] iv = bytes(12, 14);

    Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", provider);
    assertThrows(InvalidAlgorithmParameterException.class,
      () -> gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv)));
    gcm.init(Cipher.ENCRYPT_MODE, key, new PKCS11GCMParameterSpec(iv, null, 128));
    // AAD cannot be added after init, and the message points the caller to the spec.
    IAIKPkcs11Exception aadRefused = assertThrows(IAIKPkcs11Exception.class, () -> gcm.updateAAD(new byte[3]));
    assertTrue(aadRefused.getMessage(), aadRefused.getMessage().contains("PKCS11GCMParameterSpec"));
    byte[] sealed = gcm.doFinal(new byte[10]);
    // without a spec: a random IV and a tag of one block
    Cipher withoutSpec = Cipher.getInstance("AES/GCM/NoPadding", provider);
    withoutSpec.init(Cipher.ENCRYPT_MODE, key);
    // 26 bytes: 10 of ciphertext and a 16-byte tag.
    assertEquals(10 + 16, withoutSpec.doFinal(new byte[10]).length);
    // One flipped bit of ciphertext makes the tag check fail when decrypting.
    sealed[0] ^= 1;
    gcm.init(Cipher.DECRYPT_MODE, key, new PKCS11GCMParameterSpec(iv, null, 128));
    assertThrows(IAIKPkcs11Exception.class, () -> gcm.doFinal(sealed));

    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    // An AES key given to an RSA cipher.
    assertThrows(InvalidKeyException.class, () -> rsaCipher.init(Cipher.ENCRYPT_MODE, key));
    // 1 decrypts to 1, which is no PKCS#1 block
    byte[] damaged = new byte[128];
    // The integer 1 as a 128-byte big-endian block, the size of the 1024-bit modulus.
    damaged[127] = 1;
    rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
    assertThrows(IAIKPkcs11Exception.class, () -> rsaCipher.doFinal(damaged));
  }
}
