package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * This class represents a PKCS11 keystore. It supports an extended keystore API
 * on top of the underlying token key store SPI.
 */
public class TokenKeyStore extends KeyStore {

  // -----------------------------------------------------------------------
  // member variables
  // -----------------------------------------------------------------------
  /**
   * The key store type.
   */
  public static final String KEYSTORE_TYPE = "PKCS11KeyStore";

  /**
   * The underlying SPI object.
   */
  protected TokenKeyStoreSpi iaikPKCS11KeyStoreSPI_;

  /**
   * Creates an instance of TokenKeyStore.
   * 
   * @param cardKeyStore
   *          the key store Spi.
   * @param keystoreProvider
   *          the provider.
   * @param keystoreType
   *          the key store type.
   */
  public TokenKeyStore (TokenKeyStoreSpi cardKeyStore,
      IAIKPkcs11 keystoreProvider, String keystoreType) {
    super(cardKeyStore, keystoreProvider, keystoreType);
    // load(null, null) has to run before the store is used, since a KeyStore that was never loaded
    // rejects most calls. It runs before the field below is set, so overrides of initialize must
    // not depend on iaikPKCS11KeyStoreSPI_.
    initialize();
    this.iaikPKCS11KeyStoreSPI_ = cardKeyStore;
  }

  /**
   * Initialize the key store.
   */
  protected void initialize () {
    try {
      load(null, null);
    } catch (IOException e) {
      // The checked exceptions are wrapped so the constructor does not have to declare them; only
      // the message is kept, not the cause.
      throw new IAIKPkcs11Exception("Unexpected error: " + e.getMessage());
    } catch (GeneralSecurityException e) {
      throw new IAIKPkcs11Exception("Unexpected error: " + e.getMessage());
    }

  }

  /** 
   * Get the associated token manager.
   * 
   * @return the used token manager.
   */
  public TokenManager getTokenManager () {
    return iaikPKCS11KeyStoreSPI_.getTokenManager();
  }

  /** 
   * Returns if the key should be read on demand.
   * 
   * @return true if the always read from token directly next time.
   */
  public boolean getReadProtectedKeyOnDemand () {
    return iaikPKCS11KeyStoreSPI_.getReadProtectedKeyOnDemand();
  }
  
  /**
   * Sets if the protected key should be read on demand.
   * 
   * @param onDemand
   *          true if the key should be always read directly from the
   *          token.
   */
  public void setReadProtectedKeyOnDemand (boolean onDemand) {
    iaikPKCS11KeyStoreSPI_.setReadProtectedKeyOnDemand(onDemand);
  }
  
  /**
   * This method updates the key store. After calling this method the key store
   * is in sync with the "real" token. If the key store is not updated manually
   * (by calling this method), the key store content may be out of date.
   * 
   * @exception IAIKPkcs11Exception
   *              on all internal problems and if problems occur accessing the
   *              token.
   */
  public void updateKeystore ()
      throws IAIKPkcs11Exception {
    try {
      // The order matters: the tables are cleared first, then a read session is made sure of, and
      // only then are the tables filled again from the token.
      iaikPKCS11KeyStoreSPI_.clearTables();
      iaikPKCS11KeyStoreSPI_.ensureReadSession();
      iaikPKCS11KeyStoreSPI_.updateTables();
    } catch (TokenException e) {
      // Only the text of the token error is carried over into the unchecked exception.
      throw new IAIKPkcs11Exception(e.toString());
    }

  }

  /**
   * Logout from the token.
   */
  public void logout () {
      iaikPKCS11KeyStoreSPI_.logoutSession();
  }
}
