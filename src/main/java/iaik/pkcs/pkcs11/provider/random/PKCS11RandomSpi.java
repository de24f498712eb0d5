package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Implementation of the {@link SecureRandomSpi} class that is based on {@link Session} objects.
 * This class is mainly meant to be used as SPI of the {@link PKCS11Random} class.
 * <p>
 * The implementation of the methods {@link #engineGenerateSeed(int)}, {@link #engineNextBytes(byte[])}
 * and {@link #engineSetSeed(byte[])} is done by retrieving a {@link Session} object from the
 * associated {@link TokenManager} for each operation by calling method
 * {@link TokenManager#getSession(boolean)} and then calling method
 * {@link Session#generateRandom(int)} or {@link Session#seedRandom(byte[])}.
 */
public class PKCS11RandomSpi extends SecureRandomSpi implements PKCS11EngineClass {

  protected final static String SOFTWARE_SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

  /**
   * The token manager from which this instance retrieves its session objects.
   */
  protected TokenManager tokenManager_;

  /**
   * The {@link Session} to use for the RNG operation (generate random, seed random).
   */
  protected Session session_;

  /**
   * Flag indicating if the RNG operation has been initialized for the current {@link #session_}.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * Flag indicating if the software delegate should be used instead of PKCS#11.
   */
  protected boolean useSoftwareDelegation_;

  /**
   * Delegate SecureRandom used when token does not provide a random number generator.
   */
  protected SecureRandom softwareDelegate_;

  /**
   * Constructor for {@link PKCS11RandomSpi}. It calls {@link IAIKPkcs11#getCurrentProviderInstance()}
   * to get the Provider instance for which this SecureRandomSpi should get its Session instance.
   * The resulting {@link IAIKPkcs11} object's {@link IAIKPkcs11#getTokenManager() IAIKPkcs11.getTokenManager()}
   * method is called to get the {@link TokenManager} instance from which this PKCS#11 secure random
   * implementation should retrieve sessions.
   *
   * @throws IAIKPkcs11Exception when there is no provider instance available or the current provider instance
   *                             does not provide a PKCS#11 token manager.
   */
  public PKCS11RandomSpi() throws IAIKPkcs11Exception {
    super();
    // A count of zero means there is no current instance to ask, so failing early avoids a null
    // provider below.
    if (IAIKPkcs11.getProviderInstanceCount() > 0) {
      tokenManager_ = IAIKPkcs11.getCurrentProviderInstance().getTokenManager();
    } else {
      throw new IAIKPkcs11Exception("No instance of IAIKPkcs11 available.");
    }

    // Runs after tokenManager_ is set, since initialize reads it to decide on software delegation.
    this.initialize();
  }

  /**
   * Constructor for {@link PKCS11RandomSpi}.
   *
   * @param tokenManager The reference to the {@link TokenManager} from which this PKCS#11 secure random
   *                     implementation should retrieve sessions.
   */
  public PKCS11RandomSpi(TokenManager tokenManager) throws IAIKPkcs11Exception {
    super();
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }

    tokenManager_ = tokenManager;

    // Runs after tokenManager_ is set, since initialize reads it to decide on software delegation.
    this.initialize();
  }

  /**
   * @see PKCS11EngineClass#isSupportedBy(TokenManager)
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean result;

    try {
      Token token;
      // A manager without a token counts as unsupported rather than an error, and so does a
      // failure to read token info.
      if ((token = tokenManager_.getToken()) != null) {
        result = token.getTokenInfo().isRNG();
      } else {
        result = false;
      }

    } catch (TokenException ex) {
      result = false;
    }

    return result;
  }

  /**
   * Initializes this {@link PKCS11RandomSpi} object. Tests whether the token supports a random
   * number generator, and if this is not the case initializes the software delegate.
   */
  protected void initialize() {
    try {
      boolean hasRng;
      Token token;
      // The RNG decision is made once here; all later calls follow useSoftwareDelegation_ and
      // never recheck the token.
      if ((token = tokenManager_.getToken()) != null) {
        hasRng = token.getTokenInfo().isRNG();
      } else {
        hasRng = false;
      }

      if (!hasRng) {
        useSoftwareDelegation_ = true;
        initializeSoftwareDelegate();
      } else {
        useSoftwareDelegation_ = false;
      }

    } catch (TokenException ex) {
      // Token errors become unchecked IAIKPkcs11Exceptions, so constructors fail instead of
      // leaving a half-initialized engine.
      throw new IAIKPkcs11Exception("Could not get token info: " + ex);
    } catch (GeneralSecurityException ex) {
      throw new IAIKPkcs11Exception("Could not instantiate delegate secure random: " + ex);
    }
  }

  /**
   * Initializes the software delegate for this instance of PKCS11Random.
   *
   * @throws GeneralSecurityException if the creation of the delegate instance of SecureRandom
   *                                  fails.
   */
  protected void initializeSoftwareDelegate() throws GeneralSecurityException {
    DelegateProvider delegateProvider;

    // Falls back to the global delegate provider only when no token manager is set.
    if (tokenManager_ != null) {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    } else {
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    }

    String softwareDelegateAlgorithm = getSoftwareDelegateAlgorithm();
    softwareDelegate_ = delegateProvider.getSecureRandom(softwareDelegateAlgorithm);

    // A provider that returns null instead of throwing is turned into an exception, so
    // softwareDelegate_ is never null once delegation is on.
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception(
          "Could not get delegate secure random engine for " + softwareDelegateAlgorithm);
    }
  }

  /**
   * Returns the name of the algorithm that is used for software computation, if the PKCS#11 token
   * does not provide a random number generator.
   * <p>
   * The default algorithm is "SHA1PRNG".
   *
   * @return The name of the software delegate algorithm.
   */
  protected String getSoftwareDelegateAlgorithm() {
    return SOFTWARE_SECURE_RANDOM_ALGORITHM;
  }

  /**
   * Generates a user-specified number of random bytes.
   * <p>
   * This method calls mainly {@link Session#generateRandom(int)}.
   *
   * @param arrayToFill The non-null array to store the random bytes.
   * @throws NullPointerException If the arrayToFill parameter is <code>null</code>.
   * @throws IAIKPkcs11Exception  If the generating of random bytes fails somehow. Details can be
   *                              found in the respective exception class.
   */
  protected synchronized void engineNextBytes(final byte[] arrayToFill) throws IAIKPkcs11Exception {
    if (arrayToFill == null) {
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    }

    if (useSoftwareDelegation_) {
      softwareDelegate_.nextBytes(arrayToFill);
    } else {
      // Each call opens a session and the finally block below disposes it, so no session is held
      // between calls.
      if (!pkcs11OperationInitialized_) {
        this.initializePkcs11Operation();
      }

      final int length;
      // An empty array returns without touching the token.
      if ((length = arrayToFill.length) > 0) {
        byte[] random;
        try {
          random = session_.generateRandom(length);
        } catch (TokenException ex) {
          if (ex instanceof PKCS11Exception) {
            // Not being logged in triggers a single login attempt and retry; any other failure, or a
            // failed retry, is rethrown with the first exception's text.
            if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
              // If the exception indicates a not logged in session, we try to log in and then to
              // call generateRandom again.
              try {
                tokenManager_.makeAuthorizedSession(session_, null);
                random = session_.generateRandom(length);
              } catch (TokenException ex2) {
                // OK, in this case we give up and throw the outer exception.
                throw new IAIKPkcs11Exception(ex.toString());
              }
            } else {
              throw new IAIKPkcs11Exception(ex.toString());
            }
          } else {
            throw new IAIKPkcs11Exception(ex.toString());
          }
        } finally {
          // The session is released on success and failure alike, and before the copy, which uses
          // only the returned bytes.
          this.finalizePkcs11Operation();
        }

        // Assumes the token returned at least length bytes; a shorter result throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(random, 0, arrayToFill, 0, length);
      }
    }
  }

  /**
   * Reseeds this SecureRandom object to use the given seed bytes as seed material.
   * <p>
   * This method calls mainly {@link Session#seedRandom(byte[])}.
   *
   * @param seedBytes The non-null array of seed bytes to use as seed.
   * @throws NullPointerException If the seedBytes parameter is <code>null</code>.
   * @throws IAIKPkcs11Exception  If the setting of the seed fails somehow. Details can be found
   *                              in the respective exception class.
   */
  protected void engineSetSeed(final byte[] seedBytes) throws IAIKPkcs11Exception {
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    // Unlike the other two entry points this method is not synchronized, so it can race with
    // engineNextBytes on session_.
    if (useSoftwareDelegation_) {
      softwareDelegate_.setSeed(seedBytes);
    } else {
      if (!pkcs11OperationInitialized_) {
        this.initializePkcs11Operation();
      }

      try {
        session_.seedRandom(seedBytes);
      } catch (TokenException ex) {
        if (ex instanceof PKCS11Exception) {
          // Not being logged in triggers a single login attempt and retry; any other failure, or a
          // failed retry, is rethrown with the first exception's text.
          if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
            // If the exception indicates a not logged in session, we try to log in and then to
            // call seedRandom again.
            try {
              tokenManager_.makeAuthorizedSession(session_, null);
              session_.seedRandom(seedBytes);
            } catch (TokenException ex2) {
              // OK, in this case we give up and throw the outer exception.
              throw new IAIKPkcs11Exception(ex.toString());
            }
          } else {
            throw new IAIKPkcs11Exception(ex.toString());
          }
        } else {
          throw new IAIKPkcs11Exception(ex.toString());
        }
      } finally {
        // Runs on every path, so a failed seed still disposes the session.
        this.finalizePkcs11Operation();
      }
    }
  }

  /**
   * Returns the given number of seed bytes.
   * <p>
   * This method calls mainly {@link Session#generateRandom(int)}.
   *
   * @param numBytes The number of seed bytes to generate.
   * @return The seed bytes.
   * @throws IllegalArgumentException If the numBytes parameter is a value less than zero.
   * @throws IAIKPkcs11Exception      If generation of the seed fails somehow. Details can be found
   *                                  in the respective exception class.
   */
  protected synchronized byte[] engineGenerateSeed(int numBytes) {
    // Zero is allowed and is passed on to the delegate or the token.
    if (numBytes < 0) {
      throw new IllegalArgumentException(
          "Argument \"numBytes\" must be greater than or equal to zero.");
    }

    byte[] result;

    if (useSoftwareDelegation_) {
      result = softwareDelegate_.generateSeed(numBytes);
    } else {
      // This method is synchronized, so concurrent calls do not share or clear session_.
      if (!pkcs11OperationInitialized_) {
        this.initializePkcs11Operation();
      }

      try {
        result = session_.generateRandom(numBytes);
      } catch (TokenException ex) {
        if (ex instanceof PKCS11Exception) {
          // Not being logged in triggers a single login attempt and retry; any other failure, or a
          // failed retry, is rethrown with the first exception's text.
          if (((PKCS11Exception) ex).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
            // If the exception indicates a not logged in session, we try to log in and then to
            // call generateRandom again.
            try {
              tokenManager_.makeAuthorizedSession(session_, null);
              result = session_.generateRandom(numBytes);
            } catch (TokenException ex2) {
              // OK, in this case we give up and throw the outer exception.
              throw new IAIKPkcs11Exception(ex.toString());
            }
          } else {
            throw new IAIKPkcs11Exception(ex.toString());
          }
        } else {
          throw new IAIKPkcs11Exception(ex.toString());
        }
      } finally {
        this.finalizePkcs11Operation();
      }
    }

    return result;
  }

  /**
   * Initializes this instance's session object.
   */
  protected void initializeSession() {
    try {
      // An existing session is reused; the false argument is forwarded to getSession unchanged.
      if (session_ == null) {
        session_ = tokenManager_.getSession(false);
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }
  }

  /**
   * Initializes the associated session.
   *
   * @throws IAIKPkcs11Exception when the associated token does not have a random number
   *                             generator.
   */
  protected void initializePkcs11Operation() {
    // check whether the token is an RNG.
    try {
      // The token is queried on every operation, so losing RNG support after construction fails
      // here rather than falling back to software.
      if (!tokenManager_.getToken().getTokenInfo().isRNG()) {
        throw new IAIKPkcs11Exception("The PKCS#11 token does not have a random number generator.");
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception(ex.toString());
    }

    this.initializeSession();

    // Set only after a session exists, so the flag never claims a missing session.
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Finalizes (disposes) the associated session.
   */
  protected void finalizePkcs11Operation() {
    pkcs11OperationInitialized_ = false;

    // Called even if session_ is already null; disposeSession must accept that.
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Cleans up the resources, disposes the associated session in case <code>session_</code> has not
   * been <code>null</code> at the time of the finalize.
   */
  protected void finalize() throws Throwable {
    // A session is left only when an operation failed between opening and its finally block.
    if (session_ != null) {
      tokenManager_.disposeSession(session_);
    }

    super.finalize();
  }
}
