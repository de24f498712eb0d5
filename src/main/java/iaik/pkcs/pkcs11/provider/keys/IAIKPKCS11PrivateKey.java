/*
 * Wraps a PKCS#11 private key object as a java.security.PrivateKey. The static create method picks
 * an RSA, DSA, DH or EC subclass from the object's class, uses jdk16AndEccelerate to choose
 * between two EC implementations, and otherwise falls back to this generic class. getEncoded
 * builds a PKCS#8 encoding by asking the key factory that a subclass supplies through
 * getKeyFactory; this class supplies none, so its own instances return null.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements PrivateKey {

        /**
         * Factory cached from getKeyFactory; while it stays null, getEncoded asks for it again on
         * every call.
         */
        protected KeyFactory keyFactory_;

        protected IAIKPKCS11PrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey privateKeyObject) {
                super(tokenManager, privateKeyObject);
        }

        public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey privateKeyObject) {
                IAIKPKCS11PrivateKey result;

                if (privateKeyObject instanceof RSAPrivateKey) {
                        result = IAIKPKCS11RsaPrivateKey.create(tokenManager, (RSAPrivateKey) privateKeyObject);
                } else if (privateKeyObject instanceof DSAPrivateKey) {
                        result = IAIKPKCS11DsaPrivateKey.create(tokenManager, (DSAPrivateKey) privateKeyObject);
                } else if (privateKeyObject instanceof DHPrivateKey) {
                        result = IAIKPKCS11DhPrivateKey.create(tokenManager, (DHPrivateKey) privateKeyObject);
                } else if (privateKeyObject instanceof ECDSAPrivateKey) {
                        // The EC16 variant is used only when the cached JDK and ECC-class check
                        // succeeds.
                        if (jdk16AndEccelerate()) {
                                result = IAIKPKCS11EC16PrivateKey.create(tokenManager, (ECDSAPrivateKey) privateKeyObject);
                        } else {
                                result = IAIKPKCS11ECPrivateKey.create(tokenManager, (ECDSAPrivateKey) privateKeyObject);
                        }
                } else {
                        // Key types without a specialised class still get a wrapper, but one
                        // without an encoding.
                        result = new IAIKPKCS11PrivateKey(tokenManager, privateKeyObject);
                }

                return result;
        }

        /**
         * Returns the key encoded in PKCS#8 format, or null if no key factory is available or the key is not extractable.
         */
        public synchronized byte[] getEncoded() {
                if (keyFactory_ == null) {
                        keyFactory_ = getKeyFactory();
                }
                if (keyFactory_ != null) {
                        try {
                                // The key factory converts this key into a PKCS8EncodedKeySpec;
                                // the spec class is looked up once and cached in pkcs8SpecClass.
                                PKCS8EncodedKeySpec pkcs8Spec = (PKCS8EncodedKeySpec)
                                        keyFactory_.getKeySpec(this, (pkcs8SpecClass == null ? (pkcs8SpecClass = classForName("java.security.spec.PKCS8EncodedKeySpec")) : pkcs8SpecClass));
                                return pkcs8Spec.getEncoded();
                        } catch (NonExtractableComponentException ex) {
                                // not extractable, no encoding
                        } catch (Exception ex) {
                                // A non-extractable key falls through to null instead of an error;
                                // any other failure is printed to the provider's error stream and
                                // rethrown unchecked.
                                ex.printStackTrace(IAIKPkcs11.errorStream_);
                                throw new IAIKPkcs11Exception("Caught unexpected exception: " + ex);
                        }
                }
                return null;
        }

        /**
         * Returns the standard algorithm name for the format of the key.
         *
         * @return name of encoding format
         */
        @Override
        public String getFormat() {
                return "PKCS#8";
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

        private static Class pkcs8SpecClass;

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
