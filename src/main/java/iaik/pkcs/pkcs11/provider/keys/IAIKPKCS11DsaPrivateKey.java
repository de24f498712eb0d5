/*
 * Makes a DSA private key held on a PKCS#11 token usable as a JCA DSAPrivateKey, reading the
 * secret value X and the domain parameters P, Q and G from the token object each time they are
 * asked for. Every attribute passes the same three gates in order: known state, presence and
 * non-sensitivity. The first failure throws UnsupportedOperationException. Accepted byte arrays
 * become positive BigIntegers, and getParams bundles the three parameters into an IAIK DSAParams
 * object. getKeyFactory joins a DSA key factory to the token manager's provider.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.DsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * Wraps a PKCS#11 DSA private key into a Java DSA private key.
 */
public class IAIKPKCS11DsaPrivateKey extends IAIKPKCS11PrivateKey implements DSAPrivateKey {

  /**
   * Creates a new IAIKPKCS11DsaPrivateKey wrapping the given DSA private key object.
   * 
   * @param manager
   *          the manager
   * @param privateKeyObject
   *          the PKCS#11 key object
   */
  public IAIKPKCS11DsaPrivateKey(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DSAPrivateKey privateKeyObject) {
    super(manager, privateKeyObject);
  }

  /**
   * Equivalent to calling the constructor; it accepts only PKCS#11 DSA private key objects.
   */
  public static IAIKPKCS11DsaPrivateKey create(final TokenManager manager,
      final iaik.pkcs.pkcs11.objects.DSAPrivateKey privateKeyObject) {
    return new IAIKPKCS11DsaPrivateKey(manager, privateKeyObject);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BigInteger getX() {
    final iaik.pkcs.pkcs11.objects.DSAPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DSAPrivateKey) keyObject_;

    ByteArrayAttribute xAttribute = keyObject.getValue();
    // A sensitive X, like an unknown or absent one, cannot be read, and the caller gets an
    // exception rather than null or zero.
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
    return new BigInteger(1, xBytes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DSAParams getParams() {
    final iaik.pkcs.pkcs11.objects.DSAPrivateKey keyObject = (iaik.pkcs.pkcs11.objects.DSAPrivateKey) keyObject_;

    ByteArrayAttribute pAttribute = keyObject.getPrime();
    // Parameters are fetched in the order P, Q, G. The first unusable one aborts the call, so
    // later attributes are not inspected.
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

    ByteArrayAttribute qAttribute = keyObject.getSubprime();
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

    // Each array is read as an unsigned magnitude: bytes {0x00, 0xFF} and {0xFF} both give 255, so
    // a leading zero byte makes no difference.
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
    // Creates a fresh adapter per call, tying the DSA factory to the provider of tokenManager_ and
    // the name returned by getAlgorithm.
    return new KeyFactoryAdapter(new DsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }
}
