/*
 * Tests ECDH and DH key agreement on the token. Two EC P-256 pairs and two 1024-bit DH pairs are
 * made once for the class and shared by all tests. In the first test each side derives an AES key,
 * and the keys must encrypt and decrypt the same message. Another test checks the token's ECDH
 * against SunEC, using a peer key imported onto the token and a key template that sets the derived
 * key's length. A third checks that the wrong phases, keys, parameters and a private key not
 * allowed to derive are refused.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreementSpec;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyAgreementTest
{
  /**
   * 32 bytes, two AES blocks, so ECB without padding takes it whole; copyOf fills the rest of the
   * string with zero bytes.
   */
  private static final byte[] MESSAGE = Arrays.copyOf("agreed on the token".getBytes(), 32);

  private static IAIKPkcs11 provider;
  /**
   * Made once in open; close destroys only the DH private keys, since the EC private keys are made
   * as session objects.
   */
  private static KeyPair ecA, ecB, dhA, dhB;

  @BeforeClass
  public static void open() throws Exception
  {
    provider = TestToken.open();
    ecA = ecDerivePair();
    ecB = ecDerivePair();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", provider);
    generator.initialize(1024);
    dhA = generator.generateKeyPair();
    dhB = generator.generateKeyPair();
  }

  @AfterClass
  public static void close() throws Exception
  {
    try {
      for (KeyPair pair : new KeyPair[] {dhA, dhB})
        if (pair != null)
          pair.getPrivate().destroy();
    }
    finally {
      TestToken.close(provider);
    }
  }

  /** An EC P-256 pair of session objects whose private key may derive. */
  private static KeyPair ecDerivePair() throws Exception
  {
    ECDSAPublicKey publicTemplate = new ECDSAPublicKey();
    // The curve parameters are the P256 constant shared with KeyPairGeneratorTest.
    publicTemplate.getEcdsaParams().setByteArrayValue(KeyPairGeneratorTest.P256);
    ECDSAPrivateKey privateTemplate = new ECDSAPrivateKey();
    privateTemplate.getToken().setBooleanValue(false);
    // Derive must be set, or the token refuses the key for ECDH, as the last test shows with a
    // generated signing key.
    privateTemplate.getDerive().setBooleanValue(true);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
    generator.initialize(new PKCS11KeyPairGenerationSpec(provider.getTokenManager(), publicTemplate,
      privateTemplate, false, true));
    return generator.generateKeyPair();
  }

  private static SecretKey agree(String algorithm, Key own, Key peer) throws Exception
  {
    KeyAgreement agreement = KeyAgreement.getInstance(algorithm, provider);
    agreement.init(own);
    agreement.doPhase(peer, true);
    // The first key is thrown away and only the second round's key is returned, so an agreement
    // that cannot run twice fails the tests.
    agreement.generateSecret("AES");
    // once more without a new init
    agreement.doPhase(peer, true);
    return agreement.generateSecret("AES");
  }

  @Test
  public void agreesOnAnAesKeyOnTheToken() throws Exception
  {
    for (Object[] agreement : new Object[][] {{"ECDH", ecA, ecB}, {"DH", dhA, dhB}}) {
      KeyPair a = (KeyPair) agreement[1], b = (KeyPair) agreement[2];
      SecretKey keyOfA = agree((String) agreement[0], a.getPrivate(), b.getPublic());
      // Each side uses its own private key and the other's public key; only equal secrets let B's
      // key decrypt what A's key encrypted.
      SecretKey keyOfB = agree((String) agreement[0], b.getPrivate(), a.getPublic());
      Cipher cipher = Cipher.getInstance("AES", provider);
      cipher.init(Cipher.ENCRYPT_MODE, keyOfA);
      byte[] encrypted = cipher.doFinal(MESSAGE);
      cipher.init(Cipher.DECRYPT_MODE, keyOfB);
      assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));
    }
  }

  @Test
  public void importedPeerKeyAndKeyTemplateMatchTheJdk() throws Exception
  {
    // the JDK's side of an ECDH with the token's public key
    PublicKey tokenPublic = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(ecA.getPublic().getEncoded()));
    KeyPairGenerator software = KeyPairGenerator.getInstance("EC", "SunEC");
    // The software peer uses the same curve as the token key.
    software.initialize(((ECPublicKey) tokenPublic).getParams());
    KeyPair peer = software.generateKeyPair();
    KeyAgreement jdk = KeyAgreement.getInstance("ECDH", "SunEC");
    jdk.init(peer.getPrivate());
    jdk.doPhase(tokenPublic, true);
    // The raw shared secret, 32 bytes for P-256, used below directly as an AES-256 key.
    byte[] secret = jdk.generateSecret();

    // the token takes only its own keys; the peer's public key is imported first
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH", provider);
    agreement.init(ecA.getPrivate());
    assertThrows(InvalidKeyException.class, () -> agreement.doPhase(peer.getPublic(), true));
    PublicKey imported = KeyFactory.getInstance("EC", provider).generatePublic(new PKCS11KeySpec(
      new X509EncodedKeySpec(peer.getPublic().getEncoded()), null).setTokenManager(provider.getTokenManager())
      .setUseUserRole(true));

    // a key template in the spec: a 256-bit AES key, the whole 32-byte secret
    AESSecretKey template = new AESSecretKey();
    template.getValueLen().setLongValue(32L);
    // A session object, not stored on the token.
    template.getToken().setBooleanValue(false);
    agreement.init(ecA.getPrivate(), new PKCS11KeyAgreementSpec(provider.getTokenManager(), template, false, true));
    agreement.doPhase(imported, true);
    SecretKey key = agreement.generateSecret("AES");
    Cipher cipher = Cipher.getInstance("AES", provider);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    Cipher jdkAes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
    jdkAes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secret, "AES"));
    // SunJCE can decrypt the token's ciphertext only if the token's key equals the raw secret.
    assertArrayEquals(MESSAGE, jdkAes.doFinal(cipher.doFinal(MESSAGE)));
  }

  @Test
  public void refusesOtherPhasesKeysAndParameters() throws Exception
  {
    KeyAgreement agreement = KeyAgreement.getInstance("DH", provider);
    agreement.init(dhA.getPrivate());
    // A two-party agreement has one phase only, so a phase that is not the last is refused.
    assertThrows(IllegalStateException.class, () -> agreement.doPhase(dhB.getPublic(), false));
    // An EC public key on a DH agreement.
    assertThrows(InvalidKeyException.class, () -> agreement.doPhase(ecB.getPublic(), true));
    // An EC private key on a DH agreement.
    assertThrows(InvalidKeyException.class, () -> agreement.init(ecA.getPrivate()));
    DHParameterSpec group = ((javax.crypto.interfaces.DHPublicKey) dhA.getPublic()).getParams();
    // A DHParameterSpec is refused as a parameter, even the key's own group.
    assertThrows(InvalidAlgorithmParameterException.class, () -> agreement.init(dhA.getPrivate(), group));

    // by key size, an EC private key is made for signing: the token refuses it to derive
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
    generator.initialize(256);
    KeyPair signing = generator.generateKeyPair();
    try {
      assertThrows(IAIKPkcs11Exception.class, () -> agree("ECDH", signing.getPrivate(), ecB.getPublic()));
    }
    finally {
      // The generated key is removed even when the assertion fails.
      signing.getPrivate().destroy();
    }
  }
}
