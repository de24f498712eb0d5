/* Stand-in for the crypto and ASN.1 library (not available): default random source. */
package iaik.security.random;

import java.security.SecureRandom;

/** The library's default random source, a JDK SecureRandom shared by its users. */
public final class SecRandom {

    private static SecureRandom defaultRandom;

    private SecRandom() {
    }

    public static synchronized SecureRandom getDefault() {
        if (defaultRandom == null) {
            defaultRandom = new SecureRandom();
        }
        return defaultRandom;
    }
}
