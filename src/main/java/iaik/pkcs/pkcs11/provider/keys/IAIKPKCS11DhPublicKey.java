/*
 * Presents a DH public key stored on a PKCS#11 token as a JCE DHPublicKey, fetching Y, P and G
 * from the token object whenever they are requested. Each getter casts the inherited keyObject_
 * and rejects an attribute whose state is unknown, that is absent, or that is sensitive, by
 * throwing UnsupportedOperationException. It then turns the remaining bytes into a non-negative
 * BigInteger. getKeyFactory couples a DH key factory with the token manager's provider.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DhKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Wraps a PKCS#11 DH public key into a Java DH public key.
 */
public class IAIKPKCS11DhPublicKey extends IAIKPKCS11PublicKey implements DHPublicKey {

  /**
   * Creates a new IAIKPKCS11DhPublicKey wrapping the given DH public key object.
   * 
   * @param manager
   *          the manager
   * @param publicKeyObject
   *          the PKCS#11 key object
   */
  public IAIKPKCS11DhPublicKey(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DHPublicKey publicKeyObject) {
    super(manager, publicKeyObject);
  }

  /**
   * Forwards to the constructor; the parameter type limits it to PKCS#11 DH public key objects.
   */
  public static IAIKPKCS11DhPublicKey create(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DHPublicKey publicKeyObject) {
    return new IAIKPKCS11DhPublicKey(manager, publicKeyObject);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigInteger getY() {
    final iaik.pkcs.pkcs11.objects.DHPublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.DHPublicKey) keyObject_;

    ByteArrayAttribute yAttribute = publicKeyObject.getValue();
    if (!yAttribute.isStateKnown()) {
      throw new UnsupportedOperationException("Y value is either not present or sensitive.");
    }

    if (!yAttribute.isPresent()) {
      throw new UnsupportedOperationException("Y not present.");
    }

    if (yAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Y value is sensitive.");
    }

    final byte[] yBytes = yAttribute.getByteArrayValue();
    // Y bytes are taken as an unsigned magnitude, so {0x80, 0x00} gives 32768 instead of a
    // negative number.
    return new BigInteger(1, yBytes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DHParameterSpec getParams() {
    final iaik.pkcs.pkcs11.objects.DHPublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.DHPublicKey) keyObject_;

    ByteArrayAttribute pAttribute = publicKeyObject.getPrime();
    // P is fully checked and read before G is looked at, so a problem with P is reported even when
    // G is unusable too.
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

    ByteArrayAttribute gAttribute = publicKeyObject.getBase();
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

    // No value-bits attribute is read here, so the returned spec always reports getL() as 0.
    return new DHParameterSpec(new BigInteger(1, pBytes), new BigInteger(1, gBytes));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAlgorithm() {
    // this is fixed:
    return "DH";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected KeyFactory getKeyFactory() {
    // A new adapter is built on every call, carrying the provider from tokenManager_ and the name
    // "DH" from getAlgorithm.
    return new KeyFactoryAdapter(new DhKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

}
