package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class SmokeTest
{
  @Test
  public void signsOnTheToken() throws Exception
  {
    IAIKPkcs11 provider = TestToken.open();
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
      generator.initialize(1024);
      KeyPair pair = generator.generateKeyPair();
      Signature signature = Signature.getInstance("SHA256withRSA", provider);
      signature.initSign(pair.getPrivate());
      signature.update(new byte[] {1, 2, 3});
      byte[] value = signature.sign();
      signature.initVerify(pair.getPublic());
      signature.update(new byte[] {1, 2, 3});
      assertTrue(signature.verify(value));
    }
    finally {
      TestToken.close(provider);
    }
  }
}
