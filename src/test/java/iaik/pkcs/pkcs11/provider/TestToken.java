package iaik.pkcs.pkcs11.provider;

import java.security.Security;
import java.util.Properties;
import java.util.Random;

/**
 * The SoftHSM2 token that the build makes for the tests (stubs/softhsm/make-token.sh); the module
 * path comes as the system property PKCS11_NATIVE_MODULE.
 */
public final class TestToken
{
  /**
   * Null when the system property is missing. properties(true) then throws, since Properties does
   * not take null values.
   */
  public static final String USER_PIN = System.getProperty("softhsm.userPin");
  public static final String SO_PIN = System.getProperty("softhsm.soPin");

  private TestToken()
  {
  }

  /** Properties for a provider on the token's slot, with the user PIN if withPin. */
  public static Properties properties(boolean withPin)
  {
    Properties properties = new Properties();
    properties.setProperty("SLOT_ID", "[0]");
    if (withPin)
      properties.setProperty("USER_PIN", USER_PIN);
    return properties;
  }

  /** A provider with these properties, added to the installed providers as an application does. */
  public static IAIKPkcs11 open(Properties properties)
  {
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    Security.addProvider(provider);
    return provider;
  }

  /** A provider on the token that logs in with the user PIN. */
  public static IAIKPkcs11 open()
  {
    return open(properties(true));
  }

  /** length bytes, the same for the same seed. */
  public static byte[] bytes(int length, int seed)
  {
    byte[] value = new byte[length];
    // java.util.Random gives the same bytes for the same seed, so the expected key values can be
    // rebuilt.
    new Random(seed).nextBytes(value);
    return value;
  }

  public static void close(IAIKPkcs11 provider)
  {
    if (provider != null)
      IAIKPkcs11.discardProviderInstance(provider);
  }
}
