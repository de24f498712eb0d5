package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.objects.KeyPair;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Properties;

import javax.crypto.SecretKey;

/**
 * Looks at every key and key spec handed to an engine before the engine uses it (and may turn
 * it into a token key), and supplies the templates for key generation. The handler in use is
 * IAIKPkcs11.getGlobalKeyHandler().
 */
public abstract class KeyHandler {

    /** The settings every handler starts from; the subclass loads them. */
    protected static Properties defaultProperties_;

    /** This handler's settings: the defaults, overlaid by addProperties. */
    protected Properties properties_;

    protected KeyHandler() {
        // defaultProperties_ is the live fallback behind properties_. It must be loaded before the
        // first handler is built, because a null here means this handler has no defaults.
        properties_ = new Properties(defaultProperties_);
    }

    /**
     * Adds the given settings (their defaults included) to this handler's settings.
     */
    public void addProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        // stringPropertyNames includes the argument's own defaults and skips entries whose key or
        // value is not a String.
        for (String name : properties.stringPropertyNames()) {
            properties_.setProperty(name, properties.getProperty(name));
        }
        // This is called once, after all settings are copied, so the subclass reads them as one
        // complete set.
        propertiesChanged();
    }

    /** Reads properties_ again after it changed. */
    protected abstract void propertiesChanged();

    /**
     * Each handle method returns the key the engine goes on with. That may be the argument itself
     * or a token key made from it.
     */
    public abstract Key handleCipherKey(String keyType, int operationMode, Key in)
        throws InvalidKeyException;

    public abstract Key handleMacKey(String keyType, Key in) throws InvalidKeyException;

    public abstract PrivateKey handleSignatureKey(String keyType, PrivateKey in)
        throws InvalidKeyException;

    public abstract PublicKey handleVerificationKey(String keyType, PublicKey in)
        throws InvalidKeyException;

    public abstract Key handleKeyAgreementKey(String keyType, Key in, AlgorithmParameterSpec params)
        throws InvalidKeyException;

    public abstract Key handleKeyAgreementPhaseKey(String keyType, Key in)
        throws InvalidKeyException;

    /**
     * The returned spec is the one the key factory goes on with, possibly a changed one.
     */
    public abstract KeySpec handleKeyFactoryGeneratePublic(String keyType, KeySpec in)
        throws InvalidKeySpecException;

    public abstract KeySpec handleKeyFactoryGeneratePrivate(String keyType, KeySpec in)
        throws InvalidKeySpecException;

    public abstract Key handleKeyFactoryTranslateKey(String keyType, Key in)
        throws InvalidKeyException;

    public abstract KeySpec handleSecretKeyFactoryGenerateSecret(String keyType, KeySpec in)
        throws InvalidKeySpecException;

    public abstract SecretKey handleSecretKeyFactoryTranslateKey(String keyType, SecretKey in)
        throws InvalidKeyException;

    /**
     * Template pair for key-pair generation; parameter is the key size in bits, -1 for the default.
     */
    public abstract KeyPair getKeyPairGeneratorTemplate(String algorithmName, int parameter);

    /**
     * This is the same as the key-size variant but for other parameters, and it refuses ones it
     * cannot map.
     */
    public abstract KeyPair getKeyPairGeneratorTemplate(String algorithmName,
        AlgorithmParameterSpec algorithmParams) throws InvalidAlgorithmParameterException;

    /**
     * Template for secret-key generation; parameter is the key size in bits, -1 for the default.
     */
    public abstract iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithmName,
        int parameter);

    /**
     * Parameters this handler cannot turn into a template raise
     * InvalidAlgorithmParameterException.
     */
    public abstract iaik.pkcs.pkcs11.objects.SecretKey getKeyGeneratorTemplate(String algorithmName,
        AlgorithmParameterSpec parameter) throws InvalidAlgorithmParameterException;
}
