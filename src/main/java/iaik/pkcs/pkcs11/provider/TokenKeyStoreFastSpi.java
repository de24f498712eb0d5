package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is an extension of the TokenKeyStoreSpi which does not
 * check that the keystore tables are current before they are used.
 * The tables are only refreshed when the keystore is loaded, so
 * entries changed on the token via another session may be out of date.
 */
public class TokenKeyStoreFastSpi
    extends TokenKeyStoreSpi {

  public TokenKeyStoreFastSpi () {
    super();
  }

  public TokenKeyStoreFastSpi (final TokenManager tokenManager) {
    super(tokenManager);
  }

  @Override
  public synchronized void engineLoad (final InputStream in, 
                                       final char [] password) 
      throws IOException, UnsupportedOperationException {
    super.engineLoad(in, password);
    // After the regular load, the tables are refreshed once. This is the only refresh point,
    // because ensureCurrentTables below skips the freshness check.
    refreshTables();
  }

  /**
   * This override replaces the check on every access, so reads see the state as of the last load
   * or update.
   */
  protected synchronized void ensureCurrentTables () 
    throws IAIKPkcs11Exception {
    // intentionally does nothing, the tables are not checked
  }

}
