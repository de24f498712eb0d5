/*
 * Checks that the provider's Cipher, Signature and Mac engines handle keys made in software by the
 * JDK rather than on the token. With software delegation on, each result must equal, byte for
 * byte, what the JDK's own engine gives. With delegation off and auto conversion on, the global
 * key handler must turn the software key into a token key. With both off, init must refuse the
 * key. Delegation, auto conversion and the added Bouncy Castle provider are process-wide, so each
 * test that changes them restores them in a finally block.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11RsaPrivateKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Keys made by the JDK, handed to this provider's engines. */
public class DelegationTest
{
  /**
   * Fixed ASCII input, so outputs from two engines can be compared directly.
   */
  private static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

  private IAIKPkcs11 provider;
  private KeyPair rsa;

  @Before
  public void open() throws Exception
  {
    provider = TestToken.open();
    // The pair comes from SunRsaSign, not from the provider, so its private key is a software key
    // the token does not hold.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    generator.initialize(1024);
    rsa = generator.generateKeyPair();
  }

  @After
  public void close()
  {
    TestToken.close(provider);
  }

  /**
   * SHA256withRSA (PKCS#1 v1.5) is deterministic, so two engines signing DATA with the same key
   * must return equal bytes.
   */
  private static byte[] sign(Signature signature, PrivateKey key) throws Exception
  {
    signature.initSign(key);
    signature.update(DATA);
    return signature.sign();
  }

  @Test
  public void softwareKeysGoToTheDelegate() throws Exception
  {
    SecretKey aes = new SecretKeySpec(new byte[16], "AES");
    // Both ciphers get the same key, a 12-byte IV and a 128-bit tag; GCM with equal key, IV and
    // AAD gives equal output.
    GCMParameterSpec gcm = new GCMParameterSpec(128, new byte[12]);
    Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
    jdk.init(Cipher.ENCRYPT_MODE, aes, gcm);
    // AAD must be given before any payload in GCM, and the same AAD goes to both ciphers.
    jdk.updateAAD(new byte[] { 1, 2 });
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aes, gcm);
    cipher.updateAAD(new byte[] { 1, 2 });
    // doFinal returns the ciphertext followed by the 16-byte tag, so this compares both.
    assertArrayEquals(jdk.doFinal(DATA), cipher.doFinal(DATA));

    assertArrayEquals(sign(Signature.getInstance("SHA256withRSA", "SunRsaSign"), rsa.getPrivate()),
      sign(Signature.getInstance("SHA256withRSA", provider), rsa.getPrivate()));

    SecretKey hmac = new SecretKeySpec(new byte[32], "HmacSHA256");
    Mac jdkMac = Mac.getInstance("HmacSHA256", "SunJCE");
    jdkMac.init(hmac);
    Mac mac = Mac.getInstance("HmacSHA256", provider);
    mac.init(hmac);
    // HMAC is deterministic, so equal keys and data must give equal tags.
    assertArrayEquals(jdkMac.doFinal(DATA), mac.doFinal(DATA));
  }

  @Test
  public void autoConversionImportsSoftwareKeysToTheToken() throws Exception
  {
    // The handler is global, so its flag is saved here and restored in finally.
    DefaultKeyHandler handler = (DefaultKeyHandler) IAIKPkcs11.getGlobalKeyHandler();
    boolean autoConversion = handler.isAutoConversion();
    handler.setAutoConversion(true);
    // without delegation only a token key can do the work
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    // the delegate's AES key factory reads a software AES key's value
    boolean added = Security.addProvider(new BouncyCastleProvider()) != -1;
    try {
      // With delegation off, this can only pass if the key handler converts the software key to a
      // token key.
      assertArrayEquals(sign(Signature.getInstance("SHA256withRSA", "SunRsaSign"), rsa.getPrivate()),
      sign(Signature.getInstance("SHA256withRSA", provider), rsa.getPrivate()));
      PrivateKey converted = handler.handleSignatureKey("SHA256withRSA", rsa.getPrivate());
      assertTrue(converted instanceof IAIKPKCS11RsaPrivateKey);
      // The second call for the same software key returns the very same converted object.
      assertSame(converted, handler.handleSignatureKey("SHA256withRSA", rsa.getPrivate()));

      // PKCS#1 encryption is randomized, so the ciphertext is checked by a round trip through the
      // JDK rather than by comparing bytes.
      Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
      cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
      Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
      jdk.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
      assertArrayEquals(DATA, jdk.doFinal(cipher.doFinal(DATA)));

      // one software AES key for a MAC, then for a cipher
      SecretKey aes = new SecretKeySpec(TestToken.bytes(32, 3), "AES");
      Mac mac = Mac.getInstance("HmacSHA256", provider);
      mac.init(aes);
      mac.doFinal(DATA);
      Cipher aesCipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
      aesCipher.init(Cipher.ENCRYPT_MODE, aes);
      Cipher jdkAes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
      jdkAes.init(Cipher.DECRYPT_MODE, aes);
      // One 16-byte block with no padding; decrypting with SunJCE must give the block back.
      assertArrayEquals(new byte[16], jdkAes.doFinal(aesCipher.doFinal(new byte[16])));
    }
    finally {
      // Restored even when an assertion fails, since later tests rely on these defaults.
      if (added)
        Security.removeProvider("BC");
      IAIKPkcs11.setEnableSoftwareDelegation(true);
      handler.setAutoConversion(autoConversion);
    }
  }

  @Test
  public void withoutDelegationSoftwareKeysAreRefused() throws Exception
  {
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    try {
      // getInstance succeeds; the refusal comes only at init, when the key is seen.
      assertThrows(InvalidKeyException.class, () -> Cipher.getInstance("AES/ECB/NoPadding", provider)
        .init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES")));
      assertThrows(InvalidKeyException.class,
        () -> Signature.getInstance("SHA256withRSA", provider).initSign(rsa.getPrivate()));
      assertThrows(InvalidKeyException.class,
        () -> Mac.getInstance("HmacSHA256", provider).init(new SecretKeySpec(new byte[32], "HmacSHA256")));
    }
    finally {
      IAIKPkcs11.setEnableSoftwareDelegation(true);
    }
  }
}
