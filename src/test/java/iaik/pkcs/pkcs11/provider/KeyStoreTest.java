/*
 * Tests the provider's token key stores. It stores token keys, software keys with their
 * certificate chains, trusted certificates and secret keys. It then reads them back, usually
 * through a second provider instance on the same token, and deletes them. keyStore ties a store to
 * a provider by loading it with that provider's name as the stream content. certificate builds
 * X.509 certificates with Bouncy Castle, and verifies proves that a stored private key matches its
 * certificate. Each test opens its own providers and close shuts both. Each test's finally deletes
 * the aliases it used so later runs do not find leftover token objects.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

public class KeyStoreTest
{
  /**
   * Fixed input for the signatures in verifies and for the MAC comparison.
   */
  private static final byte[] DATA = "to be signed".getBytes(StandardCharsets.UTF_8);

  private IAIKPkcs11 provider;
  /**
   * A second provider on the same token: entries it finds were not just kept in memory by the
   * store that wrote them.
   */
  private IAIKPkcs11 other;

  @After
  public void close()
  {
    TestToken.close(other);
    TestToken.close(provider);
  }

  /** A certificate with key usage, subject and authority key identifiers and basic constraints. */
  private static X509Certificate certificate(String subject, PublicKey key, String issuer, PublicKey issuerKey,
    PrivateKey signingKey, Provider signer, boolean ca, int keyUsage) throws Exception
  {
    // The certificate is valid from one minute ago (60000 ms) for one day (86400000 ms). nanoTime
    // gives a serial number that differs between certificates made in one run.
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
      BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + 86400000), new X500Name(subject), key);
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    // The key usage extension is critical, and its bits are combined by the caller, e.g.
    // digitalSignature | keyEncipherment.
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
    // The authority key identifier comes from the issuer's key; self-signed certificates pass
    // their own key here.
    builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerKey));
    builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
    JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder("SHA256withRSA");
    // With null, the signer is looked up among the installed providers, which suits software keys;
    // a token key needs the provider that owns it.
    if (signer != null)
      signerBuilder.setProvider(signer);
    return new JcaX509CertificateConverter().getCertificate(builder.build(signerBuilder.build(signingKey)));
  }

  /** The key store of this provider instance, bound to it by its name. */
  private static KeyStore keyStore(IAIKPkcs11 provider, String type) throws Exception
  {
    KeyStore keyStore = KeyStore.getInstance(type, provider);
    // The stream carries the provider's name in UTF-8, which selects this provider's store; an
    // unknown name is refused, as refusesWhatItCannotDo shows.
    keyStore.load(new ByteArrayInputStream(provider.getName().getBytes(StandardCharsets.UTF_8)), null);
    return keyStore;
  }

  /**
   * deleteEntry throws KeyStoreException for an unknown alias, so cleanup checks first and works
   * whatever part of a test already ran.
   */
  private static void deleteIfPresent(KeyStore keyStore, String... aliases) throws Exception
  {
    for (String alias : aliases)
      if (keyStore.containsAlias(alias))
        keyStore.deleteEntry(alias);
  }

  /**
   * Signs DATA with the key through the given provider and verifies the signature in software
   * against the certificate's public key. The result is true only when the key belongs to the
   * certificate.
   */
  private static boolean verifies(Provider provider, PrivateKey key, X509Certificate certificate) throws Exception
  {
    Signature signer = Signature.getInstance("SHA256withRSA", provider);
    signer.initSign(key);
    signer.update(DATA);
    Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    verifier.initVerify(certificate);
    verifier.update(DATA);
    return verifier.verify(signer.sign());
  }

  @Test
  public void storesTokenKeysThatANewProviderReads() throws Exception
  {
    provider = TestToken.open();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    generator.initialize(1024);
    KeyPair pair = generator.generateKeyPair();
    // Self-signed with the token's private key through this provider, because that key cannot sign
    // in software.
    X509Certificate certificate = certificate("CN=Token Key", pair.getPublic(), "CN=Token Key", pair.getPublic(),
      pair.getPrivate(), provider, false, KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
    byte[] secret = new byte[32];
    secret[0] = 7;
    GenericSecretKey sessionKeyTemplate = new GenericSecretKey();
    // A session template, so the secret starts out as a temporary object; reading it through
    // another provider later shows that storing it made it persistent.
    sessionKeyTemplate.getToken().setBooleanValue(Boolean.FALSE);
    SecretKey sessionKey = SecretKeyFactory.getInstance("Generic", provider).generateSecret(new PKCS11KeySpec(
      new SecretKeySpec(secret, "Generic"), provider.getTokenManager(), sessionKeyTemplate, false, true));

    KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider);
    // Loaded without a stream, unlike stores made by keyStore.
    keyStore.load(null, null);
    try {
      keyStore.setKeyEntry("token key", pair.getPrivate(), null, new Certificate[] {certificate});
      // A secret key entry takes no certificate chain.
      keyStore.setKeyEntry("token secret", sessionKey, null, null);

      // private objects are read only after the login that getKey makes
      Properties onDemand = TestToken.properties(true);
      // With this property set, the second provider does not log in up front; the explicit logout
      // makes sure it starts without a user session.
      onDemand.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", "true");
      other = TestToken.open(onDemand);
      other.getTokenManager().logout();
      TokenKeyStore again = other.getTokenManager().getKeyStore();
      // Before login the private key is not visible, so the alias shows up only through its
      // certificate, as a certificate entry.
      assertTrue(again.isCertificateEntry("token key"));
      PrivateKey key = (PrivateKey) again.getKey("token key", null);
      // After getKey has logged in, the same alias is reported as a key entry and no longer as a
      // certificate entry.
      assertTrue(again.isKeyEntry("token key"));
      assertFalse(again.isCertificateEntry("token key"));
      assertArrayEquals(new Certificate[] {certificate}, again.getCertificateChain("token key"));
      assertEquals(certificate, again.getCertificate("token key"));
      assertEquals("token key", again.getCertificateAlias(certificate));
      assertTrue(verifies(other, key, certificate));

      Mac mac = Mac.getInstance("HmacSHA256", other);
      // The same HMAC as SunJCE computes from the original bytes shows that the stored secret kept
      // its value.
      mac.init(again.getKey("token secret", null));
      Mac softwareMac = Mac.getInstance("HmacSHA256", "SunJCE");
      softwareMac.init(new SecretKeySpec(secret, "HmacSHA256"));
      assertArrayEquals(softwareMac.doFinal(DATA), mac.doFinal(DATA));

      again.deleteEntry("token key");
      again.deleteEntry("token secret");
      // Re-read from the token manager so the deletions are checked in a fresh store view.
      KeyStore after = other.getTokenManager().getKeyStore();
      assertFalse(after.containsAlias("token key"));
      assertFalse(after.containsAlias("token secret"));
      assertNull(after.getCertificateAlias(certificate));
    }
    finally {
      // Cleanup goes through the first provider's store, so it still runs if the second provider
      // never opened.
      deleteIfPresent(provider.getTokenManager().getKeyStore(), "token key", "token secret");
    }
  }

  @Test
  public void importsASoftwareKeyWithItsChainAndStoresATrustedCertificate() throws Exception
  {
    provider = TestToken.open();
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
    generator.initialize(1024);
    KeyPair ca = generator.generateKeyPair();
    KeyPair user = generator.generateKeyPair();
    X509Certificate root = certificate("CN=Test CA", ca.getPublic(), "CN=Test CA", ca.getPublic(), ca.getPrivate(),
      null, true, KeyUsage.keyCertSign);
    X509Certificate userCertificate = certificate("CN=Software Key", user.getPublic(), "CN=Test CA", ca.getPublic(),
      ca.getPrivate(), null, false, KeyUsage.digitalSignature);

    KeyStore keyStore = keyStore(provider, "PKCS11KeyStore");
    try {
      // The chain is given root first, while the read-back below expects it leaf first, so the
      // store orders the chain from the key's certificate upwards.
      keyStore.setKeyEntry("software key", user.getPrivate(), null, new Certificate[] {root, userCertificate});
      keyStore.setCertificateEntry("test ca", root);

      other = TestToken.open();
      KeyStore again = keyStore(other, "PKCS11KeyStore");
      assertArrayEquals(new Certificate[] {userCertificate, root}, again.getCertificateChain("software key"));
      assertTrue(again.isCertificateEntry("test ca"));
      assertEquals(root, again.getCertificate("test ca"));
      // The root resolves to its trusted entry and the user certificate to the key entry, so each
      // certificate keeps its own alias.
      assertEquals("test ca", again.getCertificateAlias(root));
      assertEquals("software key", again.getCertificateAlias(userCertificate));
      Key key = again.getKey("software key", null);
      // The imported software key comes back as a token private key, and it signs for its
      // certificate.
      assertTrue(key instanceof IAIKPKCS11PrivateKey);
      assertTrue(verifies(other, (PrivateKey) key, userCertificate));
      // the key usage allows signing only
      try {
        // init must throw InvalidKeyException because the certificate allows digitalSignature
        // only.
        Cipher.getInstance("RSA/ECB/PKCS1Padding", other).init(Cipher.DECRYPT_MODE, key);
        fail("decryption allowed");
      }
      catch (InvalidKeyException expected) {
      }

      // set again right after a load: the old certificate object is replaced, not doubled
      again = keyStore(other, "PKCS11KeyStore");
      again.setCertificateEntry("test ca", root);
      again.deleteEntry("software key");
      again.deleteEntry("test ca");
      // A newly loaded store confirms the deletions reached the token.
      KeyStore after = keyStore(other, "PKCS11KeyStore");
      assertFalse(after.containsAlias("software key"));
      assertFalse(after.containsAlias("test ca"));
    }
    finally {
      // A new store is loaded for cleanup because the test's own store may not reflect what the
      // second provider changed.
      deleteIfPresent(keyStore(provider, "PKCS11KeyStore"), "software key", "test ca");
    }
  }

  @Test
  public void importsASoftwareSecretKey() throws Exception
  {
    // the key store reads the software key's value through a support provider's factory
    Security.addProvider(new BouncyCastleProvider());
    Properties properties = TestToken.properties(true);
    // The key store reads the key value through the Bouncy Castle factory, so the Bouncy Castle
    // provider must be registered first, as done above.
    properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "BC");
    provider = TestToken.open(properties);
    // 16 bytes make an AES-128 key.
    SecretKeySpec aesKey = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES");
    KeyStore keyStore = keyStore(provider, "PKCS11KeyStore");
    try {
      keyStore.setKeyEntry("software secret", aesKey, null, null);
      // Read back through a newly loaded store, so the key comes from the token and not from the
      // store that wrote it.
      Key key = keyStore(provider, "PKCS11KeyStore").getKey("software secret", null);
      Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", provider);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      Cipher software = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
      software.init(Cipher.ENCRYPT_MODE, aesKey);
      // One zero block, which is exactly a multiple of the block size as NoPadding requires. Equal
      // ciphertexts show the token holds the same key bytes.
      assertArrayEquals(software.doFinal(new byte[16]), cipher.doFinal(new byte[16]));
    }
    finally {
      deleteIfPresent(keyStore, "software secret");
      // Removed so the global provider list is as before for other tests.
      Security.removeProvider("BC");
    }
  }

  @Test
  public void fastKeyStoreSeesNewObjectsOnlyWhenUpdated() throws Exception
  {
    provider = TestToken.open();
    // The same store type is obtained twice, once from the token manager and once through the
    // KeyStore API, next to a checking PKCS11KeyStore.
    TokenKeyStore fast = provider.getTokenManager().getKeyStore("FastPKCS11KeyStore");
    KeyStore fastByName = keyStore(provider, "FastPKCS11KeyStore");
    KeyStore checking = keyStore(provider, "PKCS11KeyStore");
    assertFalse(fast.containsAlias("fast secret"));
    assertFalse(checking.containsAlias("fast secret"));

    GenericSecretKey template = new GenericSecretKey();
    template.getToken().setBooleanValue(Boolean.TRUE);
    template.getLabel().setCharArrayValue("fast secret".toCharArray());
    // The key is created directly as a token object outside any key store; its label becomes the
    // alias the stores report.
    SecretKeyFactory.getInstance("Generic", provider).generateSecret(new PKCS11KeySpec(
      new SecretKeySpec(new byte[32], "Generic"), provider.getTokenManager(), template, false, true));
    try {
      // The checking store sees the new object right away; both fast stores keep their earlier
      // view.
      assertTrue(checking.containsAlias("fast secret"));
      assertFalse(fast.containsAlias("fast secret"));
      assertFalse(fastByName.containsAlias("fast secret"));
      // Only after updateKeystore does the fast store see the object, and a fast store loaded
      // afterwards sees it too.
      fast.updateKeystore();
      assertTrue(fast.containsAlias("fast secret"));
      assertTrue(keyStore(provider, "FastPKCS11KeyStore").containsAlias("fast secret"));
    }
    finally {
      // Deleted through the checking store, which sees the object whether or not the fast store
      // was updated.
      deleteIfPresent(checking, "fast secret");
    }
  }

  @Test
  public void refusesWhatItCannotDo() throws Exception
  {
    provider = TestToken.open();
    KeyStore keyStore = keyStore(provider, "PKCS11KeyStore");
    try {
      // A key given only as encoded bytes is refused with KeyStoreException.
      keyStore.setKeyEntry("encoded", new byte[16], null);
      fail("encoded key accepted");
    }
    catch (KeyStoreException expected) {
    }
    try {
      // Deleting an unknown alias throws, while the lookups below return null for it.
      keyStore.deleteEntry("no such entry");
      fail("unknown alias deleted");
    }
    catch (KeyStoreException expected) {
    }
    assertNull(keyStore.getKey("no such entry", null));
    assertNull(keyStore.getCertificateChain("no such entry"));
    try {
      // A stream naming no matching provider makes load throw IAIKPkcs11Exception.
      KeyStore.getInstance("PKCS11KeyStore", provider).load(
        new ByteArrayInputStream("Other Provider".getBytes(StandardCharsets.UTF_8)), null);
      fail("unknown provider name accepted");
    }
    catch (IAIKPkcs11Exception expected) {
    }
    try {
      // The token manager makes only its own store types and refuses other type names such as JKS.
      provider.getTokenManager().getKeyStore("JKS");
      fail("JKS key store made");
    }
    catch (IllegalArgumentException expected) {
    }
  }
}
