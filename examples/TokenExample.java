/*
 * The one short example: an application that adds the IAIK PKCS#11 provider, loads the token's
 * key store, generates an RSA key pair on the token and signs and verifies with it.
 * Run it with the README's start command; PKCS11_NATIVE_MODULE and USER_PIN come as system
 * properties.
 */
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.util.Collections;
import java.util.Properties;

public class TokenExample
{
  public static void main(String[] args) throws Exception
  {
    Properties properties = new Properties();
    // Both system properties must be set: System.getProperty gives null for a missing one, and
    // Properties.setProperty throws NullPointerException on a null value.
    properties.setProperty("PKCS11_NATIVE_MODULE", System.getProperty("PKCS11_NATIVE_MODULE"));
    properties.setProperty("USER_PIN", System.getProperty("USER_PIN"));
    IAIKPkcs11 provider = new IAIKPkcs11(properties);
    Security.addProvider(provider);
    System.out.println("Provider: " + provider.getInfo());

    KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider);
    // There is no stream to read because the entries come from the token, and the PIN is passed as
    // the key store password.
    keyStore.load(null, System.getProperty("USER_PIN").toCharArray());
    System.out.println("Key store loaded: " + keyStore.size() + " entries "
      + Collections.list(keyStore.aliases()));

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
    generator.initialize(2048);
    // The generator and the signature engines below all come from this provider, so the keys and
    // the signing stay with it.
    KeyPair keyPair = generator.generateKeyPair();
    System.out.println("Key pair generated on the token: " + keyPair.getPublic().getAlgorithm()
      + ", private key class " + keyPair.getPrivate().getClass().getName());

    byte[] data = "Hello, token!".getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA", provider);
    signer.initSign(keyPair.getPrivate());
    signer.update(data);
    byte[] signature = signer.sign();
    System.out.println("Signature (" + signature.length + " bytes) made on the token");

    Signature verifier = Signature.getInstance("SHA256withRSA", provider);
    verifier.initVerify(keyPair.getPublic());
    verifier.update(data);
    System.out.println("Signature verified: " + verifier.verify(signature));

    // This comes last, after every engine of the provider is done; the provider is not used after
    // this.
    IAIKPkcs11.discardProviderInstance(provider);
  }
}
