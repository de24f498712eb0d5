package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This class provides access to the cryptographic token. It manages the session pool, the
 * authorization/login and provides methods concerning lower level token features.
 */
public class TokenManager {

  /**
   * Guards usedModulesMap_ and modulesUsageCounterMap_ together; the usage count decides when a
   * module is initialized and when it is finalized.
   */
  protected static final Object moduleMapsLock_ = new Object();

  /**
   * Maps a module to itself so that an equal, newly created module can be swapped for the shared,
   * already-initialized instance.
   */
  protected static final HashMap usedModulesMap_ = new HashMap(4);

  /**
   * Per-module usage count; a missing entry means the module has not been initialized by this
   * class yet.
   */
  protected static final HashMap modulesUsageCounterMap_ = new HashMap(4);

  /**
   * Per module, a map from reserved Slot to the number of token managers using it. Guarded by its
   * own monitor, not by moduleMapsLock_.
   */
  protected static final HashMap usedSlotsMap_ = new HashMap(4);

  protected iaik.pkcs.pkcs11.provider.IAIKPkcs11 myProvider_;

  protected String pkcs11ModulePath_;

  protected Module pkcs11module_;

  protected Slot slot_;

  /**
   * Get the PKCS#11 module configured in the given properties, register it in the module maps and
   * initialize it if it is not used yet.
   * 
   * @param properties
   *          The configuration properties.
   * @return The registered PKCS#11 module.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   * @throws IOException
   *           If an I/O error occurs during module creation.
   * @throws IAIKPkcs11Exception
   *           If the module path is not configured.
   */
  static Module getInitializedModule(Properties properties) throws TokenException, IOException,
      IAIKPkcs11Exception {
    String pkcs11ModulePath = properties.getProperty("PKCS11_NATIVE_MODULE");
    if (pkcs11ModulePath == null) {
      throw new IAIKPkcs11Exception(
          "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");
    }
    Module token_module = null;
    String wrapperPath = properties.getProperty("PKCS11_WRAPPER_PATH");
    if (wrapperPath == null) {
      boolean debugNative =
          new Boolean(properties.getProperty("PKCS11_WRAPPER_NATIVE_DEBUG", "false"))
              .booleanValue();
      token_module = Module.getInstance(pkcs11ModulePath, debugNative);
    } else {
      token_module = Module.getInstance(pkcs11ModulePath, wrapperPath);
    }

    synchronized (moduleMapsLock_) {
      // Module instances that compare equal are collapsed onto the first registered instance, so
      // every user of the same module shares one object and one usage counter.
      Module aModule = (Module) usedModulesMap_.get(token_module);
      if (aModule == null) {
        usedModulesMap_.put(token_module, token_module);
      } else {
        token_module = aModule;
      }

      Integer counter = (Integer) modulesUsageCounterMap_.get(token_module);
      if (counter == null) {
        // first usage of this module
        DefaultInitializeArgs initArgs = null;
        String moduleParams = properties.getProperty("MODULE_INITIALIZATION_PARAMETERS", null);
        if (moduleParams == null) {
          if (Boolean.valueOf(properties.getProperty("MULTI_THREAD_INIT", "true")).booleanValue()) {
            initArgs = new DefaultInitializeArgs(null, false, true);
          }
        } else {
          // set library specific parameters
          initArgs = new DefaultInitializeArgs();
          byte[] library_parameters = moduleParams.getBytes("UTF-8");
          // The buffer is nine bytes longer than the UTF-8 parameter string and the tail stays
          // zero, so the module receives the parameters followed by zero bytes.
          byte[] reserved = new byte[library_parameters.length + 9];
          System.arraycopy(library_parameters, 0, reserved, 0, library_parameters.length);
          initArgs.setReserved(reserved);
        }
        try {
          token_module.initialize(initArgs);
        } catch (PKCS11Exception ex) {
          String moduleAlreadyInitializedHandling =
              properties.getProperty("MODULE_ALREADY_INITIALIZED", "ignore");
          // An already-initialized module is tolerated unless MODULE_ALREADY_INITIALIZED is
          // "exception"; any other error finalizes the module before rethrowing, so a
          // half-initialized module is not left behind.
          if ((ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
              || (moduleAlreadyInitializedHandling.equals("exception"))) {
            try {
              token_module.finalize(null);
            } catch (TokenException ingored) {
            }
            throw ex;
          }
        }
        // This path registers the module with a usage count of 0, unlike the constructor, which
        // starts at 1; callers of this method do not hold a usage reference.
        modulesUsageCounterMap_.put(token_module, new Integer(0));
      }
    }
    return token_module;
  }

  /**
   * The set of active sessions.
   */
  protected Set activeSessions_ = new HashSet(4);

  /**
   * The session pool for read only sessions (for internal use)
   */
  protected LinkedList sessionROPool_;

  /**
   * The session pool for read only sessions for working with locked keys (for internal use)
   */
  protected LinkedList lockedSessionROPool_;

  /**
   * The session pool for read/write sessions (for internal use)
   */
  protected LinkedList sessionRWPool_;

  /**
   * The maximum size of the session pool.
   */
  protected int sessionPoolMaxSize_;

  /**
   * The number of open sessions.
   */
  protected int openSessions_;

  /**
   * The number of sessions on the session pools.
   */
  protected int sessionsInPool_;

  /**
   * The number of sessions opened in total.
   */
  protected int openedSessionsTotal_;

  /**
   * Session to number of close locks held on it; a session with an entry is closed only when its
   * last lock is released.
   */
  protected Map sessionCloseLockCounts_ = new HashMap(4);

  /**
   * This set contains PKCS#11 session handles which were closed while a lock was acquired on them.
   */
  protected Set sessionsToBeClosed_ = new HashSet(4);

  /**
   * The SoftReferences of all TokenKeyStoreSpi's using this TokenManager.
   */
  protected Set keyStores_ = new HashSet(4);

  /**
   * Flag indicating, whether the token is removable.
   */
  private boolean removable;

  /**
   * Cache for the MechnismInfo. If the token is not removable, the MechanismInfo Map of this token
   * is stored here.
   */
  private Map mechanismInfoCache;

  /**
   * Flag indicating whether finalize() has been called.
   */
  private boolean finalized;

  /** Flag indicating, whether to do get session state integrity before return the session. */
  private boolean checkSessionIntegrity = true;

  /**
   * Constructor. Opens the PKCS#11 module and reserves a slot.
   * 
   * @param myProvider
   *          The provider, using this token manager.
   * @throws NullPointerException
   *           If myProvider is null.
   * @throws IOException
   *           If an I/O error occurs during module creation.
   * @throws iaik.pkcs.pkcs11.TokenException
   *           If a PKCS#11 token exception occurs during module creation.
   * @throws iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception
   *           If an IAIKPkcs11 exception occurs.
   */
  public TokenManager(IAIKPkcs11 myProvider) throws IOException, TokenException,
      IAIKPkcs11Exception {
    String slotIDStr = null;

    if (myProvider == null) {
      throw new NullPointerException("Argument \"myProvider\" must not be null");
    }
    myProvider_ = myProvider;

    Properties properties = myProvider.getProperties();
    String pkcs11ModulePath = properties.getProperty("PKCS11_NATIVE_MODULE");
    if (pkcs11ModulePath == null) {
      throw new IAIKPkcs11Exception(
          "Required PKCS11_NATIVE_MODULE property has not been configured; e.g. check if properties files are in the CLASSPATH.");
    }
    slotIDStr = properties.getProperty("SLOT_ID");

    boolean useUtf8Encoding =
        new Boolean(properties.getProperty("USE_UTF8_ENCODING", "true")).booleanValue();

    Module token_module = null;
    String wrapperPath = properties.getProperty("PKCS11_WRAPPER_PATH");
    if (wrapperPath == null) {
      boolean debugNative =
          new Boolean(properties.getProperty("PKCS11_WRAPPER_NATIVE_DEBUG", "false"))
              .booleanValue();
      token_module = Module.getInstance(pkcs11ModulePath, debugNative);
    } else {
      token_module = Module.getInstance(pkcs11ModulePath, wrapperPath);
    }

    synchronized (moduleMapsLock_) {
      // insert the module into the maps

      Module aModule = (Module) usedModulesMap_.get(token_module);
      if (aModule == null) {
        usedModulesMap_.put(token_module, token_module);
      } else {
        token_module = aModule;
      }

      Integer counter = (Integer) modulesUsageCounterMap_.get(token_module);
      if (counter == null) {
        // first usage of this module
        DefaultInitializeArgs initArgs = null;
        String moduleParams = myProvider_.getModuleInitializationParameters();
        if (moduleParams == null) {
          if (myProvider_.isMultiThreadInit()) {
            initArgs = new DefaultInitializeArgs(null, false, true);
          }
        } else {
          // set library specific parameters
          initArgs = new DefaultInitializeArgs();
          byte[] library_parameters = moduleParams.getBytes("UTF-8");
          byte[] reserved = new byte[library_parameters.length + 9];
          System.arraycopy(library_parameters, 0, reserved, 0, library_parameters.length);
          initArgs.setReserved(reserved);
        }
        try {
          token_module.initialize(initArgs);
        } catch (PKCS11Exception ex) {
          String moduleAlreadyInitializedHandling = myProvider_.getModuleAlreadyInitialized();
          if ((ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED)
              || (moduleAlreadyInitializedHandling.equals("exception"))) {
            try {
              token_module.finalize(null);
            } catch (TokenException ingored) {
            }
            throw ex;
          }
        }
        modulesUsageCounterMap_.put(token_module, new Integer(1));
      } else {
        // Each further token manager on an already-initialized module only increments the count;
        // the module is not initialized again.
        modulesUsageCounterMap_.put(token_module, new Integer(counter.intValue() + 1));
      }
    }

    try {
      synchronized (usedSlotsMap_) {
        Map usedSlots = (Map) usedSlotsMap_.get(token_module);
        if (usedSlots == null) {
          usedSlots = new HashMap();
          usedSlotsMap_.put(token_module, usedSlots);
        }

        // With no SLOT_ID configured, the first slot not yet reserved is taken, preferring slots
        // that have a token present over all slots.
        if ((slotIDStr == null) || (slotIDStr.equals(""))) {
          Slot[] slots = token_module.getSlotList(true);
          if (slots.length > 0) {
            for (int i = 0; i < slots.length; i++) {
              if (!usedSlots.containsKey(slots[i])) {
                slot_ = slots[i];
                break;
              }
            }
          }

          if ((slot_ == null)) {
            slots = token_module.getSlotList(false);
            if (slots.length > 0) {
              for (int i = 0; i < slots.length; i++) {
                if (!usedSlots.containsKey(slots[i])) {
                  slot_ = slots[i];
                  break;
                }
              }
            }
          }

          if (slot_ == null) {
            throw new IAIKPkcs11Exception("No unused slot found for this module: " + token_module);
          }
        } else {
          Slot[] slots = token_module.getSlotList(false);

          // check if the provided value is an index or an slot ID
          long slotIDValue;
          // "[n]" selects by position in the full slot list, e.g. "[0]" is the first slot; any
          // other value is parsed as a numeric slot ID. Both parsers throw NumberFormatException
          // on malformed input, which is not caught here.
          if ((slotIDStr.startsWith("[")) && (slotIDStr.endsWith("]"))) {
            // the provided value is an index
            int slotIndex = Integer.parseInt(slotIDStr.substring(1, slotIDStr.length() - 1));
            if ((slotIndex < 0) || (slotIndex >= slots.length)) {
              throw new IAIKPkcs11Exception("The specified slot index is invalid.");
            }
            slotIDValue = slots[slotIndex].getSlotID();
          } else {
            // the provided value is a slot ID
            slotIDValue = Long.parseLong(slotIDStr);
          }

          // first check, if the slot ID already is used but with another UTF8 encoding
          Set keys = usedSlots.keySet();
          // An already reserved slot with the requested ID is reused so that its Slot object and
          // usage count are shared; it must agree on the UTF-8 setting, since both managers would
          // use the same object.
          for (Iterator i = keys.iterator(); i.hasNext();) {
            // check if the desired slot is already inside usedSlots
            Slot used_slot = (Slot) i.next();
            if (used_slot.getSlotID() != slotIDValue) {
              continue;
            }
            boolean oldUTF8Encoding = used_slot.isSetUtf8Encoding();
            if (oldUTF8Encoding != useUtf8Encoding) {
              throw new IAIKPkcs11Exception("Slot with the configured ID " + slotIDValue
                  + " already in use " + (used_slot.isSetUtf8Encoding() ? "with" : "without")
                  + " UTF8 encoding.");
            }
            slot_ = used_slot;
            break;
          }
          if (slot_ == null) {
            // second search for the specified slot ID ...
            for (int i = 0; i < slots.length; i++) {
              if (slots[i].getSlotID() == slotIDValue) {
                slot_ = slots[i];
                break;
              }
            }
          }
          if (slot_ == null) {
            throw new IAIKPkcs11Exception("Slot with the configured ID " + slotIDValue
                + " not found.");
          }
        }

        // The usage count of the chosen slot is incremented here and decremented in finalize();
        // the slot is dropped from usedSlots when it reaches zero.
        slot_.setUtf8Encoding(useUtf8Encoding);
        Integer counter = (Integer) usedSlots.get(slot_);
        if (counter == null) {
          counter = new Integer(1);
        } else {
          counter = new Integer(counter.intValue() + 1);
        }
        usedSlots.put(slot_, counter);
      }
    } catch (IAIKPkcs11Exception e) {
      releaseModule(token_module);
      throw e;
    } catch (TokenException ex) {
      releaseModule(token_module);
      throw ex;
    }

    // Non-removable tokens have their mechanism info cached, because the supported mechanisms
    // cannot change without card removal.
    removable = slot_.getSlotInfo().isRemovableDevice();

    pkcs11ModulePath_ = pkcs11ModulePath;
    pkcs11module_ = token_module;

    sessionROPool_ = new LinkedList();
    lockedSessionROPool_ = new LinkedList();
    sessionRWPool_ = new LinkedList();

    sessionPoolMaxSize_ = myProvider_.getSessionPoolMaxSize();
    checkSessionIntegrity = myProvider_.isCheckSessionIntegrity();
  }

  /**
   * Called without moduleMapsLock_. Assumes a counter exists for the module; a missing entry would
   * fail with a NullPointerException on unboxing. Removing the last use does not finalize the
   * module.
   */
  private static void releaseModule(iaik.pkcs.pkcs11.Module module) {
    Integer counter = (Integer) modulesUsageCounterMap_.get(module);
    if (counter > 1) {
      counter = counter - 1;
      modulesUsageCounterMap_.put(module, counter);
    } else {
      modulesUsageCounterMap_.remove(module);
      usedModulesMap_.remove(module);
    }
  }

  /**
   * Clear the session pools.
   * 
   * @param tryToCloseSessions
   *          If set all sessions which are in the pool are additionally closed. Sessions which are
   *          not in the pool (currently in use) are allowed to finish their work but closed as soon
   *          as they try to get back to the session pool.
   */
  public void clearSessionPool(boolean tryToCloseSessions) {
    // Locks are taken in the order RO pool, locked RO pool, RW pool, then sessionsToBeClosed_;
    // other methods taking several of these use the same order to avoid deadlock.
    synchronized (sessionROPool_) {
      synchronized (lockedSessionROPool_) {
        synchronized (sessionRWPool_) {
          synchronized (sessionsToBeClosed_) {
            if (tryToCloseSessions) {
              // close the sessions in the pool:
              for (Iterator i = sessionROPool_.iterator(); i.hasNext();) {
                Session session = (Session) i.next();
                closeSession(session);
              }
              for (Iterator i = lockedSessionROPool_.iterator(); i.hasNext();) {
                Session session = (Session) i.next();
                closeSession(session);
              }
              for (Iterator i = sessionRWPool_.iterator(); i.hasNext();) {
                Session session = (Session) i.next();
                closeSession(session);
              }
              // Sessions marked for closing are passed to closeSession again; ones still close
              // locked stay marked.
              for (Iterator i = sessionsToBeClosed_.iterator(); i.hasNext();) {
                Session session = (Session) i.next();
                closeSession(session);
              }
            }
            // clear the session pool:
            sessionROPool_.clear();
            lockedSessionROPool_.clear();
            sessionRWPool_.clear();
            // The pools and sessionsInPool_ are reset even when the sessions are not closed;
            // pooled sessions dropped this way stay open.
            sessionsInPool_ = 0;
          }
        }
      }
    }
  }

  /**
   * Dispose a session after usage. The session will be stored inside the session pool or closed if
   * there are already too many elements in the pool.
   * 
   * @param session
   *          The PKCS#11 session handle.
   * @see #closeSession
   */
  public void disposeSession(Session session) {
    if (session == null) {
      return;
    }
    try {
      synchronized (sessionROPool_) {
        synchronized (lockedSessionROPool_) {
          synchronized (sessionRWPool_) {
            // The limit counts only the RO and RW pools; the locked RO pool does not count toward
            // sessionPoolMaxSize_.
            boolean keepSession = (sessionROPool_.size() + sessionRWPool_.size()) < sessionPoolMaxSize_;
            if (keepSession) {
              synchronized (activeSessions_) {
                activeSessions_.remove(session);
              }
              // isRwSession may query the token; on a TokenException the session is closed instead
              // of pooled.
              if (session.isRwSession()) {
                sessionRWPool_.addLast(session);
                sessionsInPool_++;
              } else {
                // Read-only sessions holding a close lock go to a separate pool so that getSession
                // can hand them back to callers asking for a session for locked keys.
                if (isSessionCloseLocked(session)) {
                  lockedSessionROPool_.addLast(session);
                } else {
                  sessionROPool_.addLast(session);
                }
                sessionsInPool_++;
              }
            } else {
              closeSession(session);
            }
          }
        }
      }
    } catch (TokenException ex) {
      closeSession(session);
    }
  }

  /**
   * Close a session which is no more used. If the session is close locked, it is closed as soon as
   * the last lock is released.
   * 
   * @param session
   *          The PKCS#11 session handle.
   */
  public void closeSession(Session session) {
    if (session == null) {
      return;
    }
    // A close-locked session is only marked; releaseCloseLock closes it when the last lock goes
    // away.
    if (isSessionCloseLocked(session)) {
      setToBeClosed(session);
    } else {
      closeSessionNow(session);
    }
  }

  /**
   * Errors while closing are swallowed, and the session is then still counted in openSessions_.
   */
  protected void closeSessionNow(Session session) {
    if (session == null) {
      return;
    }
    try {
      synchronized (activeSessions_) {
        activeSessions_.remove(session);
      }
      synchronized (sessionsToBeClosed_) {
        sessionsToBeClosed_.remove(session);
      }
      session.closeSession();
      openSessions_--;
    } catch (TokenException ex) {
    }
  }

  /**
   * Get a TokenKeyStore using this TokenManager. All TokenKeyStores using this TokenManager are
   * updated, if the state of this token is changed by some other applications (outside the Java VM
   * or by the security officer using the administrative tools).
   * 
   * @return The TokenKeyStore using this TokenManager.
   * @see TokenKeyStore
   */
  public TokenKeyStore getKeyStore() {
    TokenKeyStoreSpi spi = new TokenKeyStoreSpi(this);
    return new TokenKeyStore(spi, myProvider_, "TokenKeyStoreSpi");
  }

  /**
   * Get a TokenKeyStore using this TokenManager. All TokenKeyStores using this TokenManager are
   * updated, if the state of this token is changed by some other applications (outside the Java VM
   * or by the security officer using the administrative tools). The type "FastPKCS11" will be
   * mapped to a different KeyStore implementation.
   * 
   * @param keyStoreName
   *          Name of the implementation of the KeyStore. To get a TokenKeyStore this name has to
   *          start with "PKCS11" or "FastPKCS11".
   * @return The TokenKeyStore using this TokenManager.
   * @see TokenKeyStore
   */
  public TokenKeyStore getKeyStore(String keyStoreName) {
    TokenKeyStore keyStore = null;
    // The "Fast" prefixes must be tested first, because they do not start with "PKCS11" and would
    // otherwise be rejected. A null name throws NullPointerException.
    if ((keyStoreName.startsWith("FastPKCS11"))
        || (keyStoreName.startsWith("FastPKCS11KeyStore"))) {
      TokenKeyStoreFastSpi spi = new TokenKeyStoreFastSpi(this);
      keyStore = new TokenKeyStore(spi, myProvider_, "TokenKeyStoreSpi");
    } else if ((keyStoreName.startsWith("PKCS11"))
        || (keyStoreName.startsWith("PKCS11KeyStore"))
        || (keyStoreName.startsWith("PKCS11SingleTokenKeyStore"))) {
      keyStore = getKeyStore();
    } else {
      throw new IllegalArgumentException("Unknown keystore type");
    }
    return keyStore;
  }

  /**
   * Returns the underlying PKCS#11 module handle.
   * 
   * @return The underlying PKCS#11 module handle.
   */
  public Module getModule() {
    return pkcs11module_;
  }

  /**
   * Get the path for the used PKCS#11 module.
   * 
   * @return The path for the used PKCS#11 module.
   */
  public String getModulePath() {
    return pkcs11ModulePath_;
  }

  /**
   * Get the underlying IAIK provider.
   * 
   * @return The underlying IAIK provider.
   */
  public IAIKPkcs11 getProvider() {
    return myProvider_;
  }

  /**
   * Get a session from the session pool or open a new one.
   * 
   * @param rwBahavior
   *          The required read/write privileges.
   * @return The required session.
   * @exception TokenException
   *              If a PKCS#11 token exception occurs.
   * @exception IAIKPkcs11TokenUnavailableException
   *              If the token is not present any more.
   */
  public Session getSession(boolean rwBahavior) throws TokenException,
      IAIKPkcs11TokenUnavailableException {
    return getSession(rwBahavior, false);
  }

  /**
   * Get a session from the session pool or open a new one.
   * 
   * @param rwBahavior
   *          The required read/write privileges.
   * @param forSessionKey
   *          If true a session for working with locked keys is requested.
   * @return The required session.
   * @exception TokenException
   *              If a PKCS#11 token exception occurs.
   * @exception IAIKPkcs11TokenUnavailableException
   *              If the token is not present any more.
   */
  public Session getSession(boolean rwBahavior, boolean forSessionKey) throws TokenException,
      IAIKPkcs11TokenUnavailableException {

    Session session = null;
    Token token = slot_.getToken();
    if (token != null) {
      if (rwBahavior == false) {
        synchronized (sessionROPool_) {
          synchronized (lockedSessionROPool_) {
            synchronized (activeSessions_) {
              // Preference order for read-only sessions: locked pool (only when asked for locked
              // keys), then the plain pool, then the locked pool, and only then a new session.
              if (forSessionKey && (lockedSessionROPool_.size() > 0)) {
                session = (Session) lockedSessionROPool_.removeFirst();
                sessionsInPool_--;
              } else if (sessionROPool_.size() > 0) {
                session = (Session) sessionROPool_.removeFirst();
                sessionsInPool_--;
              } else if (lockedSessionROPool_.size() > 0) {
                session = (Session) lockedSessionROPool_.removeFirst();
                sessionsInPool_--;
              } else {
                session = token.openSession(true, rwBahavior, null, null);
                openSessions_++;
                openedSessionsTotal_++;
              }
              activeSessions_.add(session);
            }
          }
        }
      } else {
        synchronized (sessionRWPool_) {
          synchronized (activeSessions_) {
            if (sessionRWPool_.size() > 0) {
              session = (Session) sessionRWPool_.removeFirst();
              sessionsInPool_--;
            } else {
              session = token.openSession(true, rwBahavior, null, null);
              openSessions_++;
              openedSessionsTotal_++;
            }
            activeSessions_.add(session);
          }
        }
      }

      // now check, if the session is still usable, for instance in case of card removal
      try {
        // getSessionInfo fails on a session whose token was removed; that failure is taken as card
        // removal.
        if (checkSessionIntegrity) {
          session.getSessionInfo();
        }
      } catch (TokenException e) {
        // ... close all existing ones and reopen with this one
        // this is a clear sign for card removal ...
        clearSessionPool(true);
        // This removal and the add below run without the activeSessions_ monitor, unlike the other
        // accesses.
        activeSessions_.remove(session);
        try {
          session = token.openSession(true, rwBahavior, null, null);
          session.getSessionInfo();
          activeSessions_.add(session);
        } catch (TokenException e2) {
          // if this also fails, the card has been removed :-)
          throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
        }
      }
    } else {
      // Without a token the pools are emptied but sessions are not closed, so sessions in use may
      // finish or fail on their own.
      clearSessionPool(false);
      throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
    }

    return session;
  }

  /**
   * Get the slot reserved by this token manager.
   * 
   * @return The slot reserved by this token manager.
   */
  public Slot getSlot() {
    return slot_;
  }

  /**
   * Get the token inside this slot.
   * 
   * @return The token inside this slot.
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If a PKCS#11 token exception occurs.
   */
  public Token getToken() throws TokenException {
    return slot_.getToken();
  }

  /**
   * Close locks are counted: each acquire must be matched by one release before the session can be
   * closed.
   */
  public void acquireSessionCloseLock(Session session) {
    synchronized (sessionCloseLockCounts_) {
      Integer count = (Integer) sessionCloseLockCounts_.get(session);

      if (count == null) {
        count = 1;
      } else {
        count = (count.intValue() + 1);
      }

      sessionCloseLockCounts_.put(session, count);
    }
  }

  /**
   * With runAnyway the lock entry is removed regardless of the count, and a session marked for
   * closing is closed at once.
   */
  private void releaseCloseLock(Session session, boolean runAnyway) {
    boolean lastLockReleased = false;
    synchronized (sessionCloseLockCounts_) {
      Integer count = (Integer) sessionCloseLockCounts_.get(session);

      if (count != null) {
        if ((count.intValue() > 1) && (runAnyway == false)) {
          count = (count.intValue() - 1);
          sessionCloseLockCounts_.put(session, count);
        } else {
          sessionCloseLockCounts_.remove(session);
          lastLockReleased = true;
        }
      }
    }
    if (lastLockReleased && isToBeClosed(session)) {
      closeSessionNow(session);
    }
  }

  public void releaseSessionCloseLock(Session session) {
    releaseCloseLock(session, false);
  }

  protected void setToBeClosed(Session session) {
    if (session == null) {
      return;
    }
    synchronized (activeSessions_) {
      activeSessions_.remove(session);
    }
    synchronized (sessionsToBeClosed_) {
      sessionsToBeClosed_.add(session);
    }
  }

  protected boolean isToBeClosed(Session session) {
    if (session == null) {
      return false;
    }
    synchronized (sessionsToBeClosed_) {
      return sessionsToBeClosed_.contains(session);
    }
  }

  public boolean isSessionCloseLocked(Session session) {
    synchronized (sessionCloseLockCounts_) {
      return (sessionCloseLockCounts_.get(session) != null);
    }
  }

  /**
   * Built once and kept for the lifetime of this manager; only used for non-removable tokens.
   */
  private Map getMechanismInfoMap() throws TokenException {
    if (mechanismInfoCache == null) {
      // this info can be cached
      Map mechanismInfo = new HashMap();
      Token token = getToken();
      Mechanism[] mechanisms = token.getMechanismList();
      for (int i = 0; i < mechanisms.length; i++) {
        Mechanism mech = mechanisms[i];
        {
          MechanismInfo info = token.getMechanismInfo(mech);
          // Digest key sizes are forced to 0 so that feature comparisons do not depend on whether
          // a token reports sizes for digests.
          if (info.isDigest() || mech.isDigestMechanism()) {
            // if it is a digest, set min and max key size to 0.
            // some tokens return size for digest mechs, some don't
            info.setMaxKeySize(0);
            info.setMinKeySize(0);
          }
          mechanismInfo.put(mech, info);
        }
      }
      mechanismInfoCache = mechanismInfo;
    }
    return mechanismInfoCache;
  }

  private MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
    // get mechanism info, if mechanism is supported
    if (removable) {
      Token token = getToken();
      if (token != null) {
        Mechanism[] mechanisms = token.getMechanismList();
        for (int i = 0; i < mechanisms.length; i++) {
          Mechanism ourMech = mechanisms[i];
          if (mechanism.equals(ourMech)) {
            return token.getMechanismInfo(mechanism);
          }
        }
      }
      return null;
    } else {
      // this is caching the mechanism information ...
      // no card removal changes token supported features
      return (MechanismInfo) getMechanismInfoMap().get(mechanism);
    }
  }

  /**
   * Check if the token supports the requested mechanism. Argument mechanism should be filled with
   * getMechanism(...) before calling this operation.
   * 
   * @param mechanism
   *          The mechanism to check.
   * @param mechanismFeatures
   *          The mechanism info to use.
   * @return True, if the token supports the requested mechanism.
   * @exception NullPointerException
   *              If a parameter is null.
   * @exception TokenException
   *              If a PKCS#11 token exception occurs.
   * @see MechanismInfo
   * @see MechanismInfo#SIGN
   * @see MechanismInfo#VERIFY
   * @see MechanismInfo#DIGEST
   * @see MechanismInfo#ENCRYPT
   * @see MechanismInfo#DECRYPT
   * @see MechanismInfo#GENERATE
   * @see MechanismInfo#GENERATE_KEY_PAIR
   * @see MechanismInfo#SIGN_RECOVER
   * @see MechanismInfo#VERIFY_RECOVER
   * @see MechanismInfo#WRAP
   * @see MechanismInfo#UNWRAP
   * @see MechanismInfo#DERIVE
   * @see MechanismInfo#EXTENSION
   */
  public boolean isMechanismFeatureSupported(Mechanism mechanism, MechanismInfo mechanismFeatures)
      throws TokenException {
    if (mechanism == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }
    Token token = getToken();
    if (token != null) {
      MechanismInfo info = getMechanismInfo(mechanism);
      // A null mechanismFeatures only asks whether the mechanism is listed at all.
      if ((info == null) || (mechanismFeatures != null && !info.supports(mechanismFeatures))) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Check if the token supports the requested mechanism. Argument mechanism and mechanismInfo
   * should be filled with getMechanism(...) before calling this operation.
   * 
   * @param mechanisms
   *          The mechanism to check. Every Mechanism is allowed as alternative.
   * @param mechanismFeatures
   *          The mechanism info to check. The mechanism features are specified in a 2-dimensional
   *          array: Every row is handled as set of alternative mechanism features the token must
   *          support. If all mechanism features shall be supported an entry in the column has to be
   *          set to null.
   * @return true or false depending on whether the token supports the requested mechanisms
   * @exception NullPointerException
   *              If a parameter is null.
   * @exception TokenException
   *              If a PKCS#11 token exception occurs.
   * @see MechanismInfo
   * @see MechanismInfo#SIGN
   * @see MechanismInfo#VERIFY
   * @see MechanismInfo#DIGEST
   * @see MechanismInfo#ENCRYPT
   * @see MechanismInfo#DECRYPT
   * @see MechanismInfo#GENERATE
   * @see MechanismInfo#GENERATE_KEY_PAIR
   * @see MechanismInfo#SIGN_RECOVER
   * @see MechanismInfo#VERIFY_RECOVER
   * @see MechanismInfo#WRAP
   * @see MechanismInfo#UNWRAP
   * @see MechanismInfo#DERIVE
   * @see MechanismInfo#EXTENSION
   */
  public boolean isMechanismFeatureSupported(Mechanism[] mechanisms,
      MechanismInfo[][] mechanismFeatures) throws TokenException {
    if (mechanisms == null) {
      throw new NullPointerException("Argument \"mechanisms\" must not be null.");
    }
    if (mechanismFeatures == null) {
      throw new NullPointerException("Argument \"mechanismFeatures\" must not be null.");
    }
    // A length mismatch is reported as NullPointerException, not IllegalArgumentException.
    if (mechanisms.length != mechanismFeatures.length) {
      throw new NullPointerException(
          "The lengths of  \"mechanisms\" and \"mechanismFeatures\" must match.");
    }

    Token token = getToken();

    if (token != null) {
      // An empty list of alternatives counts as supported.
      if (mechanisms.length == 0) {
        return true;
      }

      if (removable) {
        Mechanism[] mechanismsAvailable = token.getMechanismList();

        // use a set for fast queries
        HashSet mechHashSet = new HashSet(mechanismsAvailable.length);
        mechHashSet.addAll(Arrays.asList(mechanismsAvailable));

        // iterate over all mechanisms which are set as alternatives
        for (int i = 0; i < mechanisms.length; i++) {
          if (!mechHashSet.contains(mechanisms[i])) {
            continue;
          }
          // the mechanism is generally available on the token
          // now check the features
          for (int j = 0; j < mechanismFeatures[i].length; j++) {
            MechanismInfo mechanismInfo = token.getMechanismInfo(mechanisms[i]);
            if (mechanismInfo.isDigest() || mechanisms[i].isDigestMechanism()) {
              // if it is a digest, set min and max key size to 0.
              // some tokens return size for digest mechs, some don't
              mechanismInfo.setMaxKeySize(0);
              mechanismInfo.setMinKeySize(0);
            }
            if ((mechanismFeatures[i][j] == null) || mechanismInfo.supports(mechanismFeatures[i][j])) {
              // return true if there is no feature set required
              // or the current alternative of mechanism features matches
              return true;
            }
          }
        }
      } else {
        Map mechanismInfoMap = getMechanismInfoMap();
        // iterate over all mechanisms which are set as alternatives
        for (int i = 0; i < mechanisms.length; i++) {
          MechanismInfo mechanismInfo = (MechanismInfo) mechanismInfoMap.get(mechanisms[i]);
          if (mechanismInfo == null) {
            continue;
          }
          // the mechanism is generally available on the token
          // now check the features
          for (int j = 0; j < mechanismFeatures[i].length; j++) {
            MechanismInfo requiredFeatures = mechanismFeatures[i][j];
            if ((requiredFeatures == null) || mechanismInfo.supports(requiredFeatures)) {
              // return true if there is no feature set required
              // or the current alternative of mechanism features matches
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns, if the slot is removable.
   * 
   * @return True, if the slot is removable.
   */
  public boolean isRemovable() {
    return removable;
  }

  /**
   * Returns true if a token (i.e. if a card/smart card) is present in the slot.
   * 
   * @return True if a token is present.
   * @throws TokenException
   *           If an error occurs.
   */
  public boolean isTokenPresent() throws TokenException {
    return slot_.getSlotInfo().isTokenPresent();
  }

  /**
   * Perform a login for an user into the token with the default user PIN configured in the used IaikProvider.
   * 
   * @throws IAIKPkcs11TokenUnavailableException
   *           If the token is not present any more.
   * @throws IAIKPkcs11AuthenticationCanceledException
   *           If user canceled the login dialog.
   * @throws IAIKPkcs11AuthenticationException
   *           If authentication failed.
   * @return True, if a login had been performed. False, if an open session was already logged in.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   */
  public boolean loginUser(char[] userPIN) throws TokenException,
      IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    return login(null, false, userPIN);
  }

  /**
   * Perform a login for the security officer into the token with the given PIN.
   * 
   * @throws IAIKPkcs11TokenUnavailableException
   *           If the token is not present any more.
   * @throws IAIKPkcs11AuthenticationCanceledException
   *           If user canceled the login dialog.
   * @throws IAIKPkcs11AuthenticationException
   *           If authentication failed.
   * @return True, if a login had been performed. False, if an open session was already logged in.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   */
  public boolean loginSO(char[] soPIN) throws TokenException,
      IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    return login(null, true, soPIN);
  }

  /**
   * Perform a login into the token with the default user PIN configured in the used IaikProvider.
   * 
   * @param SORole
   *          True, if security officer login must be performed. False for normal user.
   * @throws IAIKPkcs11TokenUnavailableException
   *           If the token is not present any more.
   * @throws IAIKPkcs11AuthenticationCanceledException
   *           If user canceled the login dialog.
   * @throws IAIKPkcs11AuthenticationException
   *           If authentication failed.
   * @return True, if a login had been performed. False, if an open session was already logged in.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   */
  public boolean login(boolean SORole, char[] pin) throws TokenException,
      IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    return loginSession(null, SORole, pin);
  }

  /**
   * Perform a login into the token with the default user PIN configured in the used IaikProvider.
   * 
   * @param session
   *          The session to log in. If null a session is obtained from the active session pool.
   * @param SORole
   *          True, if security officer login must be performed. False for normal user.
   * @throws IAIKPkcs11TokenUnavailableException
   *           If the token is not present any more.
   * @throws IAIKPkcs11AuthenticationCanceledException
   *           If user canceled the login dialog.
   * @throws IAIKPkcs11AuthenticationException
   *           If authentication failed.
   * @return True, if a login had been performed. False, if an open session was already logged in.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   */
  public boolean login(Session session, boolean SORole, char[] pin) throws TokenException,
      IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    return loginSession(session, SORole, pin);
  }

  private boolean loginSession(Session session, boolean SORole, char[] pin)
      throws IAIKPkcs11TokenUnavailableException, TokenException {

    // With a null session the container supplies a temporary one, which is disposed in the finally
    // block.
    SessionContainer sContainer = new SessionContainer(this, session);
    boolean isLoginPerformed = false;
    session = sContainer.getSession();

    try {
      // Login state is shared by all sessions on a slot, so login checks and logins are serialized
      // on the slot.
      synchronized (slot_) {
        // check if a login is necessary
        boolean loginNecessary = true;

        if (session != null) {
          State state = session.getSessionInfo().getState();
          if (SORole) {
            loginNecessary = !state.equals(State.RW_SO_FUNCTIONS);
          } else {
            // The non-short-circuit | evaluates both equals calls; the result is the same as ||.
            loginNecessary =
                !(state.equals(State.RO_USER_FUNCTIONS) | state.equals(State.RW_USER_FUNCTIONS));
          }
        }

        if (loginNecessary) {
          // A null PIN falls back to the configured user PIN only for the user role; an SO login
          // passes null on to the LoginManager.
          if ((pin == null) && (!SORole)) {
            pin = getProvider().getUserPIN();
          }
          getProvider().getLoginManager().login(this, session, SORole, pin);
          isLoginPerformed = true;
          // Key stores are marked stale because a login can make private objects visible.
          notifyKeyStores();
        }
      }
    } finally {
      sContainer.disposeSessionIfDummy();
    }

    return isLoginPerformed;
  }

  /**
   * Perform a logout from the token.
   * 
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   */
  public void logout() throws TokenException {
    synchronized (slot_) {
      getProvider().getLoginManager().logout(this, null);
      notifyKeyStores();
    }
  }

  /**
   * Perform a logout from the token session.
   * 
   * @param session
   *          The session to log out.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   */
  public void logout(Session session) throws TokenException {
    synchronized (slot_) {
      getProvider().getLoginManager().logout(this, session);
      notifyKeyStores();
    }
  }

  public void setUserPIN(Session session, char[] oldPIN, char[] newPIN) throws TokenException,
      IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    synchronized (slot_) {
      if (oldPIN == null) {
        oldPIN = getProvider().getUserPIN();
      }
      getProvider().getLoginManager().setUserPIN(this, session, oldPIN, newPIN);
    }
  }

  /**
   * Make the provided session authorized if necessary. The method assures that a user which is
   * needed for accessing a token object is logged in.
   * 
   * @param session
   *          The session handle to check/use
   * @param PIN
   *          The used PIN
   * @return True, if a login had been performed. False, if an open session was already logged in.
   * @exception NullPointerException
   *              If parameter session is null.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   * @exception IAIKPkcs11TokenUnavailableException
   *              If the token is not present any more.
   */
  public boolean makeAuthorizedSession(Session session, char[] PIN) throws TokenException,
      IAIKPkcs11TokenUnavailableException, IAIKPkcs11AuthenticationException {
    return makeAuthorizedSession(session, false, PIN);
  }

  /**
   * Make the provided session authorized if necessary. The method assures that a user which is
   * needed for accessing a token object is logged in.
   * 
   * @param session
   *          The session handle to check/use
   * @param SORole
   *          True, if security officer login must be performed. False for normal user.
   * @param pin
   *          The used PIN
   * @return True, if a login had been performed. False, if an open session was already logged in.
   * @exception NullPointerException
   *              If parameter session is null.
   * @throws TokenException
   *           If a PKCS#11 token exception occurs.
   * @exception IAIKPkcs11TokenUnavailableException
   *              If the token is not present any more.
   */
  public boolean makeAuthorizedSession(Session session, boolean SORole, char[] pin)
      throws TokenException, IAIKPkcs11TokenUnavailableException, IAIKPkcs11AuthenticationException {
    if (session == null) {
      throw new NullPointerException("Argument \"session\" must not be null.");
    }

    boolean didLogin = false;
    Token token = slot_.getToken();
    if (token != null) {
      if (token.isLoginRequired()) {
        didLogin = login(session, SORole, pin);
      }
      return didLogin;
    }
    throw new IAIKPkcs11TokenUnavailableException("Token unavailable.");
  }

  /**
   * Wait for token insertion into a slot.
   * 
   * @exception iaik.pkcs.pkcs11.TokenException
   *              If there was an error calling C_WaitForSlotEvent ().
   */
  public void waitForSlotEvent() throws TokenException {
    // wait for an event on any slot
    try {
      while (true) {
        // Blocks on slot events until the call fails; the non-blocking loop then polls until an
        // event for this manager's slot is reported. If it returns a null slot, a
        // NullPointerException follows.
        pkcs11module_.waitForSlotEvent(true, null);
      }
    } catch (TokenException ex) {
      Slot currentSlot = null;
      do {
        currentSlot = pkcs11module_.waitForSlotEvent(false, null);
      } while (!currentSlot.equals(slot_));
      return;
    }
  }

  /**
   * Add a SoftReference to a TokenKeyStoreSpi to keep a reference to the using TokenKeyStore(s)
   * 
   * @param keyStore
   *          The TokenKeyStoreSpi which will be kept soft referenced.
   */
  protected void addKeyStoreReference(TokenKeyStoreSpi keyStore) {
    synchronized (keyStores_) {
      // Soft references let unused key stores be collected; dead entries are removed in
      // notifyKeyStores.
      keyStores_.add(new SoftReference(keyStore));
    }
  }

  /**
   * Notify TokenKeyStores, that the keys and certificates stored on the token may have changed
   * (e.g. keys and certificates were changed by another application or by the security officer)
   */
  public void notifyKeyStores() {
    synchronized (keyStores_) {
      for (Iterator iter = keyStores_.iterator(); iter.hasNext();) {
        SoftReference keyStoreReference = (SoftReference) iter.next();
        TokenKeyStoreSpi store = (TokenKeyStoreSpi) keyStoreReference.get();
        if (store == null) {
          // the key store was released by the garbage collector
          iter.remove();
        } else {
          store.setUpToDate(false);
        }
      }
    }
  }

  /**
   * Generate a String representing the content of this TokenManager.
   * 
   * @return The String representing the content of this TokenManager.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer(256);
    buffer.append(slot_);
    buffer.append(Constants.LINE_SEPARATOR);
    buffer.append("open sessions in session pool: ");
    // openSessions_ counts sessions opened and not yet closed, whether pooled or in use.
    buffer.append(openSessions_);
    buffer.append(Constants.LINE_SEPARATOR);
    buffer.append("sessions opened in total: ");
    buffer.append(openedSessionsTotal_);
    return buffer.toString();
  }

  /**
   * A flag guards against a second run, because finalize() can also be called directly.
   */
  public synchronized void finalize() throws Throwable {
    if (!finalized) {
      finalized = true;
      closeSessions();

      synchronized (moduleMapsLock_) {
        synchronized (usedSlotsMap_) {
          // decrement the usage counter of the module belonging to this token
          Integer counter = (Integer) modulesUsageCounterMap_.get(pkcs11module_);
          if (counter != null) {
            int counterTmp = counter.intValue();

            // While other managers use the module, only the counts are decremented; the last user
            // removes all map entries and finalizes the native module.
            if (counterTmp > 1) {
              // decrement the usage counter
              counterTmp--;
              modulesUsageCounterMap_.put(pkcs11module_, counterTmp);

              // decrement the usage counter of the slot of this token manager
              Map usedSlots = (Map) usedSlotsMap_.get(pkcs11module_);
              // The slot count is only adjusted while other users remain; for the last user the
              // whole slot map of the module is dropped.
              Integer slotCounter = (Integer) usedSlots.get(slot_);
              if (slotCounter != null) {
                if (slotCounter.intValue() <= 1) {
                  usedSlots.remove(slot_);
                } else {
                  slotCounter = new Integer(slotCounter.intValue() - 1);
                  usedSlots.put(slot_, slotCounter);
                }
              }
            } else {
              // we are the last using this module
              modulesUsageCounterMap_.remove(pkcs11module_);
              usedModulesMap_.remove(pkcs11module_);
              usedSlotsMap_.remove(pkcs11module_);
              // Unlike the branch without a counter, an exception here propagates and
              // super.finalize() is skipped.
              pkcs11module_.finalize(null);
            }
          } else {
            // the module has no usage counter
            usedModulesMap_.remove(pkcs11module_);
            try {
              pkcs11module_.finalize(null);
            } catch (PKCS11Exception ex) {
            }
          }
        }
      }
      super.finalize();
    }
  }

  public void closeSessions() {
    // close all sessions
    clearSessionPool(true);

    Object[] sessions = activeSessions_.toArray();
    for (int i = 0; i < sessions.length; i++) {
      closeSession((Session) sessions[i]);
    }
    // Close locks on sessions still marked for closing are forced off so those sessions are closed
    // too.
    sessions = sessionsToBeClosed_.toArray();
    for (int i = 0; i < sessions.length; i++) {
      releaseCloseLock((Session) sessions[i], true);
    }
  }

  /**
   * Returns the token manager of the first registered IAIKPkcs11 provider in preference order, or
   * null if none is installed.
   */
  public static TokenManager getDefaultTokenManager() {
    Provider[] providerArray = Security.getProviders();
    for (int i = 0; i < providerArray.length; i++) {
      Provider provider = providerArray[i];
      if (provider instanceof IAIKPkcs11) {
        return ((IAIKPkcs11) provider).getTokenManager();
      }
    }
    return null;
  }

}
