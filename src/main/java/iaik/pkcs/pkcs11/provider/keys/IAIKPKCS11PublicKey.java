/*
 * Wraps a PKCS#11 public key object as a java.security.PublicKey. The static create method picks
 * an RSA, DSA, DH or EC subclass from the object's class, uses jdk16AndEccelerate to choose
 * between two EC implementations, and otherwise builds this generic class. getEncoded builds an
 * X.509 encoding by asking the key factory that a subclass supplies through getKeyFactory; this
 * class supplies none, so its own instances return null.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements PublicKey {

        /**
         * Format name reported by getFormat for the encoding that getEncoded produces.
         */
        protected static final String ENCODING_FORMAT = "X.509";

        /**
         * Factory cached from getKeyFactory; while it stays null, getEncoded asks for it again on
         * each call.
         */
        protected KeyFactory keyFactory_;

        protected IAIKPKCS11PublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey publicKeyObject) {
                super(tokenManager, publicKeyObject);
        }

        public static IAIKPKCS11PublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey publicKeyObject) {
                IAIKPKCS11PublicKey result;

                if (publicKeyObject instanceof RSAPublicKey) {
                        result = IAIKPKCS11RsaPublicKey.create(tokenManager, (RSAPublicKey) publicKeyObject);
                } else if (publicKeyObject instanceof DSAPublicKey) {
                        result = IAIKPKCS11DsaPublicKey.create(tokenManager, (DSAPublicKey) publicKeyObject);
                } else if (publicKeyObject instanceof DHPublicKey) {
                        result = IAIKPKCS11DhPublicKey.create(tokenManager, (DHPublicKey) publicKeyObject);
                } else if (publicKeyObject instanceof ECDSAPublicKey) {
                        // The EC16 variant is chosen only when the cached JDK and ECC-class check
                        // succeeds.
                        if (jdk16AndEccelerate()) {
                                result = IAIKPKCS11EC16PublicKey.create(tokenManager, (ECDSAPublicKey) publicKeyObject);
                        } else {
                                result = IAIKPKCS11ECPublicKey.create(tokenManager, (ECDSAPublicKey) publicKeyObject);
                        }
                } else {
                        // Other key types get this generic wrapper, which has no encoding.
                        result = new IAIKPKCS11PublicKey(tokenManager, publicKeyObject);
                }

                return result;
        }

        /**
         * Returns the key encoded in X.509 format, or null if no key factory is available or the key is not extractable.
         */
        public synchronized byte[] getEncoded() {
                if (keyFactory_ == null) {
                        keyFactory_ = getKeyFactory();
                }
                if (keyFactory_ != null) {
                        try {
                                // The key factory converts this key into an X509EncodedKeySpec;
                                // the spec class is looked up once and cached in x509SpecClass.
                                X509EncodedKeySpec x509Spec = (X509EncodedKeySpec) keyFactory_.getKeySpec(this, (x509SpecClass == null
                                                ? (x509SpecClass = classForName("java.security.spec.X509EncodedKeySpec")) : x509SpecClass));
                                return x509Spec.getEncoded();
                        } catch (NonExtractableComponentException ex) {
                                // not extractable, no encoding
                        } catch (InvalidKeySpecException ex) {
                                // An InvalidKeySpecException is printed to the provider's error
                                // stream and rethrown unchecked, while a non-extractable key falls
                                // through to null; other runtime exceptions from the factory
                                // propagate unchanged.
                                ex.printStackTrace(IAIKPkcs11.errorStream_);
                                throw new IAIKPkcs11Exception("Caught unexpected exception: " + ex);
                        }
                }
                return null;

        }

        /**
         * Getter.<br>
         *
         * @return X.509.
         */
        @Override
        public String getFormat() {
                return ENCODING_FORMAT;
        }

        /**
         * Getter.<br>
         * This base implementation has no key factory.
         *
         * @return The key factory or <code>null</code>.
         */
        protected KeyFactory getKeyFactory() {
                return null;
        }

        private static Class x509SpecClass;

        /**
         * Turns ClassNotFoundException into NoClassDefFoundError so that the lookup can be used
         * inside an expression.
         */
        private static Class classForName(String s) {
                try {
                        return Class.forName(s);
                } catch (ClassNotFoundException ex) {
                        throw new NoClassDefFoundError(ex.getMessage());
                }
        }

}
