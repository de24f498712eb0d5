package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.GeneralSecurityException;

/**
 * This class defines the base class of our SecureRandomSpi that uses the PKCS#11
 * token to get random numbers. However PKCS#11 only allows to reseed the software delegate
 * secure random that is used internally for example for key generation.
 * 
 * Normally a reseeding API would be only used to install strong random numbers as seeds. Therefore
 * we generate a small amount of strong random numbers in the first nextBytes/setSeed method call and
 * use these numbers as seed. It is nevertheless possible for the user to reseed with own numbers
 * that have been prepared by some other way.
 * 
 * Please note that the first access to the token for some hardware might be expensive. Further this
 * initial seed is propably not thread safe as we did not want to spend to much time on
 * synchronization for the expensive first time operation.
 * 
 */
public class PKCS11SeededRandomSpi extends PKCS11RandomSpi {
  
  /*
   * Statical members
   */
  
  /**
   * The number of seed numbers that we request from the token as initial seed. The value is
   * currently 128.
   */
  protected static final int INITIAL_SEED_BYTES = 128;
  
  /*
   * Members
   */
  
  /**
   * True if we already seeded the software secure random generator.
   */
  protected boolean isSeeded_;
  
  /*
   * Constructors
   */
  
  /**
   * Constructs an unmanged PKCS11SeededRandomSpi not linked to a token manager. This necessarily
   * implies the use of a software delegation random number generator.
   * 
   * @throws IAIKPkcs11Exception
   *           If no suitable configuration profile is found.
   */
  public PKCS11SeededRandomSpi () throws IAIKPkcs11Exception {
    ;
  }
  
  /**
   * Constructs a managed PKCS11SeededRandomSpi linked to the specified token manager. Depending on
   * the token configuration and token capabilities the new random number generator might use
   * software delegation or direct PKCS#11 access.
   * 
   * @param tokenManager
   *          The TokenManager. If this is an UNMANAGED_TOKEN_MANAGER, the created
   *          PKCS11SeededRandomSpi will behave as if constructed with a default constructor.
   * @throws IAIKPkcs11Exception
   *           If no suitable configuration profile is found, or number generator selected by the
   *           configuration profile is not supported by the token.
   */
  public PKCS11SeededRandomSpi (TokenManager tokenManager) throws IAIKPkcs11Exception {
    super(tokenManager);
    
  }
  
  /*
   * Methods
   */
  
  /**
   * Retrieves the initial byte number for seedding. Subclases may overwrite for modification.
   * 
   * @return The currently INITIAL_SEED_BYTES.
   */
  protected int getInitialSeedByteNumber () {
    return INITIAL_SEED_BYTES;
  }
  
  /**
   * Seeds the software delegate once, with getInitialSeedByteNumber() bytes taken from the
   * delegate itself or, without software delegation, from the token. Not synchronized, so a
   * concurrent first setSeed and nextBytes can both seed; that only mixes in more seed bytes.
   */
  protected void initializeSeed () {
    int byteNumberToSeed = getInitialSeedByteNumber();
    
    // The delegate must exist in both branches, because the seed always ends up in
    // softwareDelegate_ even when it came from the token.
    if (softwareDelegate_ == null) {
      try {
        initializeSoftwareDelegate();
      } catch (GeneralSecurityException e) {
        throw new IAIKPkcs11Exception("Could not initialize software delegate secure random: "
            + e);
      }
    }
    
    byte[] seed = null;
    
    if (useSoftwareDelegation_) {
      seed = softwareDelegate_.generateSeed(byteNumberToSeed);
    } else { // PKCS#11 token used
      // The token session is set up only for this request and is released again in the finally
      // block below.
      if (! pkcs11OperationInitialized_) {
        initializePkcs11Operation();
      }
      
      try {
        seed = session_.generateRandom(byteNumberToSeed);
      } catch (TokenException tokenException) {
        if (tokenException instanceof PKCS11Exception) {
          PKCS11Exception pkcs11Exception = (PKCS11Exception) tokenException;
          
          // Only a not-logged-in error gets one retry after logging in; if the retry fails, the
          // first exception is reported, not the second.
          if (pkcs11Exception.getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
            try {
              tokenManager_.makeAuthorizedSession(session_, null);
              
              seed = session_.generateRandom(byteNumberToSeed);
            } catch (TokenException e) {
              throw new IAIKPkcs11Exception(tokenException.toString());
            }
          } else {
            throw new IAIKPkcs11Exception(tokenException.toString());
          }
        } else {
          throw new IAIKPkcs11Exception(tokenException.toString());
        }
      } finally {
        // Runs on success and on every failure path, so the session is not left held after a token
        // error.
        finalizePkcs11Operation();
      }
    }
    
    // Any later engineSetSeed call adds to this seed and does not replace it.
    softwareDelegate_.setSeed(seed);
    
    // Set only after seeding succeeded, so a failed attempt is retried on the next call.
    isSeeded_ = true;
  }
  
  /**
   * This method is thread safe for multithread access. Of course PKCS#11-Tokens might not support
   * this.
   */
  protected synchronized void engineNextBytes (byte[] arrayToFill) throws IAIKPkcs11Exception {
    // Checked before seeding, so a null argument never triggers the expensive first token access.
    if (arrayToFill == null)
      throw new NullPointerException("Argument \"arrayToFill\" must not be null.");
    
    if (! isSeeded_) {
      initializeSeed();
    }
    
    softwareDelegate_.nextBytes(arrayToFill);
  }
  
  /**
   * Not synchronized, unlike engineNextBytes, so it can run alongside the first seeding.
   */
  protected void engineSetSeed (byte[] seedBytes) throws IAIKPkcs11Exception {
    if (seedBytes == null)
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    
    // The initial seed goes in first, so user-supplied bytes are added on top of token or delegate
    // randomness.
    if (! isSeeded_) {
      initializeSeed();
    }
    
    softwareDelegate_.setSeed(seedBytes);
  }
  
}
