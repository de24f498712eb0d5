/*
 * Base wrapper that presents a PKCS#11 EC public key as a Java key named "EC" and offers no point
 * or parameter accessors; IAIKPKCS11EC16PublicKey adds those.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.EcDsaKeyFactory;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;

import java.security.KeyFactory;

public class IAIKPKCS11ECPublicKey extends IAIKPKCS11PublicKey {

  public IAIKPKCS11ECPublicKey(final TokenManager manager, final PublicKey keyObject) {
    super(manager, keyObject);
  }

  public static IAIKPKCS11ECPublicKey create(final TokenManager manager, final ECDSAPublicKey keyObject) {
    return new IAIKPKCS11ECPublicKey(manager, keyObject);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAlgorithm() {
    // this is fixed:
    return "EC";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected KeyFactory getKeyFactory() {
    // Builds a new adapter on each call from an ECDSA key factory, the provider of tokenManager_
    // and the name "EC".
    return new KeyFactoryAdapter(new EcDsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

}
