package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.KeySpec;

/**
 * A PKCS#11 key spec is a key spec plus a PKCS#11 key template that is sent to the
 * provider handling key creation along with the underlying keySpec.
 */
public class PKCS11KeySpec extends PKCS11Spec
{    
    /**
     * Never null; both constructors reject a null key spec.
     */
    protected KeySpec keySpec_;
    
    /**
     * the Cryptoki object attributes template that should be used with some
     * cryptoki mechanisms to create keys - this shall be concatenated with the 
     * key creation template that includes the key spec.
     */
    protected iaik.pkcs.pkcs11.objects.Object keyTemplate_;
    
    
    /**
     * Variant bound to a specific token manager and session mode; the template may be null.
     */
    public PKCS11KeySpec(KeySpec keySpec, 
            TokenManager tokenManager, 
            iaik.pkcs.pkcs11.objects.Object keyTemplate,
            boolean useROSession, 
            boolean useUserSession)
    {
        // The super call has to come first, so a null keySpec is rejected only after the base spec
        // is already built.
        super(tokenManager, useROSession, useUserSession);
                
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        
        keySpec_ = keySpec;
        keyTemplate_ = keyTemplate;
    }
    
    
    /**
     * @param keySpec the key spec that would have normally being sent to 
     * the sun provider.
     * @param keyTemplate the Cryptoki object attribute template that should be used
     * with some cryptoki mechanisms to create keys - this shall be concatenated with 
     * the key creation template that includes the key spec.
     */
    public PKCS11KeySpec(KeySpec keySpec,
            iaik.pkcs.pkcs11.objects.Object keyTemplate)
    {                
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        
        keySpec_ = keySpec;
        keyTemplate_ = keyTemplate;
    }
    
    /**
     * The key spec that would have normally being sent to the sun provider.
     */
    public KeySpec getKeySpec() 
    {
        return keySpec_;
    }
    
    
    /**
     * 
     * @return the cryptoki object template that should be used
     * with some cryptoki mechanisms to create keys - this shall be concatenated with 
     * the key creation template that includes the key spec.
     */
    public iaik.pkcs.pkcs11.objects.Object getKeyTemplate() 
    {
        return keyTemplate_;
    }    
}
