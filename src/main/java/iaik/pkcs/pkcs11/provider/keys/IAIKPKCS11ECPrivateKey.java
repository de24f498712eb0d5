/*
 * Base wrapper that presents a PKCS#11 EC private key as a Java key named "EC" without exposing
 * any key material. It supplies a key factory built from an ECDSA key factory and the token
 * manager's provider.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.EcDsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.security.KeyFactory;

public class IAIKPKCS11ECPrivateKey extends IAIKPKCS11PrivateKey {

  /**
   * Accepts any PKCS#11 private key, while create narrows the argument to an ECDSA private key.
   */
  public IAIKPKCS11ECPrivateKey(final TokenManager manager, final PrivateKey keyObject) {
    super(manager, keyObject);
  }

  public static IAIKPKCS11ECPrivateKey create(final TokenManager manager, final ECDSAPrivateKey keyObject) {
    return new IAIKPKCS11ECPrivateKey(manager, keyObject);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAlgorithm() {
    return "EC";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected KeyFactory getKeyFactory() {
    return new KeyFactoryAdapter(new EcDsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

}
