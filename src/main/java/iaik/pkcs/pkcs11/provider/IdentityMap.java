package iaik.pkcs.pkcs11.provider;

import java.util.Collection;
import java.util.IdentityHashMap;

/**
 * A map whose keys are told apart by identity, not by equals: two equal certificates read from
 * two token objects stay two entries.
 */
public class IdentityMap extends IdentityHashMap<Object, Object> {

    /**
     * expectedSize only sizes the table up front, as in IdentityHashMap.
     */
    public IdentityMap(int expectedSize) {
        super(expectedSize);
    }

    /**
     * The keys (each once, by identity): the key store walks the certificates held here and reads
     * each one's token object with get.
     */
    public Collection<Object> values() {
        // This returns the keys, not the mapped values, and each value is reached by passing its
        // key to get.
        return keySet();
    }
}
