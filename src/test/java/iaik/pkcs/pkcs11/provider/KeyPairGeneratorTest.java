/*
 * Tests the provider's RSA, DSA, EC and DH key pair generators on the test token. Keys are made by
 * size, by PKCS#11 generation specs carrying key templates or domain parameters, and with no
 * initialization at all. Unsuitable sizes and parameter specs must be refused. Every pair goes
 * through generate, which initializes the generator the way its argument asks and records the
 * pair. close then destroys each recorded private key before the provider is closed. Results are
 * checked through the bit length of the RSA modulus or DSA/DH prime, or through the EC field size.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.keypairgenerators.PKCS11KeyPairGenerationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KeyPairGeneratorTest
{
  /** DER of the OID of NIST P-256 (1.2.840.10045.3.1.7), the CKA_EC_PARAMS of a P-256 key. */
  static final byte[] P256 = {6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 3, 1, 7};

  private IAIKPkcs11 provider;
  /**
   * Filled only by generate; one list per test instance, since JUnit 4 makes a new instance for
   * each test method.
   */
  private final List<KeyPair> generated = new ArrayList<>();

  @Before
  public void open()
  {
    provider = TestToken.open();
  }

  @After
  public void close() throws Exception
  {
    // The finally closes the provider even if destroying a key throws, though such a throw skips
    // the remaining keys.
    try {
      for (KeyPair pair : generated)
        pair.getPrivate().destroy();
    }
    finally {
      TestToken.close(provider);
    }
  }

  /**
   * An Integer calls initialize with a size, any other non-null value is cast to
   * AlgorithmParameterSpec, and null leaves the generator uninitialized so its defaults apply. A
   * value of another type fails with ClassCastException.
   */
  private KeyPair generate(String algorithm, Object sizeOrSpec) throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
    if (sizeOrSpec instanceof Integer)
      generator.initialize((Integer) sizeOrSpec);
    else if (sizeOrSpec != null)
      generator.initialize((AlgorithmParameterSpec) sizeOrSpec);
    KeyPair pair = generator.generateKeyPair();
    generated.add(pair);
    return pair;
  }

  /**
   * Uses the fully qualified JCE interface because the simple name DHPublicKey is taken by the
   * imported PKCS#11 object class.
   */
  private static BigInteger dhPrime(KeyPair pair)
  {
    return ((javax.crypto.interfaces.DHPublicKey) pair.getPublic()).getParams().getP();
  }

  @Test
  public void generatesKeyPairsBySize() throws Exception
  {
    KeyPair rsa = generate("RSA", 1024);
    assertEquals(1024, ((java.security.interfaces.RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
    assertEquals(1024, ((DSAPublicKey) generate("DSA", 1024).getPublic()).getParams().getP().bitLength());
    // For EC the size selects a curve; 256 is checked as a 256-bit field size.
    assertEquals(256, ((ECPublicKey) generate("EC", 256).getPublic()).getParams().getCurve().getField().getFieldSize());
    assertEquals(1024, dhPrime(generate("DH", 1024)).bitLength());
    // the public key's encoding is a valid X.509 key for the JDK
    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsa.getPublic().getEncoded()));
    // by size, the private key becomes a private, sensitive token object
    PrivateKey object = (PrivateKey) ((IAIKPKCS11Key) rsa.getPrivate()).getKeyObject();
    // Generating by size yields a private key whose CKA_TOKEN, CKA_PRIVATE and CKA_SENSITIVE are
    // all true, so it is a persistent, login-protected, non-extractable object.
    assertTrue(object.getToken().getBooleanValue() && object.getPrivate().getBooleanValue()
      && object.getSensitive().getBooleanValue());
  }

  @Test
  public void generatesKeyPairsByGenerationSpec() throws Exception
  {
    // The public template sets the modulus length to 1536 bits and makes the public key a session
    // object. The private template does the same and allows signing.
    RSAPublicKey rsaPublic = new RSAPublicKey();
    rsaPublic.getModulusBits().setLongValue(1536L);
    rsaPublic.getToken().setBooleanValue(false);
    RSAPrivateKey rsaPrivate = new RSAPrivateKey();
    rsaPrivate.getToken().setBooleanValue(false);
    rsaPrivate.getSign().setBooleanValue(true);
    KeyPair rsa = generate("RSA", new PKCS11KeyPairGenerationSpec(provider.getTokenManager(), rsaPublic,
      rsaPrivate, false, true));
    assertEquals(1536, ((java.security.interfaces.RSAPublicKey) rsa.getPublic()).getModulus().bitLength());
    // The private key follows its template and stays a session object, unlike the token object
    // made by size.
    assertFalse(((IAIKPKCS11Key) rsa.getPrivate()).getKeyObject().getToken().getBooleanValue());

    ECDSAPublicKey ecPublic = new ECDSAPublicKey();
    // The curve is chosen only by the DER curve OID in CKA_EC_PARAMS; the assertion confirms that
    // a 256-bit field results.
    ecPublic.getEcdsaParams().setByteArrayValue(P256);
    ECDSAPrivateKey ecPrivate = new ECDSAPrivateKey();
    ecPrivate.getToken().setBooleanValue(false);
    ecPrivate.getDerive().setBooleanValue(true);
    KeyPair ec = generate("EC", new PKCS11KeyPairGenerationSpec(provider.getTokenManager(), ecPublic,
      ecPrivate, false, true));
    assertEquals(256, ((ECPublicKey) ec.getPublic()).getParams().getCurve().getField().getFieldSize());

    // the spec's DHParameterSpec fills the public template (DhKeyPairGenerator)
    KeyPairGenerator software = KeyPairGenerator.getInstance("DH", "SunJCE");
    // A 2048-bit group generated in software by SunJCE supplies the prime and generator that the
    // token must reuse.
    software.initialize(2048);
    DHParameterSpec group = ((javax.crypto.interfaces.DHPublicKey) software.generateKeyPair().getPublic()).getParams();
    DHPrivateKey dhPrivate = new DHPrivateKey();
    dhPrivate.getToken().setBooleanValue(false);
    dhPrivate.getDerive().setBooleanValue(true);
    // The DH public template is left empty because the group comes from the spec's
    // DHParameterSpec.
    KeyPair dh = generate("DH", new PKCS11KeyPairGenerationSpec(provider.getTokenManager(), group,
      new DHPublicKey(), dhPrivate, false, true));
    // Equal primes show the token key was made in the supplied group rather than a built-in one.
    assertEquals(group.getP(), dhPrime(dh));
  }

  @Test
  public void defaultsParametersAndRefusals() throws Exception
  {
    // uninitialized generators take the key handler's default sizes
    assertEquals(1024, ((java.security.interfaces.RSAPublicKey) generate("RSA", null).getPublic()).getModulus().bitLength());
    // Without initialize, EC falls back to a curve with a 192-bit field and RSA to a 1024-bit
    // modulus.
    assertEquals(192, ((ECPublicKey) generate("EC", null).getPublic()).getParams().getCurve().getField().getFieldSize());

    // DSA and DH take domain parameters
    DSAParams dsa = ((DSAPublicKey) KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair().getPublic()).getParams();
    DSAParameterSpec dsaSpec = new DSAParameterSpec(dsa.getP(), dsa.getQ(), dsa.getG());
    assertEquals(dsa.getP(), ((DSAPublicKey) generate("DSA", dsaSpec).getPublic()).getParams().getP());
    // The group of a 512-bit DH pair from this provider is fed back as a parameter spec, and the
    // next assertion checks that the same prime is reused.
    DHParameterSpec dhSpec = ((javax.crypto.interfaces.DHPublicKey) generate("DH", 512).getPublic()).getParams();
    assertEquals(dhSpec.getP(), dhPrime(generate("DH", dhSpec)));

    // sizes without a built-in group or curve
    for (Object[] refused : new Object[][] {{"DH", 1000}, {"DSA", 2048}, {"EC", 160}})
      assertThrows(InvalidParameterException.class,
        () -> KeyPairGenerator.getInstance((String) refused[0], provider).initialize((Integer) refused[1]));
    // RSA and EC take no parameter specs; a generation spec's parameters must suit the algorithm
    assertThrows(InvalidAlgorithmParameterException.class, () -> KeyPairGenerator.getInstance("RSA", provider)
      .initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4)));
    // A named-curve spec is refused, so EC curves reach this generator only through a size or the
    // CKA_EC_PARAMS of a template.
    assertThrows(InvalidAlgorithmParameterException.class,
      () -> KeyPairGenerator.getInstance("EC", provider).initialize(new ECGenParameterSpec("secp256r1")));
    // The spec's DH parameters do not suit an RSA generator, so initialize refuses the spec even
    // though its templates are RSA ones.
    assertThrows(InvalidAlgorithmParameterException.class, () -> KeyPairGenerator.getInstance("RSA", provider)
      .initialize(new PKCS11KeyPairGenerationSpec(provider.getTokenManager(), dhSpec, new RSAPublicKey(),
        new RSAPrivateKey(), false, true)));
  }
}
