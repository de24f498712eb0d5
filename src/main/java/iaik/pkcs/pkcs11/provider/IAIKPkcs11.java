/*
 * Implements a JCE security provider that serves cryptographic algorithms through a PKCS#11 token,
 * with one provider object per configured token instance. When the class loads, it reads layered
 * global and per-instance default properties from classpath resources. Each constructor then
 * builds that instance's properties, registers the instance under a running number, and calls
 * initialize(). initialize() creates the TokenManager, loads the algorithm table (optionally
 * filtered by what the token supports), and builds the info string. A shutdown hook closes the
 * token sessions, and discardProviderInstance undoes the registration.
 */
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;

public class IAIKPkcs11 extends Provider
{

  /**
   * Set once in the static block, from a parsed string or the 1.94 fallback; setVersion copies it
   * into each instance's version_.
   */
  public static final double PROVIDER_VERSION;
  public static final String PROVIDER_INFO_BASE = "IAIK JCE Provider for PKCS#11 operating with ";
  public static final String PROVIDER_BASE_NAME = "IAIK PKCS#11";
  public static PrintStream debugStream_, errorStream_;

  /**
   * Global settings: the custom global resource layered over the default one, or null if loading
   * failed with an IOException.
   */
  protected static Properties globalProperties_;
  protected static Properties defaultInstanceProperties_;
  /**
   * Number of instances created so far; a new instance takes the number instanceCounter_ + 1, and
   * a failed construction decrements it again.
   */
  protected static int instanceCounter_;
  /**
   * Maps Integer instance numbers to their provider objects; guarded by synchronizing on the
   * class.
   */
  protected static Map providerInstances_;

  static
  {
    double versionNumber;
    try {
      // If the string is not a parsable double, the fallback version below is used instead.
      versionNumber = Double.parseDouble ("@VersionNumber@");
    }
    catch (NumberFormatException numberFormatExcpt) {
      versionNumber = 1.94;
    }
    PROVIDER_VERSION = versionNumber;
    debugStream_ = System.out;
    errorStream_ = System.err;

    providerInstances_ = new HashMap();
    try {
      // The default global resource is read first and becomes the bottom layer that custom
      // settings fall back to.
      URL url = (iaik.pkcs.pkcs11.provider.IAIKPkcs11.class).getClassLoader().getResource(
        "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Global.properties");
      InputStream defaultPropertiesStream = url.openStream();
      Properties properties = new Properties();
      properties.load(defaultPropertiesStream);
      defaultPropertiesStream.close();

      url = (iaik.pkcs.pkcs11.provider.IAIKPkcs11.class).getClassLoader().getResource(
        "iaik/pkcs/pkcs11/provider/IAIKPkcs11Global.properties");
      if (url != null) {
        InputStream customPropertiesStream = url.openStream();
        // Keys in the custom file override the defaults, and keys missing there are looked up in
        // the default properties through the Properties defaults chain.
        globalProperties_ = new Properties(properties);
        globalProperties_.load(customPropertiesStream);
        customPropertiesStream.close();
      }
      else
        globalProperties_ = properties;
    }
    catch (IOException ioExcpt) {
      errorStream_.println("Could not load IAIK PKCS#11 global configuration properties.");
      ioExcpt.printStackTrace(errorStream_);
      globalProperties_ = null;
    }

    try {
      URL url = (iaik.pkcs.pkcs11.provider.IAIKPkcs11.class).getClassLoader().getResource(
        "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11.properties");
      InputStream defaultPropertiesStream = url.openStream();
      Properties properties = new Properties();
      properties.load(defaultPropertiesStream);

      URL defaultUrl = url;
      url = (iaik.pkcs.pkcs11.provider.IAIKPkcs11.class).getClassLoader().getResource(
        "iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties");
      // The custom file is layered only when it resolves to a different URL than the default, so
      // the default file is never stacked on itself.
      if ((url != null) && (!url.equals(defaultUrl))) {
        InputStream customPropertiesStream = url.openStream();
        defaultInstanceProperties_ = new Properties(properties);
        defaultInstanceProperties_.load(customPropertiesStream);
        customPropertiesStream.close();
      }
      else
        defaultInstanceProperties_ = properties;
    }
    catch (IOException ioExcpt) {
      errorStream_.println("Could not load IAIK PKCS#11 default configuration properties.");
      ioExcpt.printStackTrace(errorStream_);
      defaultInstanceProperties_ = null;
    }

    try {
      // the provider exits if this class cannot be instantiated
      LicenseBanner banner = new LicenseBanner();
    }
    catch (Throwable ClassNotFoundExc) {
      ClassNotFoundExc.printStackTrace(errorStream_);
      errorStream_.println("Class iaik.pkcs.pkcs11.provider.Reminder not found! going to exit.");
      System.exit(1);
    }

    // listing the providers ensures that all statically configured providers are set up
    try {
      // The call is made only for its side effect of setting up the statically configured providers.
      Security.getProviders();
    }
    catch (Throwable thr) {
      // Failure here is only reported; class initialization continues.
      errorStream_.println("Could not list all providers to ensure that all statically configured providers are set up.");
      thr.printStackTrace(errorStream_);
    }
  }

  /**
   * Does nothing when no SecurityManager is installed; otherwise throws SecurityException if
   * access to target is denied.
   */
  protected static void checkAccessPermission(String target)
  {
    SecurityManager securityManager = System.getSecurityManager();
    if (securityManager != null)
      securityManager.checkSecurityAccess(target);
  }

  protected double version_;

  protected String info_;

  /**
   * Maps engine class names to instances that answer whether the token supports them; a fresh
   * table is created on each initialize().
   */
  protected Hashtable engineObjectsCache_;

  protected DelegateProvider delegateProvider_;

  protected static DelegateProvider globalDelegateProvider_;

  protected static KeyHandler keyHandler_;

  protected Properties defaultProperties_;

  /**
   * This instance's configuration; lookups fall through to the default instance properties where
   * they were layered.
   */
  protected Properties properties_;

  protected String initializationParameters_;

  protected TokenManager tokenManager_;

  protected LoginManager loginManager_;

  /**
   * Cached user PIN, filled lazily from the USER_PIN property unless set explicitly.
   */
  protected char[] userPIN_;
  
  /**
   * Shutdown hook registered by the constructors and removed by disableCleanerThread().
   */
  private final Thread cleanerHook;

  public static boolean isIAIKPkcs11Provider(Provider provider)
  {
    return (provider instanceof iaik.pkcs.pkcs11.provider.IAIKPkcs11);
  }

  /**
   * Picks the properties for the instance about to be created: the global key providerInstance.N,
   * with N = instanceCounter_ + 1, names a classpath resource. With two instances already made,
   * for example, it reads providerInstance.3. Any failure falls back to the shared defaults.
   */
  protected static Properties getDefaultInstanceProperties()
  {
    if (globalProperties_ != null) {
      // Capacity covers the 17-character prefix plus two digits; StringBuffer grows if the number
      // is longer.
      StringBuffer propertyNameBuffer = new StringBuffer(17 + 2);
      propertyNameBuffer.append("providerInstance.");
      propertyNameBuffer.append(instanceCounter_ + 1);
      String propertyFile = globalProperties_.getProperty(propertyNameBuffer.toString());

      if (propertyFile != null) {
        try {
          URL url = (iaik.pkcs.pkcs11.provider.IAIKPkcs11.class).getClassLoader().getResource(
            propertyFile);
          if (url != null) {
            InputStream instancePropertiesStream = url.openStream();
            // Instance-specific keys are layered over the default instance properties.
            Properties instanceProperties = new Properties(defaultInstanceProperties_);
            instanceProperties.load(instancePropertiesStream);

            return instanceProperties;
          }
          else {
            errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
            errorStream_.print(propertyFile);
            errorStream_.println("\". Using defaults.");
          }
        }
        catch (IOException ioExcpt) {
          ioExcpt.printStackTrace(errorStream_);
          errorStream_.print("Could not load IAIK PKCS#11 provider properties from \"");
          errorStream_.print(propertyFile);
          errorStream_.println("\". Using defaults.");
        }
      }
      return defaultInstanceProperties_;
    }
    else
      return defaultInstanceProperties_;
  }

  public static IAIKPkcs11 getNewProviderInstance()
  {
    return new IAIKPkcs11();
  }

  public static IAIKPkcs11 getNewProviderInstance(Properties properties)
  {
    return new IAIKPkcs11(properties);
  }

  /**
   * Removes the instance from the registry, releases its token resources, drops its shutdown hook,
   * and always removes it from java.security.Security, even if cleanup throws.
   */
  public static synchronized void discardProviderInstance(IAIKPkcs11 provider)
  {
    // The map key is recovered from the provider name, e.g. the name ending in ":2" gives key 2.
    providerInstances_.remove(new Integer(IAIKPkcs11.getProviderInstanceNumber(provider.getName())));
    try {
      provider.tokenManager_.finalize();
      provider.disableCleanerThread();
    }
    catch (Throwable thr) {
    }
    finally {
      Security.removeProvider(provider.getName());
    }
  }

  public static synchronized IAIKPkcs11 getProviderInstance(int instanceNumber)
  {
    return (IAIKPkcs11) providerInstances_.get(instanceNumber);
  }

  public static synchronized IAIKPkcs11 getCurrentProviderInstance()
  {
    if (providerInstances_.values().size() == 0)
      // not a IAIK PKCS11 instance currently installed.
      return null;

    Object[] instances = providerInstances_.values().toArray();

    // Returns whichever instance the HashMap iteration order yields first, which is not
    // necessarily the oldest or newest.
    return (IAIKPkcs11) instances[0];
  }
  
  /**
   * Strips the base name plus the one separator character and parses the rest: the base name
   * followed by ":3" yields 3. A name like "Foo" yields -1.
   */
  public static synchronized int getProviderInstanceNumber(String name)
  {
    String subName = null;
    if (name.startsWith(IAIKPkcs11.PROVIDER_BASE_NAME) == true) {
      // skip the ':' following "IAIK PKCS#11"
      subName = name.substring(IAIKPkcs11.PROVIDER_BASE_NAME.length() + 1);
    } else
      subName = name;
    // the remaining part is the instance number
    try {
      return Integer.parseInt(subName);
    }
    catch (NumberFormatException numberFormatExcpt) {
      return -1;  // not a number and thus not an instance name of this provider.
    }
  }

  public static synchronized int getProviderInstanceCount()
  {
    return providerInstances_.size();
  }
  
  /**
   * Temporarily replaces all entries with a single dummy cipher, inserts the provider, and
   * requests that cipher through it. The framework therefore processes the provider while it holds
   * only that entry. Afterwards the dummy is removed and the saved entries are restored. A null
   * provider throws NullPointerException.
   */
  public static void insertProviderAtForJDK14(Provider provider, int position)
  {
    if (provider == null)
      throw new NullPointerException("Argument \"provider\" must not be null.");
    
    // use a hashtable to hold the provider entries:
    Hashtable previousEntries = new Hashtable(provider.size());
    // The entries are copied out before clear() so they can be put back after the dummy lookup.
    previousEntries.putAll(provider);
    provider.clear();
    
    // add a dummy algorithm:
    provider.put("cipher.null", "iaik.pkcs.pkcs11.provider.NullCipher");
    Security.insertProviderAt(provider, position);
    try {      
      // Any failure of this lookup is ignored; the entries are restored either way.
      Cipher.getInstance("null", provider.getName());
    } catch (Exception e) {
      // ignore, internal use only;
    }
    provider.remove("cipher.null");
    
    provider.putAll(previousEntries);  
  }

  /**
   * Determines whether software delegation is enabled. 
   * 
   * @return true if software delegation is enabled; false otherwise. 
   */
  public static boolean isEnableSoftwareDelegation()
  {
    // The default is enabled; any value other than a case-insensitive "true" disables it.
    String enable = globalProperties_.getProperty("enableSoftwareDelegation", "true");
    return Boolean.valueOf(enable).booleanValue();
  }
  
  /**
   * Sets the global enableSoftwareDelegation property of the provider.
   * 
   * @param enable true to enable software delegation, false to disable it.
   */
  public static void setEnableSoftwareDelegation(boolean enable)
  {
    globalProperties_.setProperty("enableSoftwareDelegation", String.valueOf(enable));
  }

  /**
   * Creates the shared delegate lazily with double-checked locking on ownClass. It uses the class
   * named by the globalDelegateProvider key and falls back to DefaultDelegateProvider if loading
   * or instantiation fails.
   */
  public static DelegateProvider getGlobalDelegateProvider()
  {
    if (globalDelegateProvider_ == null)
    	synchronized (ownClass) {
          if (globalDelegateProvider_ == null) {
            String delegateClassName = globalProperties_.getProperty("globalDelegateProvider",
              "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider");
            try {
              Class delegateClass = Class.forName(delegateClassName);
              globalDelegateProvider_ = (DelegateProvider) delegateClass.newInstance();
            }
            catch (Exception excpt) {
              excpt.printStackTrace(errorStream_);
              // last resort: the delegate class name can not be correctly interpreted or instantiated.
              globalDelegateProvider_ = new DefaultDelegateProvider();
            }
          }
    	}
      return globalDelegateProvider_;
  }

  public static void setGlobalDelegateProvider(DelegateProvider globalDelegateProvider)
  {
    globalDelegateProvider_ = globalDelegateProvider;
  }

  public static Properties getGlobalProperties()
  {
    return globalProperties_;
  }

  /**
   * Created lazily like the global delegate. On creation, the handler also receives the properties
   * of getCurrentProviderInstance(), so an instance is expected to exist by then.
   */
  public static KeyHandler getGlobalKeyHandler()
  {
    if (keyHandler_ == null) {
    	synchronized (ownClass) {
          if (keyHandler_ == null) {
            String keyHandlerClassName = globalProperties_.getProperty("globalKeyHandler",
              "iaik.pkcs.pkcs11.provider.DefaultKeyHandler");
            try {
              Class keyHandlerClass = Class.forName(keyHandlerClassName);
              keyHandler_ = (DefaultKeyHandler) keyHandlerClass.newInstance();
            }
            catch (Exception excpt) {
              excpt.printStackTrace(errorStream_);
              // last resort: the KeyHandler class name can not be correctly interpreted or instantiated.
              keyHandler_ = new DefaultKeyHandler();
            }
          }
    	}
      keyHandler_.addProperties(IAIKPkcs11.getCurrentProviderInstance().getProperties());
    }

      return keyHandler_;
  }

  public static void setGlobalKeyHandler(KeyHandler keyHandler)
  {
    keyHandler_ = keyHandler;
  }

  /**
   * Return a Module instance which is configured with the default IAIKPkcs11 properties.
   * 
   * @return the newly opened Module (with default configuration).
   * @exception IAIKPkcs11Exception
   */
  public static Module getModule()
  {
    // Passing null means the default instance properties are used unchanged.
    return IAIKPkcs11.getModule(null);
  }

  /**
   * Return a Module instance which is configured with the default IAIKPkcs11 properties.
   * Optionally, a properties instance may be given that may override default properties.
   * 
   * @return the newly opened Module (with default configuration)
   * @exception IAIKPkcs11Exception
   */
  public static Module getModule(Properties properties)
  throws IAIKPkcs11Exception
  {
    // Caller entries are copied on top of a fresh layer, so the shared defaults are not modified.
    Properties defaults = new Properties(IAIKPkcs11.getDefaultInstanceProperties());
    if (properties != null)
      defaults.putAll(properties);

    try {
      return TokenManager.getInitializedModule(defaults);
    }
    catch (IOException ioExcpt) {
      throw new IAIKPkcs11Exception(ioExcpt.toString());
    }
    catch (TokenException tokenExcpt) {
      throw new IAIKPkcs11Exception(tokenExcpt .toString());
    }
  }

  /**
   * Under the class lock, it builds properties, applies system-property overrides, registers
   * itself under the next number, and initializes. If initialization throws, the registration and
   * counter increment are undone before rethrowing, so the next instance reuses the number.
   */
  public IAIKPkcs11()
  throws IAIKPkcs11Exception
  {
    // The name embeds the number the instance will get, e.g. the first instance ends in ":1";
    // getProviderInstanceNumber parses it back.
    super(PROVIDER_BASE_NAME + ':' + (instanceCounter_ + 1), IAIKPkcs11.PROVIDER_VERSION,
      PROVIDER_INFO_BASE);
    synchronized (ownClass) {
          this.properties_ = IAIKPkcs11.getDefaultInstanceProperties();
          this.applySystemOverrides();
          providerInstances_.put(new Integer(instanceCounter_ + 1), this);
          this.instanceCounter_++;

          try {
            this.initialize();
          }
          catch (IAIKPkcs11Exception providerExcpt) {
            providerInstances_.remove(new Integer(IAIKPkcs11.getProviderInstanceNumber(this.getName())));
            instanceCounter_--;
            throw providerExcpt;
          }
          catch (RuntimeException runtimeExcpt) {
            providerInstances_.remove(new Integer(IAIKPkcs11.getProviderInstanceNumber(this.getName())));
            instanceCounter_--;
            throw runtimeExcpt;
          }
          
          // we make sure the provider gets properly cleaned up
          // even if the application forgot about it
          cleanerHook = new ShutdownCleaner();
          // The hook closes this instance's sessions at JVM shutdown unless disableCleanerThread()
          // removes it first.
          Runtime.getRuntime().addShutdownHook(cleanerHook);
    }
  }

  public IAIKPkcs11(Properties properties)
  throws IAIKPkcs11Exception
  {
    super(PROVIDER_BASE_NAME + ':' + (instanceCounter_ + 1), IAIKPkcs11.PROVIDER_VERSION,
      PROVIDER_INFO_BASE);

    synchronized (ownClass) {
          // Only the caller's direct entries are copied by putAll; lookups of other keys fall back
          // to the default instance properties.
          this.properties_ = new Properties(IAIKPkcs11.getDefaultInstanceProperties());
          this.properties_.putAll(properties);
          this.applySystemOverrides();
          providerInstances_.put(new Integer(instanceCounter_ + 1), this);
          this.instanceCounter_++;

          try {
            this.initialize();
          }
          catch (IAIKPkcs11Exception providerExcpt) {
            providerInstances_.remove(new Integer(IAIKPkcs11.getProviderInstanceNumber(this.getName())));
            instanceCounter_--;
            throw providerExcpt;
          }
          catch (RuntimeException runtimeExcpt) {
            providerInstances_.remove(new Integer(IAIKPkcs11.getProviderInstanceNumber(this.getName())));
            instanceCounter_--;
            throw runtimeExcpt;
          }
          
          // we make sure the provider gets properly cleaned up
          // even if the application forgot about it
          cleanerHook = new ShutdownCleaner();
          Runtime.getRuntime().addShutdownHook(cleanerHook);
    }
  }

  /**
   * System properties win over configured values for the native module path, the user PIN and the
   * native debug flag.
   */
  private void applySystemOverrides()
  {
    this.overrideFromSystemProperty("PKCS11_NATIVE_MODULE");
    this.overrideFromSystemProperty("USER_PIN");
    this.overrideFromSystemProperty("PKCS11_WRAPPER_NATIVE_DEBUG");
  }

  private void overrideFromSystemProperty(String propertyName)
  {
    // The configured value is the fallback, so when the system property is absent the same value
    // is written back; when neither is set, nothing is stored.
    String propertyValue = System.getProperty(propertyName, properties_.getProperty(propertyName,
      null));
    if (propertyValue != null)
      this.properties_.setProperty(propertyName, propertyValue);
  }

  public synchronized DelegateProvider getDelegateProvider()
  {
    if (delegateProvider_ == null) {
      // The instance key DELEGATE_PROVIDER is checked first, then the same key in the global
      // properties, then the built-in default class.
      String delegateClassName = properties_.getProperty("DELEGATE_PROVIDER");
      if (delegateClassName == null)
        delegateClassName = globalProperties_.getProperty("DELEGATE_PROVIDER",
          "iaik.pkcs.pkcs11.provider.DefaultDelegateProvider");
      try {
        Class delegateClass = Class.forName(delegateClassName);
        delegateProvider_ = (DelegateProvider) delegateClass.newInstance();
      }
      catch (Exception excpt) {
        excpt.printStackTrace(errorStream_);
        // last resort: the delegate class name can not be correctly interpreted or instantiated.
        delegateProvider_ = new DefaultDelegateProvider();
      }
    }
    return delegateProvider_;
  }

  public synchronized void setDelegateProvider(DelegateProvider delegateProvider)
  {
    this.delegateProvider_ = delegateProvider;
  }

  public void setModuleInitializationParameters(String moduleInitializationParameters)
  {
    this.initializationParameters_ = moduleInitializationParameters;
  }

  /**
   * Read lazily from MODULE_INITIALIZATION_PARAMETERS; an explicit setter value takes precedence,
   * and once cached, later property changes are not seen.
   */
  public String getModuleInitializationParameters()
  {
    if (initializationParameters_ == null)
      synchronized (this) {
        if (initializationParameters_ == null)
          initializationParameters_ = properties_.getProperty("MODULE_INITIALIZATION_PARAMETERS",
            null);
      }
    return initializationParameters_;
  }

  public synchronized LoginManager getLoginManager()
  {
    if (loginManager_ == null) {
      String loginManagerClassName = properties_.getProperty("LOGIN_MANAGER",
        "iaik.pkcs.pkcs11.provider.DefaultLoginManager");
      try {
        Class loginManagerClass = Class.forName(loginManagerClassName);
        loginManager_ = (LoginManager) loginManagerClass.newInstance();
      }
      catch (Exception excpt) {
        excpt.printStackTrace(errorStream_);
        // last resort: the login manager class name can not be correctly interpreted or instantiated.
        loginManager_ = new DefaultLoginManager();
      }
      // Only a manager created here receives the instance properties; one passed to
      // setLoginManager does not.
      this.loginManager_.addProperties(properties_);
    }
    return loginManager_;
  }

  public synchronized void setLoginManager(LoginManager loginManager)
  {
    this.loginManager_ = loginManager;
  }

  /**
   * Returns the cached array itself, so changes a caller makes to it affect later calls.
   */
  public synchronized char[] getUserPIN()
  {
    if (userPIN_ == null) {
      String userPINProperty = properties_.getProperty("USER_PIN", null);
      if (userPINProperty != null)
        userPIN_ = userPINProperty.toCharArray();
    }
    return userPIN_;
  }

  public synchronized void setUserPIN(char[] userPIN)
  {
    this.userPIN_ = userPIN;
  }

  public Properties getProperties()
  {
    return this.properties_;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.Provider#getProperty(java.lang.String)
   */
  public synchronized String getProperty(String key)
  {
    // With CHECK_MECHANISM_SUPPORTED on, engine-class entries the token cannot serve are reported
    // as absent. This also covers removable tokens, whose entries addAlgorithms loads unfiltered.
    String property = super.getProperty(key);

    if (property != null) {
      // hide engine classes whose mechanism is not supported by the token
      if (isCheckMechanismSupported() && isEngineClassKey(key)) {
        if (!isEngineClassSupported(property))
          property = null;
      }
    }
    return property;
  }

  private synchronized boolean isEngineClassSupported(String className)
  {
    // Each engine class is instantiated at most once per initialize() and then reused from the
    // cache.
    PKCS11EngineClass engineClass = (PKCS11EngineClass) engineObjectsCache_
      .get(className);
    if (engineClass == null) {
      try {
        engineClass = (PKCS11EngineClass) Class.forName(className).newInstance();
        engineObjectsCache_.put(className, engineClass);
      }
      catch (ClassNotFoundException classNotFoundExcpt) {
        throw new IAIKPkcs11Exception("Error instantiating engine class: "
          + classNotFoundExcpt.toString());
      }
      catch (IllegalAccessException illegalAccessExcpt) {
        throw new IAIKPkcs11Exception("Error instantiating engine class: "
          + illegalAccessExcpt.toString());
      }
      catch (InstantiationException instantiationExcpt) {
        throw new IAIKPkcs11Exception("Error instantiating engine class: "
          + instantiationExcpt.toString());
      }
    }

    // tokenManager_ must already be set, which initialize() ensures before it fills the algorithm
    // table.
    return engineClass.isSupportedBy(tokenManager_);
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.security.Provider#getProperty(java.lang.String, java.lang.String)
   */
  public synchronized String getProperty(String key, String defaultValue)
  {
    // Unlike the one-argument form, this lookup applies no mechanism filtering.
    return super.getProperty(key, defaultValue);
  }

  public String getKeystoreSupportProvider()
  {
    return properties_.getProperty("KEY_STORE_SUPPORT_PROVIDER");
  }

  public void setKeystoreSupportProvider(String keyStoreSupportProvider)
  {
    this.properties_.setProperty("KEY_STORE_SUPPORT_PROVIDER", keyStoreSupportProvider);
  }

  public boolean isLoginKeystoreOnDemand()
  {
    // Defaults to false; only a case-insensitive "true" enables it.
    String loginOnDemandBoolean = properties_.getProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND",
      "false");
    return Boolean.valueOf(loginOnDemandBoolean).booleanValue();
  }

  public void setLoginKeystoreOnDemand(boolean loginKeystoreSessionOnDemand)
  {
    this.properties_.setProperty("LOGIN_KEYSTORE_SESSION_ON_DEMAND", String
      .valueOf(loginKeystoreSessionOnDemand));
  }

  public boolean isCheckMechanismSupported()
  {
    String mechSupported = properties_.getProperty("CHECK_MECHANISM_SUPPORTED", "false");
    return Boolean.valueOf(mechSupported).booleanValue();
  }

  public void setCheckMechanismSupported(boolean checkMechanismSupported)
  {
    this.properties_.setProperty("CHECK_MECHANISM_SUPPORTED", String
      .valueOf(checkMechanismSupported));
  }

  public boolean isMultiThreadInit()
  {
    // Defaults to true when the property is absent.
    String multiThreadBoolean = properties_.getProperty("MULTI_THREAD_INIT", "true");
    return Boolean.valueOf(multiThreadBoolean).booleanValue();
  }

  public void setMultiThreadInit(boolean multiThread)
  {
    this.properties_.setProperty("MULTI_THREAD_INIT", String.valueOf(multiThread));
  }

  public String getModuleAlreadyInitialized()
  {
    return properties_.getProperty("MODULE_ALREADY_INITIALIZED", "ignore");
  }

  public void setModuleAlreadyInitialized(String moduleAlreadyInitialized)
  {
    this.properties_.setProperty("MODULE_ALREADY_INITIALIZED", moduleAlreadyInitialized);
  }

  public synchronized int getSessionPoolMaxSize()
  {
    String maxSizeInteger = properties_.getProperty("SESSION_POOL_MAX_SIZE", "100");
    // A value below 1 is raised to 1, e.g. "0" gives 1; a non-numeric value throws
    // NumberFormatException.
    return Math.max(Integer.parseInt(maxSizeInteger), 1);
  }

  public boolean isCheckSessionIntegrity()
  {
    String checkIntegrity = properties_.getProperty("CHECK_SESSION_INTEGRITY", "true");
    // Any value other than a case-insensitive "true" yields false; an absent key yields true.
    return (!checkIntegrity.equalsIgnoreCase("true")) ? false : true;
  }

  public synchronized void setSessionPoolMaxSize(int sessionPoolMaxSize)
  {
    // Values below 1 are stored as 1, matching the getter's floor.
    sessionPoolMaxSize = Math.max(sessionPoolMaxSize, 1);
    this.properties_.setProperty("SESSION_POOL_MAX_SIZE", String.valueOf(sessionPoolMaxSize));
  }

  public TokenManager getTokenManager()
  {
    return tokenManager_;
  }

  public double getVersion()
  {
    return version_;
  }

  public synchronized String getInfo()
  {
    return info_;
  }

  public String toString()
  {
    String name = this.getName();
    StringBuffer buffer = new StringBuffer(name.length() + 16);
    buffer.append(name);
    buffer.append(", version: ");
    buffer.append(this.version_);
    buffer.append(", info: ");
    buffer.append(this.info_);
    return buffer.toString();
  }

  /**
   * Uses the resource named by ALGORITHM_PROPERTIES, falling back to the bundled default table
   * when that resource is not found.
   */
  protected synchronized void addAlgorithms()
  {
    try {
      String algorithmsPropertyFile = properties_.getProperty("ALGORITHM_PROPERTIES",
        "iaik/pkcs/pkcs11/provider/IAIKPkcs11Algorithm.properties");

      URL url = (iaik.pkcs.pkcs11.provider.IAIKPkcs11.class).getClassLoader().getResource(
        algorithmsPropertyFile);
      InputStream algorithmsInput;
      if (url != null)
        algorithmsInput = url.openStream();
      else {
        url = (iaik.pkcs.pkcs11.provider.IAIKPkcs11.class).getClassLoader().getResource(
          "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties");
        algorithmsInput = url.openStream();
      }

      // Filtering happens now only for non-removable tokens with checking enabled; otherwise every
      // entry is loaded and getProperty filters at lookup time.
      if ((isCheckMechanismSupported() == false) || (tokenManager_.isRemovable() == true)) {
        this.load(algorithmsInput);
      }
      else {
        Properties tmpAlgorithmProperties = new Properties();
        tmpAlgorithmProperties.load(algorithmsInput);
        Enumeration propertyNames = tmpAlgorithmProperties.propertyNames();

        while (propertyNames.hasMoreElements()) {
          String key = (String) propertyNames.nextElement();
          String value = tmpAlgorithmProperties.getProperty(key);

          // Non-engine keys such as aliases are always kept; an engine entry is dropped when its
          // class reports no support, e.g. a cipher the token lacks.
          if (isEngineClassKey(key) && (!this.isEngineClassSupported(value)))
            continue;

          this.put(key, value);
        }
      }
    }
    catch (IOException ioExcpt) {
      throw new IAIKPkcs11Exception(ioExcpt.toString());
    }
  }

  /**
   * The order matters: the token manager must exist before the cache and algorithm table are
   * built, and setInfo reads module and slot data from it. Calling it again replaces the token
   * manager after clearing the old one's session pool.
   */
  public synchronized void initialize()
  throws IAIKPkcs11Exception
  {
    if (this.tokenManager_ != null)
      // clear the old token manager's session pool
      this.tokenManager_.clearSessionPool(false);
    try {
      this.tokenManager_ = new TokenManager(this);
    }
    catch (IOException ioExcpt) {
      throw new IAIKPkcs11Exception(ioExcpt.toString());
    }
    catch (TokenException tokenExcpt) {
      throw new IAIKPkcs11Exception(tokenExcpt.toString());
    }

    // A new cache is needed because support answers depend on the token manager just created.
    engineObjectsCache_ = new Hashtable();

    this.addAlgorithms();

    this.setVersion();
    this.setInfo();
  }

  /**
   * Must be called before shutdown starts, since removing a hook during shutdown throws
   * IllegalStateException.
   */
  public void disableCleanerThread() {
    Runtime.getRuntime().removeShutdownHook(cleanerHook);  
  }
  
  protected boolean isEngineClassKey(String keyString)
  {
    if (keyString != null) {
      // The comparison ignores case, so "Cipher.AES" and "cipher.aes" both count as engine keys.
      keyString = keyString.toLowerCase();
      return (keyString.startsWith("signature.") || keyString.startsWith("cipher.")
        || keyString.startsWith("keygenerator.") || keyString.startsWith("keypairgenerator.")
        || keyString.startsWith("messagedigest.") || keyString.startsWith("mac.")
        || keyString.startsWith("keyagreement.") || keyString.startsWith("keystore.")
        || keyString.startsWith("keyfactory.") || keyString.startsWith("secretkeyfactory.") || keyString
        .startsWith("securerandom."));
    }
    else
      return false;
  }

  protected void setVersion()
  {
    version_ = IAIKPkcs11.PROVIDER_VERSION;
  }

  /**
   * Builds text such as slot "X" of module "Y" from PKCS#11 library "path", falling back to the
   * module path and to the numeric slot ID when token queries fail.
   */
  protected synchronized void setInfo()
  {
    String moduleDescription = null;
    try {
      moduleDescription = this.tokenManager_.getModule().getInfo().getLibraryDescription();
    }
    catch (TokenException tokenExcpt) {
      moduleDescription = this.tokenManager_.getModulePath();
    }

    String slotDescription = null;
    try {
      slotDescription = this.tokenManager_.getSlot().getSlotInfo().getSlotDescription();
    }
    catch (TokenException tokenExcpt) {
      slotDescription = Long.toString(this.tokenManager_.getSlot().getSlotID());
    }

    // The capacity is an estimate; StringBuffer grows if the module path makes the text longer.
    StringBuffer buffer = new StringBuffer(IAIKPkcs11.PROVIDER_INFO_BASE.length()
      + moduleDescription.length() + slotDescription.length() + 20);
    buffer.append(IAIKPkcs11.PROVIDER_INFO_BASE);
    buffer.append("slot \"");
    buffer.append(slotDescription.trim());
    buffer.append("\" of module \"");
    buffer.append(moduleDescription.trim());
    buffer.append('"');

    buffer.append(" from PKCS#11 library \"");
    buffer.append(this.tokenManager_.getModulePath());
    buffer.append('"');

    info_ = buffer.toString();
  }

  /**
   * Provider instances compare by identity, so two instances for the same token are never equal;
   * hashCode matches this.
   */
  public synchronized boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    else
      // provider instances are only equal to themselves
      return false;
  }

  public synchronized int hashCode()
  {
    return System.identityHashCode(this);
  }

  /**
   * This is assigned after the static block above runs, so it is null during that block; only
   * constructors and lazy getters lock on it.
   */
  private static final Class ownClass = loadClassByName("iaik.pkcs.pkcs11.provider.IAIKPkcs11");
  private static Class loadClassByName(String className) 
  {
  	try {
		return Class.forName(className);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
  }

	/**
	 * A handler for the release of all cryptographic resources when
	 * the JVM is shutting down.
	 */
	private final class ShutdownCleaner extends Thread {
		
		private final IAIKPkcs11 provider;

		public ShutdownCleaner() {
			this.provider = IAIKPkcs11.this;
		}

		public final void run() {		
			// Closes the sessions of the token manager the instance held when shutdown began.
			provider.getTokenManager().closeSessions();
		}
	}
}
