package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

/**
 * This class holds a session together with the information whether it is a
 * dummy session fetched from the token manager, so that such a session can be
 * disposed after use.
 */
public class SessionContainer {

  private Session session;

  private boolean dummy;

  private TokenManager tokenManager;

  /**
   * Creates a SessionContainer with the given session as containing session.
   * 
   * @param tokenManager
   *          the token manager.
   * @param session
   *          the session.
   * @throws IAIKPkcs11TokenUnavailableException
   * @throws TokenException
   */
  public SessionContainer (TokenManager tokenManager, Session session)
      throws IAIKPkcs11TokenUnavailableException, TokenException {
    this.tokenManager = tokenManager;
    // A null session means the caller has none, so a session is borrowed from the token manager
    // and marked so that only this borrowed one is disposed later.
    if (session == null) {
      // get an initialized session ...
      this.dummy = true;
      session = this.tokenManager.getSession(true);
    }
    this.session = session;
  } // SessionContainer

  /**
   * Gets the contained session.
   * 
   * @return the contained session.
   */
  public Session getSession () {
    return session;
  }

  /**
   * If we got a dummy session from the token manager because no session was
   * given, we dispose this dummy session.
   */
  public void disposeSessionIfDummy () {
    // A session passed in by the caller belongs to the caller and is never disposed here.
    if (dummy) {
      tokenManager.disposeSession(session);
    }
  }

}
