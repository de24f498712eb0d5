/*
 * Turns a SecretKeySpec into an RC5 PKCS#11 key template. validateKeySpec admits only specs whose
 * algorithm is RC5. The encoded bytes then become the value of a new RC5SecretKey, which the
 * parent merges with the spec's optional template before creating the key.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.RC5SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Rc5KeyFactory 
    extends SecretKeyFactory
{
    protected final static String ALGORITHM_NAME = "RC5";

    
    protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec)
            throws InvalidKeySpecException
    {
        validateKeySpec(keySpec);
        
        // create and initialize a RC5 secret key object 
        iaik.pkcs.pkcs11.objects.Object key = new RC5SecretKey();
        
        byte[] encodedKey;
        
        // The cast cannot fail, since validateKeySpec already threw for every other spec type.
        SecretKeySpec secretSpec = (SecretKeySpec) keySpec;        
        encodedKey = secretSpec.getEncoded();        
                
        ((RC5SecretKey) key).getValue().setByteArrayValue(encodedKey);        

        return key;
    }

         
    protected String getAlgorithmName()
    {
        return ALGORITHM_NAME;
    }

    
    protected boolean isAlgorithmAccepted(String algorithmName) {
        
        // A null name is rejected; "rc5" or "Rc5" matches.
        if ((algorithmName != null) && algorithmName.equalsIgnoreCase(ALGORITHM_NAME)) {
            return true;
        }
        
        return false;
    }
    
}
