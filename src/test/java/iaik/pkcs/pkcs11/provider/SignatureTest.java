/*
 * Tests the provider's Signature engines with keys generated on the token: RSA PKCS#1, PSS and raw
 * RSA, DSA, ECDSA, a digest-on-token engine added as a provider entry, and the stream wrappers.
 * Most cases go through check(). It signs with the provider and verifies on the provider. It then
 * makes sure a one-bit change in the data fails. Last, it verifies the same value with the JDK's
 * default engine on a software copy of the public key, which shows the token's output is in the
 * standard form. Key pairs are made once for the whole class; afterwards the private keys are
 * destroyed and the provider is closed.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.provider.signatures.SignatureInputStream;
import iaik.pkcs.pkcs11.provider.signatures.SignatureOutputStream;
import iaik.pkcs.pkcs11.provider.signatures.rsa.InternalSha256RsaSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignatureTest
{
  private static final byte[] DATA = "data signed on the token".getBytes();
  /**
   * Digest and MGF1 digest agree, the salt length equals the digest length (32 bytes for SHA-256,
   * 64 for SHA-512), and the trailer field is 1.
   */
  private static final PSSParameterSpec PSS_SHA256 =
    new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
  private static final PSSParameterSpec PSS_SHA512 =
    new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1);

  private static IAIKPkcs11 provider;
  /**
   * Shared by every test through static fields, so no test may destroy or change these keys.
   */
  private static KeyPair rsa, dsa, dsa256, ec;

  @BeforeClass
  public static void open() throws Exception
  {
    provider = TestToken.open();
    rsa = generate("RSA", 2048);
    dsa = generate("DSA", 1024);
    // the JDK's default DSA parameters: a 256-bit subgroup order q
    DSAParams params = ((DSAPublicKey) KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair().getPublic()).getParams();
    // Unlike the other pairs, dsa256 is made from explicit p, q and g taken from the JDK's default
    // DSA key rather than from a key size.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
    generator.initialize(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
    dsa256 = generator.generateKeyPair();
    ec = generate("EC", 256);
  }

  @AfterClass
  public static void close() throws Exception
  {
    // Each pair is null-checked because open() may have failed before generating all of them; the
    // provider is closed even if a destroy throws.
    try {
      for (KeyPair pair : new KeyPair[] {rsa, dsa, dsa256, ec})
        if (pair != null)
          pair.getPrivate().destroy();
    }
    finally {
      TestToken.close(provider);
    }
  }

  private static KeyPair generate(String algorithm, int size) throws Exception
  {
    KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
    generator.initialize(size);
    return generator.generateKeyPair();
  }

  private static byte[] sign(Signature signature, PrivateKey key, byte[] data) throws Exception
  {
    signature.initSign(key);
    signature.update(data);
    return signature.sign();
  }

  private static boolean verify(Signature signature, PublicKey key, byte[] data, byte[] value)
    throws Exception
  {
    signature.initVerify(key);
    signature.update(data);
    return signature.verify(value);
  }

  /** The token's public key as a JDK key, for the JDK's own signature engines. */
  private static PublicKey software(PublicKey key) throws Exception
  {
    // Decoding the X.509 encoding with the default KeyFactory gives a JDK key class, which the
    // JDK's engines accept.
    return KeyFactory.getInstance(key.getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getEncoded()));
  }

  /** Signs on the token, verifies there (changed data fails) and with the JDK's engine. */
  private static void check(String name, AlgorithmParameterSpec spec, KeyPair pair, byte[] data,
    String jdkName, AlgorithmParameterSpec jdkSpec) throws Exception
  {
    Signature signature = Signature.getInstance(name, provider);
    // The spec is set before initSign, so the engine has it when the key arrives.
    if (spec != null)
      signature.setParameter(spec);
    byte[] value = sign(signature, pair.getPrivate(), data);
    // The same object is reused for verification; initVerify switches it from signing.
    assertTrue(name, verify(signature, pair.getPublic(), data, value));
    byte[] changed = data.clone();
    // Flipping the lowest bit of the first byte needs data of at least one byte.
    changed[0] ^= 1;
    assertFalse(name, verify(signature, pair.getPublic(), changed, value));
    // No provider is named, so the first installed provider offering jdkName is used; it is named
    // in the failure message.
    Signature jdk = Signature.getInstance(jdkName);
    if (jdkSpec != null)
      jdk.setParameter(jdkSpec);
    assertTrue(name + " verified by " + jdk.getProvider(), verify(jdk, software(pair.getPublic()), data, value));
  }

  @Test
  public void signsAndVerifiesWithRsa() throws Exception
  {
    check("SHA256withRSA", null, rsa, DATA, "SHA256withRSA", null);
  }

  @Test
  public void signsWithEachFamily() throws Exception
  {
    // NONEwith* engines sign the given bytes as they are, so they get this precomputed SHA-256
    // value (32 bytes).
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
    check("RSASSA-PSS", PSS_SHA256, rsa, DATA, "RSASSA-PSS", PSS_SHA256);
    // With no spec given, SHA256withRSAandMGF1 must produce a value the JDK accepts as PSS with
    // SHA-256, MGF1-SHA-256 and a 32-byte salt.
    check("SHA256withRSAandMGF1", null, rsa, DATA, "RSASSA-PSS", PSS_SHA256);
    // a second spec with another digest, on the same object
    Signature pss = Signature.getInstance("RSASSA-PSS", provider);
    pss.setParameter(PSS_SHA256);
    sign(pss, rsa.getPrivate(), DATA);
    // A second setParameter on an object that has already signed switches it to SHA-512; the JDK
    // verifies with the matching spec.
    pss.setParameter(PSS_SHA512);
    Signature jdkPss = Signature.getInstance("RSASSA-PSS");
    jdkPss.setParameter(PSS_SHA512);
    assertTrue(verify(jdkPss, software(rsa.getPublic()), DATA, sign(pss, rsa.getPrivate(), DATA)));
    check("NONEwithRSA", null, rsa, hash, "NONEwithRSA", null);
    check("SHA256withDSA", null, dsa, DATA, "SHA256withDSA", null);
    // Only the first 20 bytes of the hash are signed with the dsa256 key.
    check("NONEwithDSA", null, dsa256, Arrays.copyOf(hash, 20), "NONEwithDSA", null);
    check("SHA256withECDSA", null, ec, DATA, "SHA256withECDSA", null);
    check("NONEwithECDSA", null, ec, hash, "NONEwithECDSA", null);
    // P1363 format is r and s as fixed-length concatenated integers instead of a DER SEQUENCE.
    check("NONEwithECDSAinP1363Format", null, ec, hash, "NONEwithECDSAinP1363Format", null);

    // raw RSA: the signature is m^d, so the public exponent takes it back to m
    byte[] message = new byte[256];
    // A 2048-bit key has a 256-byte modulus whose top bit is set; the hash is copied from index 1,
    // so byte 0 stays zero and the message, below 2^2040, is smaller than the modulus.
    System.arraycopy(hash, 0, message, 1, hash.length);
    Signature raw = Signature.getInstance("RawRSAX509", provider);
    byte[] value = sign(raw, rsa.getPrivate(), message);
    RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
    // Raw RSA returns value = m^d mod n, so value^e mod n must give back the 256-byte message as
    // an integer.
    assertEquals(new BigInteger(1, message),
      new BigInteger(1, value).modPow(key.getPublicExponent(), key.getModulus()));
    assertTrue(verify(raw, rsa.getPublic(), message, value));
  }

  @Test
  public void hashesOnTheTokenThroughAProviderEntryAndStreams() throws Exception
  {
    // an entry of the user's own names the Internal* class (the token hashes)
    provider.put("Signature.TokenSHA256withRSA", InternalSha256RsaSignature.class.getName());
    Signature signature = Signature.getInstance("TokenSHA256withRSA", provider);
    signature.initSign(rsa.getPrivate());
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // The stream passes written bytes both to `copy` and to the signature; writing 4 bytes, then
    // the rest, checks that split updates give the same value as one update.
    try (SignatureOutputStream out = new SignatureOutputStream(copy, signature, true)) {
      out.write(DATA, 0, 4);
      out.write(DATA, 4, DATA.length - 4);
    }
    // Signing after the stream is closed uses all bytes written through it, and SunRsaSign must
    // accept the result.
    byte[] value = signature.sign();
    assertArrayEquals(DATA, copy.toByteArray());
    assertTrue(verify(Signature.getInstance("SHA256withRSA", "SunRsaSign"), software(rsa.getPublic()), DATA, value));

    signature.initVerify(rsa.getPublic());
    try (SignatureInputStream in = new SignatureInputStream(new ByteArrayInputStream(DATA), signature, true)) {
      // Reads in 5-byte chunks until end of stream; every byte read goes into the verifier, so the
      // count must equal DATA.length.
      while (in.read(new byte[5]) >= 0)
        ;
      assertEquals(DATA.length, in.getBytesProcessed());
    }
    assertTrue(signature.verify(value));
  }

  @Test
  public void oneObjectSignsAgainWithoutNewInit() throws Exception
  {
    Signature signature = Signature.getInstance("SHA256withRSA", provider);
    // After sign() the object is ready again with the same key, and PKCS#1 v1.5 gives the same
    // value a second time.
    byte[] first = sign(signature, rsa.getPrivate(), DATA);
    signature.update(DATA);
    assertArrayEquals(first, signature.sign());
    // initialized again before any use
    signature.initSign(rsa.getPrivate());
    // A second init replaces the first before any update, so the object now verifies.
    signature.initVerify(rsa.getPublic());
    signature.update(DATA);
    assertTrue(signature.verify(first));
    // verify() also resets the object, so a second round with the same data verifies again.
    signature.update(DATA);
    assertTrue(signature.verify(first));
  }

  @Test
  public void refusesWrongParametersAndSignatures() throws Exception
  {
    Signature pss = Signature.getInstance("RSASSA-PSS", provider);
    // A spec that is not a PSSParameterSpec is refused at once by setParameter.
    assertThrows(InvalidAlgorithmParameterException.class, () -> pss.setParameter(new ECGenParameterSpec("secp256r1")));
    // a spec given before the key is checked when the key comes
    pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, 32, 1));
    // The spec mixing SHA-256 with MGF1-SHA-1 passes setParameter, but initSign throws
    // InvalidKeyException.
    assertThrows(InvalidKeyException.class, () -> pss.initSign(rsa.getPrivate()));

    // an ECDSA value that is no DER SEQUENCE, an RSA value of the wrong length
    assertThrows(SignatureException.class,
      () -> verify(Signature.getInstance("SHA256withECDSA", provider), ec.getPublic(), DATA, new byte[64]));
    assertThrows(SignatureException.class,
      () -> verify(Signature.getInstance("SHA256withRSA", provider), rsa.getPublic(), DATA, new byte[10]));
  }
}
