package iaik.pkcs.pkcs11.provider;

/**
 * Implemented by every engine of this provider, so that the provider can leave out the engines
 * the token cannot run (CHECK_MECHANISM_SUPPORTED).
 */
public interface PKCS11EngineClass {

    /**
     * Tells whether the token of the given token manager offers what this engine needs.
     */
    boolean isSupportedBy(TokenManager tokenManager);
}
