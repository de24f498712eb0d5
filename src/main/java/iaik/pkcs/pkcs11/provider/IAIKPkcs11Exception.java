package iaik.pkcs.pkcs11.provider;

/**
 * Unchecked exception of this provider: a token or configuration failure in a place whose JCA
 * signature allows no checked exception.
 */
public class IAIKPkcs11Exception extends RuntimeException {

    /**
     * Only a message is kept; a TokenException cause goes in as its text.
     */
    public IAIKPkcs11Exception(String message) {
        super(message);
    }
}
