/*
 * Exposes a DH private key held on a PKCS#11 token through the JCE DHPrivateKey interface, reading
 * its attributes from the token object each time they are requested. getX and getParams cast the
 * inherited keyObject_ to the PKCS#11 DH private key type. They require each needed attribute to
 * have a known state, be present and not be sensitive, and turn its bytes into a non-negative
 * BigInteger. Any failed check throws UnsupportedOperationException rather than returning a
 * partial value. getKeyFactory pairs a DH key factory with the token manager's provider.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.LongAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Wraps a PKCS#11 DH private key into a Java DH private key.
 */
public class IAIKPKCS11DhPrivateKey extends IAIKPKCS11PrivateKey implements DHPrivateKey {

  /**
   * Creates a new IAIKPKCS11DhPrivateKey wrapping the given DH private key object.
   * 
   * @param manager
   *          the manager
   * @param privateKeyObject
   *          the PKCS#11 key object
   */
  public IAIKPKCS11DhPrivateKey(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DHPrivateKey privateKeyObject) {
    super(manager, privateKeyObject);
  }

  /**
   * Static factory that only forwards to the public constructor, so callers receive the concrete
   * DH private key type.
   */
  public static IAIKPKCS11DhPrivateKey create(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DHPrivateKey privateKeyObject) {
    return new IAIKPKCS11DhPrivateKey(manager, privateKeyObject);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigInteger getX() {
    final iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DHPrivateKey) keyObject_;

    ByteArrayAttribute xAttribute = keyObject.getValue();
    // The checks run in this order: unknown state, then absence, then sensitivity. Each has its
    // own message, so the caller can tell why the secret value cannot be read.
    if (!xAttribute.isStateKnown()) {
      throw new UnsupportedOperationException("X value is either not present or sensitive.");
    }

    if (!xAttribute.isPresent()) {
      throw new UnsupportedOperationException("X not present.");
    }

    if (xAttribute.isSensitive()) {
      throw new UnsupportedOperationException("X value is sensitive.");
    }

    final byte[] xBytes = xAttribute.getByteArrayValue();
    // Signum 1 reads the bytes as a positive big-endian magnitude, so a single 0xFF byte yields
    // 255 rather than -1, and an empty array yields zero.
    return new BigInteger(1, xBytes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DHParameterSpec getParams() {
    final iaik.pkcs.pkcs11.objects.DHPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DHPrivateKey) keyObject_;

    ByteArrayAttribute pAttribute = keyObject.getPrime();
    if (!pAttribute.isStateKnown()) {
      throw new UnsupportedOperationException("Prime P value is either not present or sensitive.");
    }

    if (!pAttribute.isPresent()) {
      throw new UnsupportedOperationException("Prime P not present.");
    }

    if (pAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Prime P value is sensitive.");
    }

    final byte[] pBytes = pAttribute.getByteArrayValue();

    ByteArrayAttribute gAttribute = keyObject.getBase();
    if (!gAttribute.isStateKnown()) {
      throw new UnsupportedOperationException("Base G value is either not present or sensitive.");
    }

    if (!gAttribute.isPresent()) {
      throw new UnsupportedOperationException("Base G not present.");
    }

    if (gAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Base G value is sensitive.");
    }

    final byte[] gBytes = gAttribute.getByteArrayValue();

    LongAttribute lAttribute = keyObject.getValueBits();
    // -1 marks the private value length as unknown. Unlike P and G, a missing, unknown or
    // sensitive value-bits attribute does not throw.
    long l = -1;
    if (lAttribute.isStateKnown() && lAttribute.isPresent() && (!lAttribute.isSensitive())) {
      l = lAttribute.getLongValue();
    }

    // With value bits of 256 the spec reports getL() as 256. Otherwise the two-argument
    // constructor leaves the length at 0.
    if (l >= 0) {
      return new DHParameterSpec(new BigInteger(1, pBytes), new BigInteger(1, gBytes), (int) l);
    } else {
      return new DHParameterSpec(new BigInteger(1, pBytes), new BigInteger(1, gBytes));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAlgorithm() {
    return "DH";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected KeyFactory getKeyFactory() {
    // A new adapter is built on every call, bound to the provider of tokenManager_ and the name
    // "DH" from getAlgorithm.
    return new KeyFactoryAdapter(new DhKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }
}
