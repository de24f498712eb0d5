package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Hashtable;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common code for symmetric PKCS#11 key factories: it merges templates, creates the object and
 * exports it as a SecretKeySpec.
 */
public abstract class SecretKeyFactory 
    extends PKCS11SecretKeyFactory 
{
    
    /**
     * Class objects are looked up lazily and cached; the unsynchronized lazy assignment can at
     * worst repeat the lookup.
     */
    private static Class secretKeySpecClass; 
    private static Class pkcs11KeySpecClass;     

    
    /**
     * Generates a secret key based on the given PKCS#11 key spec.
     *
     * @param pkcs11KeySpec the key spec used to generate the key (must be of
     * instance <CODE>PKCS11KeySpec</CODE>) - one must construct a <CODE>PKCS11KeySpec</CODE>
     * to wrap the desired key spec that would have normally being sent to the
     * sun provider.
     * @return the generated key.
     * @throws InvalidKeySpecException in case the given key spec is invalid.
     */
    protected SecretKey pkcs11GenerateSecret(KeySpec pkcs11KeySpec)
        throws InvalidKeySpecException
    {

        if (pkcs11KeySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        
        // The PKCS#11 path needs the wrapper, which carries the token manager, session mode and
        // optional extra template.
        if ((pkcs11KeySpec instanceof PKCS11KeySpec) == false) {
            throw new IllegalArgumentException("Argument \"keySpec\" must be of instance " +
                    "iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec.");
        }                        
                        
        // Kept in a field because initializeSession reads the token, role and PIN from it.
        pkcs11KeySpec_ = (PKCS11KeySpec) pkcs11KeySpec;
        
        iaik.pkcs.pkcs11.objects.Object keyCreationTemplate = createKeyCreationTemplate(pkcs11KeySpec_.getKeySpec());
        
        // the combined key creation template
        GenericTemplate keyTemplate = new GenericTemplate();
        
        // first add the attributes of the optional template of the key spec,
        // then the ones of the key creation template
        iaik.pkcs.pkcs11.objects.Object token = pkcs11KeySpec_.getKeyTemplate();
        
        // Extra attributes are added first; those from the key creation template are added
        // afterwards, so on the same attribute the spec-derived value is the one that ends up in
        // the template.
        if (token != null) {
            keyTemplate.addAllPresentAttributes(token);
        }  
             
        keyTemplate.addAllPresentAttributes(keyCreationTemplate);

        return (SecretKey) createKey(keyTemplate);
    }        
    

    /**
     * Returns the key specification for the given secret key.
     * @param key the PKCS#11 key.
     * @param keySpecClass the expected PKCS#11 key spec class.
     * @return the requested key specification.
     * @exception NullPointerException if either <code>key</code> or
     * <code>keySpecClass</code> is <code>null</code>.
     * @exception InvalidKeySpecException if the given key is no IAIKPKCS11SecretKey
     * or the given key spec class is not supported.
     */
    protected KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass)
        throws InvalidKeySpecException
    {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }        
        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }        
        
        KeySpec keySpec = null;
        
        if (key instanceof IAIKPKCS11SecretKey) {

            IAIKPKCS11SecretKey secretKey = (IAIKPKCS11SecretKey) key;            
            Key keyObject = secretKey.getKeyObject();
            
            // Done before the requested class is checked, so an unsupported class on a sensitive
            // key is reported as non-extractable.
            byte[] encodedKey = extractKeyMaterial(keyObject);
            
            if (keySpecClass.equals(secretKeySpecClass == null ? (secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec"))
                    : secretKeySpecClass))
            {
                // return the java secret key spec directly
                keySpec = new SecretKeySpec(encodedKey, getAlgorithmName());
            }
            
            else if (keySpecClass.equals(pkcs11KeySpecClass == null
                            ? (pkcs11KeySpecClass = classForName("iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec"))
                            : pkcs11KeySpecClass))
            {
                SecretKeySpec softwareSpec = new SecretKeySpec(encodedKey, getAlgorithmName());                
                
                // The PRIVATE attribute decides whether the returned spec asks for a user login.
                boolean isPrivate = keyObject.getPrivate().getBooleanValue();
                
                // The returned spec has no token manager; the caller must set one before using it
                // for creation.
                PKCS11KeySpec pkcs11KeySpec = new PKCS11KeySpec(softwareSpec, null);                
                
                if (isPrivate) {
                    pkcs11KeySpec.setUseUserRole(true);
                }
                
                keySpec = pkcs11KeySpec;
            }

            else {
                // PKCS11KeySpec is also accepted, even though the message names only
                // SecretKeySpec.
                throw new InvalidKeySpecException ("The given key spec class is invalid. It must be of " +
                    "SecretKeySpec.");
            }        
        } else {
                throw new InvalidKeySpecException("For this factory, the key must be a IAIKPKCS11SecretKey.");
        }
        
        return keySpec;
    }        
    
    
    /**
     * Extracts the key material from the cryptoki key object.
     * @param keyObject The PKCS#11 key object to extract the key material from.
     * @return the key material of the given key object in byte array.
     * @throws NonExtractableComponentException if the value attribute is sensitive
     * or its state is unknown.
     * @throws IAIKPkcs11Exception if the key object does not possess a value attribute.
     */
    protected byte[] extractKeyMaterial(Key keyObject)
        throws InvalidKeySpecException, NonExtractableComponentException, IAIKPkcs11Exception
    {       
        // If the object has no VALUE entry in its table, the cast yields null and the next line
        // throws NullPointerException.
        Hashtable attributes = keyObject.getAttributeTable();
        
        ByteArrayAttribute value = (ByteArrayAttribute)
        attributes.get(Attribute.VALUE);

        // The order matters: unknown state first, then absence, then sensitivity, so each case
        // gets its own exception type.
        if (value.isStateKnown() == false) {
            throw new NonExtractableComponentException("The PKCS#11 key object's value attribute is either not present or sensitive.");
        }        
        
        if (value.isPresent() == false) {
            throw new IAIKPkcs11Exception("The PKCS#11 key object does not possess a value attribute.");
        }
        
        if (value.isSensitive()) {
            throw new NonExtractableComponentException("The PKCS#11 key object's value attribute is sensitive.");
        }

        return value.getByteArrayValue();
    }


    protected String getSoftwareDelegateAlgorithm()
    {
        return getAlgorithmName();
    }
   
    
    protected abstract boolean isAlgorithmAccepted(String algorithmName);
  
    
    protected abstract iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec)
            throws InvalidKeySpecException;
    
    
    /**
     * The key format is not restricted; subclasses can override this to restrict it.
     */
    protected boolean isFormatAccepted(String format) {
               
        // the default implementation is to accept any resulting encoding in any format.
        return true;
    }

    
    protected void validateKeySpec(KeySpec keySpec)
            throws InvalidKeySpecException
    {                
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
                
        if (keySpec instanceof SecretKeySpec) {
            
            // check if the algorithm of the provided key spec is supported
            String algorithm = ((SecretKeySpec) keySpec).getAlgorithm();
                        
            if (isAlgorithmAccepted(algorithm) == false) {
                throw new InvalidKeySpecException("The algorithm of the given spec is unsupported: "
                        + algorithm);
            }                                    
            
            // now check the format of the encoding of the key
            algorithm = ((SecretKeySpec) keySpec).getAlgorithm();
            
            if (!isFormatAccepted(algorithm)) {
                throw new InvalidKeySpecException("The format of the key encoding of the given spec is unsupported: "
                        + algorithm);
            }                        
        }
        else {
            throw new InvalidKeySpecException("The key spec must be of type javax.crypto.spec.SecretKeySpec.");
        }        
    }


    private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      // A missing JCE or provider class is treated as a linkage error, not as a recoverable
      // exception.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
