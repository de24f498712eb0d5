/*
 * Tests the provider's key factories. Software RSA, DSA, DH and EC keys are imported onto the
 * token through a PKCS11KeySpec and read back as specs, and keys the JDK rebuilds from those specs
 * must encode the same as the originals. Imported private keys get a template that makes them
 * extractable session objects, sensitive or not. A sensitive private key, imported or generated,
 * refuses to give out its private parts. Specs not wrapped in a PKCS11KeySpec go to a software
 * delegate and give keys that are not token keys, and specs of the wrong type or algorithm are
 * refused.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KeyFactoryTest
{
  /**
   * Used as the type of a BooleanAttribute, since the template is a GenericTemplate built from raw
   * attributes.
   */
  private static final Long CKA_EXTRACTABLE = 0x162L;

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

  /** A private key template for a session object, readable (extractable) unless sensitive. */
  private static GenericTemplate privateTemplate(boolean sensitive)
  {
    iaik.pkcs.pkcs11.objects.PrivateKey key = new iaik.pkcs.pkcs11.objects.PrivateKey();
    key.getToken().setBooleanValue(false);
    key.getSensitive().setBooleanValue(sensitive);
    GenericTemplate template = new GenericTemplate();
    // Copies the token and sensitive attributes set above into the generic template.
    template.addAllPresentAttributes(key);
    BooleanAttribute extractable = new BooleanAttribute(CKA_EXTRACTABLE);
    extractable.setBooleanValue(true);
    // Extractable lets getKeySpec read the private parts of a non-sensitive key back.
    template.addAttribute(extractable);
    return template;
  }

  private KeySpec onToken(KeySpec spec, iaik.pkcs.pkcs11.objects.Object template)
  {
    // Wraps a standard spec so that the factory creates the key on this provider's token.
    return new PKCS11KeySpec(spec, template).setTokenManager(provider.getTokenManager()).setUseUserRole(true);
  }

  private static KeyPair software(String algorithm, int size) throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
    generator.initialize(size);
    return generator.generateKeyPair();
  }

  /** Imports the software pair on the token and checks that the specs read back give the same keys. */
  private void importAndReadBack(String algorithm, KeyPair pair, Class<? extends KeySpec> publicSpec,
    Class<? extends KeySpec> privateSpec) throws Exception
  {
    KeyFactory jdk = KeyFactory.getInstance(algorithm);
    KeyFactory factory = KeyFactory.getInstance(algorithm, provider);
    // The key spec comes from the JDK factory, and the key is made non-sensitive so it can be read
    // back.
    PrivateKey privateKey = factory.generatePrivate(onToken(jdk.getKeySpec(pair.getPrivate(), privateSpec), privateTemplate(false)));
    PublicKey publicKey = factory.generatePublic(onToken(jdk.getKeySpec(pair.getPublic(), publicSpec), null));
    assertTrue(algorithm, privateKey instanceof IAIKPKCS11Key && publicKey instanceof IAIKPKCS11Key);
    // Spec classes do not compare by value, so the check compares the encodings of keys the JDK
    // rebuilds from each spec.
    assertArrayEquals(algorithm, jdk.generatePrivate(jdk.getKeySpec(pair.getPrivate(), privateSpec)).getEncoded(),
      jdk.generatePrivate(factory.getKeySpec(privateKey, privateSpec)).getEncoded());
    assertArrayEquals(algorithm, jdk.generatePublic(jdk.getKeySpec(pair.getPublic(), publicSpec)).getEncoded(),
      jdk.generatePublic(factory.getKeySpec(publicKey, publicSpec)).getEncoded());
  }

  @Test
  public void importsSoftwareKeysAndReadsThemBack() throws Exception
  {
    importAndReadBack("RSA", software("RSA", 1024), RSAPublicKeySpec.class, RSAPrivateCrtKeySpec.class);
    importAndReadBack("DSA", software("DSA", 1024), DSAPublicKeySpec.class, DSAPrivateKeySpec.class);
    importAndReadBack("DH", software("DH", 1024), DHPublicKeySpec.class, DHPrivateKeySpec.class);
    // EC goes through the encoded specs; an ECPrivateKeySpec is refused, as the last test shows.
    importAndReadBack("EC", software("EC", 256), X509EncodedKeySpec.class, PKCS8EncodedKeySpec.class);
  }

  @Test
  public void importedKeySignsAndEncodedSpecsRoundTrip() throws Exception
  {
    KeyPair pair = software("RSA", 1024);
    KeyFactory factory = KeyFactory.getInstance("RSA", provider);
    PrivateKey privateKey = factory.generatePrivate(onToken(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()),
      privateTemplate(false)));
    Signature signature = Signature.getInstance("SHA256withRSA", provider);
    // Signing with the imported key and verifying with the software public key shows that the
    // token holds the same private key.
    signature.initSign(privateKey);
    signature.update(new byte[] {1, 2, 3});
    byte[] value = signature.sign();
    Signature jdk = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    jdk.initVerify(pair.getPublic());
    jdk.update(new byte[] {1, 2, 3});
    assertTrue(jdk.verify(value));

    // Reading back must give exactly the PKCS#8 bytes that were imported.
    assertArrayEquals(pair.getPrivate().getEncoded(),
      factory.getKeySpec(privateKey, PKCS8EncodedKeySpec.class).getEncoded());
    PublicKey publicKey = factory.generatePublic(onToken(new X509EncodedKeySpec(pair.getPublic().getEncoded()), null));
    assertArrayEquals(pair.getPublic().getEncoded(), factory.getKeySpec(publicKey, X509EncodedKeySpec.class).getEncoded());
  }

  @Test
  public void sensitivePrivatePartsAreRefused() throws Exception
  {
    KeyPair pair = software("RSA", 1024);
    KeyFactory factory = KeyFactory.getInstance("RSA", provider);
    PrivateKey imported = factory.generatePrivate(onToken(
      KeyFactory.getInstance("RSA").getKeySpec(pair.getPrivate(), RSAPrivateCrtKeySpec.class), privateTemplate(true)));
    // A sensitive key refuses even the plain RSAPrivateKeySpec, which holds only the modulus and
    // private exponent.
    assertThrows(NonExtractableComponentException.class, () -> factory.getKeySpec(imported, RSAPrivateKeySpec.class));

    // a generated private key is sensitive; its public key stays readable
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
    generator.initialize(256);
    KeyPair generated = generator.generateKeyPair();
    try {
      KeyFactory ec = KeyFactory.getInstance("EC", provider);
      assertThrows(NonExtractableComponentException.class, () -> ec.getKeySpec(generated.getPrivate(), PKCS8EncodedKeySpec.class));
      assertArrayEquals(generated.getPublic().getEncoded(),
        ec.getKeySpec(generated.getPublic(), X509EncodedKeySpec.class).getEncoded());
    }
    finally {
      // The generated private key is destroyed even when an assertion fails.
      generated.getPrivate().destroy();
    }
  }

  @Test
  public void softwareSpecsGoToTheDelegateAndWrongSpecsAreRefused() throws Exception
  {
    KeyPair pair = software("RSA", 1024);
    KeyFactory factory = KeyFactory.getInstance("RSA", provider);
    // A plain X.509 spec without the PKCS11KeySpec wrapper, so the key is made in software by the
    // delegate.
    Key delegated = factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
    assertFalse(delegated instanceof IAIKPKCS11Key);
    // The delegate's key still reads back through the same factory.
    assertArrayEquals(pair.getPublic().getEncoded(), factory.getKeySpec(delegated, X509EncodedKeySpec.class).getEncoded());

    PublicKey publicKey = factory.generatePublic(onToken(new X509EncodedKeySpec(pair.getPublic().getEncoded()), null));
    // A private-key spec asked of a public key.
    assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(publicKey, RSAPrivateKeySpec.class));
    // A DSA spec asked of an RSA key.
    assertThrows(InvalidKeySpecException.class, () -> factory.getKeySpec(publicKey, DSAPublicKeySpec.class));
    // A DSA public spec given to the RSA factory to make a key.
    assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(onToken(
      KeyFactory.getInstance("DSA").getKeySpec(software("DSA", 1024).getPublic(), DSAPublicKeySpec.class), null)));
    // EC takes only the encoded specs
    KeyPair ec = software("EC", 256);
    assertThrows(InvalidKeySpecException.class, () -> KeyFactory.getInstance("EC", provider).generatePrivate(onToken(
      KeyFactory.getInstance("EC").getKeySpec(ec.getPrivate(), ECPrivateKeySpec.class), privateTemplate(false))));
  }
}
