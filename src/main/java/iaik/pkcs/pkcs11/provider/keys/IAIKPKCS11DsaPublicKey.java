/*
 * Lets a DSA public key stored on a PKCS#11 token act as a JCA DSAPublicKey. getY and getParams
 * cast the inherited keyObject_ to the PKCS#11 DSA public key type and read Y, or P, Q and G, from
 * it on each call, so nothing is cached here. Every attribute must have a known state, be present
 * and not be sensitive, checked in that order, or UnsupportedOperationException is thrown. The
 * bytes of each accepted attribute become a non-negative BigInteger, and getKeyFactory pairs a DSA
 * key factory with the token manager's provider.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

/**
 * Wraps a PKCS#11 DSA public key into a Java DSA public key.
 */
public class IAIKPKCS11DsaPublicKey extends IAIKPKCS11PublicKey implements DSAPublicKey {

  /**
   * Creates a new IAIKPKCS11DsaPublicKey wrapping the given DSA public key object.
   * 
   * @param manager
   *          the manager
   * @param publicKeyObject
   *          the PKCS#11 key object
   */
  public IAIKPKCS11DsaPublicKey(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DSAPublicKey publicKeyObject) {
    super(manager, publicKeyObject);
  }

  /**
   * Static creation helper that forwards to the constructor and returns the concrete DSA public
   * key type.
   */
  public static IAIKPKCS11DsaPublicKey create(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DSAPublicKey publicKeyObject) {
    return new IAIKPKCS11DsaPublicKey(manager, publicKeyObject);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigInteger getY() {
    final iaik.pkcs.pkcs11.objects.DSAPublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.DSAPublicKey) keyObject_;

    ByteArrayAttribute yAttribute = publicKeyObject.getValue();
    // Three separate checks give three distinct messages, so a failure states whether Y had an
    // unknown state, was missing or was sensitive.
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
    // Signum 1 keeps a high first bit from making Y negative: {0x80} becomes 128, not -128.
    return new BigInteger(1, yBytes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DSAParams getParams() {
    final iaik.pkcs.pkcs11.objects.DSAPublicKey publicKeyObject = (iaik.pkcs.pkcs11.objects.DSAPublicKey) keyObject_;

    ByteArrayAttribute pAttribute = publicKeyObject.getPrime();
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

    // Q is read only after P has passed all checks and its bytes were copied out; the same holds
    // for G after Q.
    ByteArrayAttribute qAttribute = publicKeyObject.getSubprime();
    if (!qAttribute.isStateKnown()) {
      throw new UnsupportedOperationException("Subprime Q value is either not present or sensitive.");
    }

    if (!qAttribute.isPresent()) {
      throw new UnsupportedOperationException("Subprime Q not present.");
    }

    if (qAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Subprime Q value is sensitive.");
    }

    final byte[] qBytes = qAttribute.getByteArrayValue();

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

    // The IAIK DSAParams receives p, q and g in that argument order. Swapping them would build
    // wrong parameters without any error.
    return new iaik.security.dsa.DSAParams(new BigInteger(1, pBytes), new BigInteger(1, qBytes), new BigInteger(1, gBytes));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAlgorithm() {
    // this is fixed:
    return "DSA";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected KeyFactory getKeyFactory() {
    // Each call returns a new adapter for algorithm "DSA" bound to the provider of tokenManager_.
    return new KeyFactoryAdapter(new DsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }
}
