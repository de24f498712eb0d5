/*
 * Wraps a given KeyFactorySpi, provider and algorithm name as a KeyFactory, since KeyFactory's own
 * constructor is protected.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.Provider;

public class KeyFactoryAdapter extends KeyFactory {
    public KeyFactoryAdapter(KeyFactorySpi keyFacSpi, Provider provider, String algorithm) {
        super(keyFacSpi, provider, algorithm);
    }
}
