/*
 * Tests the "SSL3/PreMaster" and "SHA256Derivation" key generators of the provider in two ways.
 * With a complete spec, they must pass the request through to the token and surface its
 * CKR_MECHANISM_INVALID error. Without a usable size or spec, they must refuse before the token is
 * involved. Each test gets a fresh provider on the test token from open, and close releases it
 * afterwards.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11KeyGenerationSpec;
import iaik.pkcs.pkcs11.provider.keygenerators.PKCS11SSL3PreMasterKeyGenerationSpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** SoftHSM2 lacks CKM_SSL3_PRE_MASTER_KEY_GEN and the SHA key derivations: its refusal is what runs. */
public class KeyGeneratorTest
{
  /**
   * Opened anew for each test by open and closed by close, so no token state is shared between
   * test methods.
   */
  private IAIKPkcs11 provider;

  @Before
  public void open()
  {
    provider = TestToken.open();
  }

  @After
  public void close()
  {
    TestToken.close(provider);
  }

  /**
   * Imports a 32-byte generic secret through the provider's "Generic" factory, with the spec bound
   * to this provider's token manager, and returns the resulting PKCS#11 key for use as the base
   * key of the derivation generator.
   */
  private IAIKPKCS11Key baseKey() throws Exception
  {
    return (IAIKPKCS11Key) SecretKeyFactory.getInstance("Generic", provider).generateSecret(
      new PKCS11KeySpec(new SecretKeySpec(new byte[32], "Generic"), null).setTokenManager(provider.getTokenManager()));
  }

  @Test
  public void generatorsReachTheTokensRefusal() throws Exception
  {
    KeyGenerator preMaster = KeyGenerator.getInstance("SSL3/PreMaster", provider);
    // A complete SSL3 pre-master spec lets init succeed, so the failure in generateKey comes from
    // the token call rather than from the provider's own checks.
    preMaster.init(new PKCS11SSL3PreMasterKeyGenerationSpec(provider.getTokenManager(), new GenericSecretKey(), 3, 0,
      false, true));
    IAIKPkcs11Exception refused = assertThrows(IAIKPkcs11Exception.class, preMaster::generateKey);
    // The message is passed as the assertion text so a failing run shows which error the token
    // actually returned.
    assertTrue(refused.getMessage(), refused.getMessage().contains("CKR_MECHANISM_INVALID"));

    KeyGenerator derivation = KeyGenerator.getInstance("SHA256Derivation", provider);
    // Unlike the SSL3 generator, the derivation generator takes a plain generation spec, but it
    // only works with a base key set on it.
    derivation.init(new PKCS11KeyGenerationSpec(new GenericSecretKey()).setBaseKey(baseKey()));
    refused = assertThrows(IAIKPkcs11Exception.class, derivation::generateKey);
    assertTrue(refused.getMessage(), refused.getMessage().contains("CKR_MECHANISM_INVALID"));
  }

  @Test
  public void generatorsNeedTheirSpecs() throws Exception
  {
    KeyGenerator preMaster = KeyGenerator.getInstance("SSL3/PreMaster", provider);
    // A bare key size is refused because these generators get everything from their specs.
    assertThrows(InvalidParameterException.class, () -> preMaster.init(48));
    // A plain PKCS11KeyGenerationSpec is refused here: the pre-master generator accepts only its
    // SSL3 subclass.
    assertThrows(InvalidParameterException.class,
      () -> preMaster.init(new PKCS11KeyGenerationSpec(provider.getTokenManager(), new GenericSecretKey(), false, true)));
    // After both init calls failed, generateKey still throws InvalidParameterException instead of
    // generating with defaults.
    assertThrows(InvalidParameterException.class, preMaster::generateKey);

    KeyGenerator derivation = KeyGenerator.getInstance("SHA256Derivation", provider);
    assertThrows(InvalidParameterException.class, () -> derivation.init(128));
    // A derivation spec without a base key fails with InvalidAlgorithmParameterException, not the
    // InvalidParameterException that a size gets.
    assertThrows(InvalidAlgorithmParameterException.class,
      () -> derivation.init(new PKCS11KeyGenerationSpec(new GenericSecretKey())));
  }
}
