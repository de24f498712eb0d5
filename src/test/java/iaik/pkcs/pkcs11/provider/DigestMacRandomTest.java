/*
 * Compares the provider's message digests and HMACs with the JDK's on a fixed ASCII sentence. It
 * checks that a digest the token lacks is done by a software delegate while delegation is enabled,
 * and refused when it is not. It also checks the token's SecureRandom, both made directly and
 * looked up through JCA. HMAC keys are generic secret keys put on the token through the provider's
 * secret-key factory, so the test knows their bytes and can give the same bytes to the JDK. Each
 * test opens and closes its own provider.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.random.PKCS11Random;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DigestMacRandomTest
{
  private static final byte[] DATA = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

  private IAIKPkcs11 provider;

  @Before
  public void open()
  {
    provider = TestToken.open();
  }

  @After
  public void close()
  {
    TestToken.close(provider);
  }

  /** A generic secret key on the token, made by this provider's "Generic" secret-key factory. */
  private SecretKey genericKey(byte[] value) throws Exception
  {
    return SecretKeyFactory.getInstance("Generic", provider).generateSecret(
      new PKCS11KeySpec(new SecretKeySpec(value, "Generic"), null).setTokenManager(provider.getTokenManager()));
  }

  @Test
  public void digestsMatchTheJdk() throws Exception
  {
    for (String algorithm : new String[] { "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512" }) {
      byte[] expected = MessageDigest.getInstance(algorithm, "SUN").digest(DATA);
      MessageDigest digest = MessageDigest.getInstance(algorithm, provider);
      // One byte and then the rest, to use both update overloads.
      digest.update(DATA[0]);
      digest.update(DATA, 1, DATA.length - 1);
      assertArrayEquals(algorithm, expected, digest.digest());
      digest.update(new byte[5]);
      // Five bytes were fed just before; reset must drop them, or the next digest would differ
      // from expected.
      digest.reset();
      assertArrayEquals(algorithm, expected, digest.digest(DATA));
      // a digest right after a digest is that of no data
      assertArrayEquals(algorithm, MessageDigest.getInstance(algorithm, "SUN").digest(), digest.digest());
      // The reported length must match the real output: 16 bytes for MD5 up to 64 for SHA-512.
      assertEquals(algorithm, expected.length, digest.getDigestLength());
    }
  }

  @Test
  public void digestTheTokenLacksGoesToTheSoftwareDelegate() throws Exception
  {
    // addProvider returns -1 when a provider of that name is already installed; only a provider
    // added here is removed afterwards.
    boolean added = Security.addProvider(new BouncyCastleProvider()) != -1;
    try {
      byte[] expected = MessageDigest.getInstance("RIPEMD160", "BC").digest(DATA);
      // The name is given in mixed case; with delegation on the result must equal Bouncy Castle's.
      assertArrayEquals(expected, MessageDigest.getInstance("RipeMd160", provider).digest(DATA));

      // A static switch that affects every provider instance, so finally turns it back on for
      // later tests.
      IAIKPkcs11.setEnableSoftwareDelegation(false);
      IAIKPkcs11Exception refused = assertThrows(IAIKPkcs11Exception.class,
        () -> MessageDigest.getInstance("RipeMd160", provider).digest(DATA));
      // Without delegation the error names the PKCS#11 mechanism the token lacks.
      assertTrue(refused.getMessage(), refused.getMessage().contains("CKM_RIPEMD160"));
    }
    finally {
      IAIKPkcs11.setEnableSoftwareDelegation(true);
      if (added)
        Security.removeProvider("BC");
    }
  }

  @Test
  public void hmacsMatchTheJdk() throws Exception
  {
    byte[] value = TestToken.bytes(32, 1);
    SecretKey key = genericKey(value);
    // A second key with other bytes, used only to check that switching keys works.
    SecretKey other = genericKey(new byte[32]);
    for (String algorithm : new String[] { "HmacSHA256", "HmacSHA1" }) {
      Mac jdk = Mac.getInstance(algorithm, "SunJCE");
      jdk.init(new SecretKeySpec(value, algorithm));
      byte[] expected = jdk.doFinal(DATA);
      Mac mac = Mac.getInstance(algorithm, provider);
      mac.init(key);
      assertArrayEquals(algorithm, expected, mac.doFinal(DATA));
      mac.update(DATA[0]);
      // Parts of 1, 9 and the remaining bytes, so updates of uneven size add up to DATA.
      mac.update(DATA, 1, 9);
      mac.update(DATA, 10, DATA.length - 10);
      assertArrayEquals(algorithm, expected, mac.doFinal());
      assertEquals(algorithm, expected.length, mac.getMacLength());

      // a key chosen again before any use; a buffer refilled between updates, as a read loop does
      mac.init(other);
      // The second init must fully replace the first, which was never used.
      mac.init(key);
      byte[] buffer = Arrays.copyOf(DATA, 10);
      mac.update(buffer);
      // The buffer is overwritten after being passed to update; the MAC must have taken its bytes
      // at that call and not kept the array.
      System.arraycopy(DATA, 10, buffer, 0, 10);
      mac.update(buffer);
      mac.update(DATA, 20, DATA.length - 20);
      assertArrayEquals(algorithm, expected, mac.doFinal());
    }
  }

  @Test
  public void macRules() throws Exception
  {
    SecretKey key = genericKey(new byte[32]);
    Mac mac = Mac.getInstance("HmacSHA256", provider);
    // HMAC takes no parameters, so any spec is refused.
    assertThrows(InvalidAlgorithmParameterException.class, () -> mac.init(key, new IvParameterSpec(new byte[16])));

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    generator.initialize(1024);
    // An RSA private key is refused for HMAC.
    assertThrows(InvalidKeyException.class, () -> mac.init(generator.generateKeyPair().getPrivate()));
    // a token error at init (SoftHSM wants at least 32 key bytes for HMAC-SHA256) is an invalid key
    SecretKey shortKey = genericKey(new byte[20]);
    InvalidKeyException refused = assertThrows(InvalidKeyException.class, () -> mac.init(shortKey));
    assertTrue(refused.getMessage(), refused.getMessage().contains("CKR_KEY_SIZE_RANGE"));

    mac.init(key);
    mac.update(new byte[7]);
    // reset drops the 7 bytes, so the MAC below is that of DATA alone and equals the JDK's for the
    // same key.
    mac.reset();
    Mac jdk = Mac.getInstance("HmacSHA256", "SunJCE");
    jdk.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
    assertArrayEquals(jdk.doFinal(DATA), mac.doFinal(DATA));
  }

  @Test
  public void randomGivesBytesAndTakesSeeds() throws Exception
  {
    // The same checks run on an instance built directly and on one looked up as "PKCS11" in this
    // provider.
    for (SecureRandom random : new SecureRandom[] { new PKCS11Random(provider),
        SecureRandom.getInstance("PKCS11", provider) }) {
      byte[] first = new byte[32], second = new byte[32];
      random.nextBytes(first);
      random.setSeed(new byte[] { 1, 2, 3 });
      random.nextBytes(second);
      // The second draw must differ from the first, even after a seed was given.
      assertFalse(Arrays.equals(first, second));
      assertFalse(Arrays.equals(new byte[32], first));
      // generateSeed returns exactly the count asked for.
      assertEquals(8, random.generateSeed(8).length);
    }
  }
}
