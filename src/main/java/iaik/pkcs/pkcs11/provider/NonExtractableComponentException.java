package iaik.pkcs.pkcs11.provider;

import java.security.spec.InvalidKeySpecException;

/**
 * A key component asked for is sensitive or not extractable, so it cannot leave the token.
 */
public class NonExtractableComponentException extends InvalidKeySpecException {

    /**
     * Because it is an InvalidKeySpecException, callers of KeyFactory.getKeySpec that catch that
     * also catch this.
     */
    public NonExtractableComponentException(String message) {
        super(message);
    }
}
