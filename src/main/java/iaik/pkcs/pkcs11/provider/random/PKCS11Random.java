package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The {@link SecureRandom} implementation for PKCS#11 providers.
 * 
 * @see SecureRandom
 */
public class PKCS11Random extends SecureRandom {

  /**
   * Creates a new {@link PKCS11Random} passing a reference of
   * {@link IAIKPkcs11#getCurrentProviderInstance()} to the constructor of {@link SecureRandom}.
   * 
   * @throws IAIKPkcs11Exception
   *           if no provider instance is available or the provider instance does not provide a
   *           token manager.
   */
  public PKCS11Random() throws IAIKPkcs11Exception {
    // The SPI's no-argument constructor resolves the current provider instance itself, so it and
    // the provider passed here refer to the same instance at construction time.
    super(new PKCS11RandomSpi(), IAIKPkcs11.getCurrentProviderInstance());
  }

  /**
   * Creates a new {@link PKCS11Random} passing a reference to the given <code>provider</code> and
   * the result of {@link IAIKPkcs11#getTokenManager() IAIKPkcs11.getTokenManager()} to the
   * constructor of {@link SecureRandom}.
   * 
   * @param provider
   *          The {@link IAIKPkcs11} for which to use its tokens.
   * @throws IAIKPkcs11Exception
   *           if the given <code>provider</code> does not provide a token manager.
   */
  public PKCS11Random(IAIKPkcs11 provider) throws IAIKPkcs11Exception {
    // The SPI is built before the superclass sees it; a provider without a token manager makes
    // construction fail here.
    super(new PKCS11RandomSpi(provider.getTokenManager()), provider);
  }

  /**
   * Creates a new {@link PKCS11Random} passing a new {@link PKCS11RandomSpi} for the token manager
   * of <code>provider</code> and a reference of <code>provider</code> to the constructor of
   * {@link SecureRandom}.
   * <p>
   * Note that the given <code>pkcs11RandomImplementation</code> is not used.
   * 
   * @param pkcs11RandomImplementation
   *          The SPI implementation of this class.
   * @param provider
   *          The provider.
   * @throws IAIKPkcs11Exception
   *           if the given provider does not provide a token manager.
   * @see PKCS11RandomSpi
   */
  public PKCS11Random(SecureRandomSpi pkcs11RandomImplementation, IAIKPkcs11 provider)
      throws IAIKPkcs11Exception {
    // The passed SPI is ignored; a fresh SPI bound to the provider's token manager is always used,
    // so callers cannot substitute their own engine.
    super(new PKCS11RandomSpi(provider.getTokenManager()), provider);
  }
}
