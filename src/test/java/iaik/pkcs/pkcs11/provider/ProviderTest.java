/*
 * Checks how the provider registers with the JCA and binds to its PKCS#11 module: which slot it
 * takes, which services and info it shows, its numbered instance registry, and the hiding of
 * engines the token cannot back. Each test holds up to two providers in `provider` and `other`,
 * and both are closed after every test. Inside a test, `other` is set to null after its last close
 * or discard, so that close() does not act on it again. SHA-256 of "abc" from the SUN provider is
 * the reference that shows a provider still computes correctly.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Test;

public class ProviderTest
{
  private IAIKPkcs11 provider;
  private IAIKPkcs11 other;

  @After
  public void close()
  {
    TestToken.close(other);
    TestToken.close(provider);
  }

  /**
   * Digest of "abc" with the given provider; comparing it with SUN's result checks the engine
   * against a known-good one.
   */
  private static byte[] sha256(java.security.Provider provider) throws Exception
  {
    return MessageDigest.getInstance("SHA-256", provider).digest("abc".getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void registersOnTheTokenSlotWithItsEngines() throws Exception
  {
    provider = TestToken.open();
    // Opening the provider also installs it in Security under its own name.
    assertSame(provider, Security.getProvider(provider.getName()));
    Slot slot = provider.getTokenManager().getSlot();
    // getSlotList(false) lists every slot, with or without a token; the default choice is the
    // first of them.
    assertEquals(provider.getTokenManager().getModule().getSlotList(false)[0].getSlotID(), slot.getSlotID());
    assertNotNull(provider.getService("KeyStore", "PKCS11KeyStore"));
    assertNotNull(provider.getService("Signature", "SHA256withRSA"));
    assertArrayEquals(sha256(Security.getProvider("SUN")), sha256(provider));

    String info = provider.getInfo();
    // getInfo quotes the slot description and names the library description and the native module
    // path taken from the system property; toString joins name, version and this info.
    assertTrue(info, info.contains("slot \"" + slot.getSlotInfo().getSlotDescription() + "\""));
    assertTrue(info, info.contains(provider.getTokenManager().getModule().getInfo().getLibraryDescription()));
    assertTrue(info, info.contains(System.getProperty("PKCS11_NATIVE_MODULE")));
    assertEquals(provider.getName() + ", version: " + provider.getVersion() + ", info: " + info, provider.toString());
  }

  @Test
  public void selectsSlotsByIdOrFirstUnusedAndRefusesUnknownOnes() throws Exception
  {
    provider = TestToken.open();
    long slotID = provider.getTokenManager().getSlot().getSlotID();
    Properties byID = new Properties();
    // SLOT_ID is a decimal slot ID; naming the slot the first provider already holds still binds a
    // second provider to it.
    byID.setProperty("SLOT_ID", Long.toString(slotID));
    other = TestToken.open(byID);
    assertEquals(slotID, other.getTokenManager().getSlot().getSlotID());
    TestToken.close(other);

    // With no SLOT_ID, the second provider must get a slot other than the one the first provider
    // holds.
    other = TestToken.open(new Properties());
    assertNotEquals(slotID, other.getTokenManager().getSlot().getSlotID());
    TestToken.close(other);
    other = null;

    // Each refused SLOT_ID must throw IAIKPkcs11Exception and leave the instance count unchanged,
    // so a failed constructor leaves no registered instance behind.
    int count = IAIKPkcs11.getProviderInstanceCount();
    for (String slotIDValue : new String[] {"[99]", "4711"}) {
      Properties bad = new Properties();
      bad.setProperty("SLOT_ID", slotIDValue);
      try {
        other = new IAIKPkcs11(bad);
        fail("slot " + slotIDValue + " accepted");
      }
      catch (IAIKPkcs11Exception expected) {
      }
      assertEquals(count, IAIKPkcs11.getProviderInstanceCount());
    }
  }

  @Test
  public void keepsTheInstanceRegistry() throws Exception
  {
    provider = TestToken.open();
    other = TestToken.open();
    // Instance numbers go up by one per provider, so the one opened right after `provider` gets
    // its number plus 1.
    int number = IAIKPkcs11.getProviderInstanceNumber(other.getName());
    assertEquals(IAIKPkcs11.getProviderInstanceNumber(provider.getName()) + 1, number);
    assertSame(other, IAIKPkcs11.getProviderInstance(number));
    // A name not belonging to any instance gives -1.
    assertEquals(-1, IAIKPkcs11.getProviderInstanceNumber("SUN"));

    int count = IAIKPkcs11.getProviderInstanceCount();
    String name = other.getName();
    // Discarding removes the instance from the numbered registry and from Security, and lowers the
    // count by one.
    IAIKPkcs11.discardProviderInstance(other);
    other = null;
    assertNull(IAIKPkcs11.getProviderInstance(number));
    assertNull(Security.getProvider(name));
    assertEquals(count - 1, IAIKPkcs11.getProviderInstanceCount());
    // the module stays initialised for the provider still using it
    assertArrayEquals(sha256(Security.getProvider("SUN")), sha256(provider));
  }

  @Test
  public void hidesEnginesTheTokenLacksWhenAskedTo() throws Exception
  {
    // CHECK_MECHANISM_SUPPORTED makes the provider drop engines whose mechanism the token lacks;
    // `other`, opened without it, still offers RC4 as a control.
    Properties properties = TestToken.properties(true);
    properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
    provider = TestToken.open(properties);
    other = TestToken.open();
    assertNotNull(other.getService("Cipher", "RC4"));
    // an alias kept for a hidden engine may leave getService a service without a class on some JDKs
    assertFalse(provider.getServices().stream().anyMatch(service -> service.getAlgorithm().equals("RC4")));
    // Hidden engines cannot be obtained through getInstance either.
    assertThrows(NoSuchAlgorithmException.class, () -> Cipher.getInstance("RC4", provider));
    try {
      MessageDigest.getInstance("RipeMd160", provider);
      fail("RipeMd160 offered");
    }
    catch (NoSuchAlgorithmException expected) {
    }
    // Engines the token does support stay available.
    assertArrayEquals(sha256(Security.getProvider("SUN")), sha256(provider));
  }

  @Test
  public void opensAnInitialisedModule() throws Exception
  {
    Properties properties = new Properties();
    // Only the native module path is given, so getModule has no slot or provider settings to work
    // with.
    properties.setProperty("PKCS11_NATIVE_MODULE", System.getProperty("PKCS11_NATIVE_MODULE"));
    Module module = IAIKPkcs11.getModule(properties);
    // getSlotList(true) counts only slots with a token present; at least one must exist.
    assertTrue(module.getSlotList(true).length > 0);
    assertFalse(module.getInfo().getLibraryDescription().isEmpty());
    provider = TestToken.open();
    // The module from getModule equals the one a provider opened afterwards uses.
    assertEquals(module, provider.getTokenManager().getModule());
  }
}
