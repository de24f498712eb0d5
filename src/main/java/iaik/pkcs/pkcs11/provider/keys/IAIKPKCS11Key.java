/*
 * Represents a key held on a PKCS#11 token as a java.security.Key, and keeps both the token object
 * and the TokenManager that supplies sessions for it. A static table maps numeric PKCS#11 key type
 * codes to algorithm names and back. It is filled from built-in entries, then from an optional
 * properties resource, and the reverse map is derived last. The static create method picks the
 * private, public or secret subclass from the class of the token object. An instance can remove
 * its object from the token via destroy, can hold a session under a close lock through setSession,
 * and on finalization either destroys the object or releases the session, depending on
 * autoDestroy_.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.Constants;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11TokenUnavailableException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.Key;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public abstract class IAIKPKCS11Key implements Key {

        public static final String RSA = "RSA";

        public static final String DSA = "DSA";

        public static final String DH = "DH";

        public static final String ECDSA = "ECDSA";

        public static final String KEA = "KEA";

        public static final String GENERIC_SECRET = "GENERIC_SECRET";

        public static final String RC2 = "RC2";

        public static final String RC4 = "RC4";

        public static final String DES = "DES";

        public static final String DES2 = "DES2";

        public static final String DESede = "DESede";

        public static final String CAST = "CAST";

        public static final String CAST3 = "CAST3";

        public static final String CAST5 = "CAST5";

        public static final String CAST128 = "CAST128";

        public static final String RC5 = "RC5";

        public static final String IDEA = "IDEA";

        public static final String SKIPJACK = "SKIPJACK";

        public static final String BATON = "BATON";

        public static final String JUNIPER = "JUNIPER";

        public static final String CDMF = "CDMF";

        public static final String AES = "AES";

        public static final String BLOWFISH = "BLOWFISH";

        public static final String TWOFISH = "TWOFISH";

        public static final String VENDOR_DEFINED = "VENDOR_DEFINED";

        /**
         * Classpath resource with extra key type names, loaded through this class's class loader;
         * each entry maps a hex code, with or without a 0x prefix, to a name.
         */
        protected static final String KEY_TYPE_NAME_PROPERTIES = "iaik/pkcs/pkcs11/provider/keys/IAIKPKCS11Key.properties";

        /**
         * Cached Class object for this class, filled on first use by classForName inside the
         * static initializer.
         */
        private static Class keyClass;

        /**
         * Code-to-name table keyed by Long; getAlgorithmName masks its int argument to the
         * unsigned range, so entries need non-negative Long keys such as 0x80000000L.
         */
        protected static Map keyTypeNames_ = new HashMap(32);
        /**
         * Name-to-code inverse of keyTypeNames_, built once at the end of the static initializer,
         * so it also holds names loaded from the properties resource.
         */
        protected static final Map keyTypeCodes_;
        static {
                keyTypeNames_.put(new Long(0L), IAIKPKCS11Key.RSA);
                keyTypeNames_.put(new Long(1L), IAIKPKCS11Key.DSA);
                keyTypeNames_.put(new Long(2L), IAIKPKCS11Key.DH);
                keyTypeNames_.put(new Long(3L), IAIKPKCS11Key.ECDSA);
                keyTypeNames_.put(new Long(5L), IAIKPKCS11Key.KEA);
                keyTypeNames_.put(new Long(16L), IAIKPKCS11Key.GENERIC_SECRET);
                keyTypeNames_.put(new Long(17L), IAIKPKCS11Key.RC2);
                keyTypeNames_.put(new Long(18L), IAIKPKCS11Key.RC4);
                keyTypeNames_.put(new Long(19L), IAIKPKCS11Key.DES);
                keyTypeNames_.put(new Long(20L), IAIKPKCS11Key.DES2);
                keyTypeNames_.put(new Long(21L), IAIKPKCS11Key.DESede);
                keyTypeNames_.put(new Long(22L), IAIKPKCS11Key.CAST);
                keyTypeNames_.put(new Long(23L), IAIKPKCS11Key.CAST3);
                keyTypeNames_.put(new Long(24L), IAIKPKCS11Key.CAST5);
                keyTypeNames_.put(new Long(24L), IAIKPKCS11Key.CAST128);
                keyTypeNames_.put(new Long(25L), IAIKPKCS11Key.RC5);
                keyTypeNames_.put(new Long(26L), IAIKPKCS11Key.IDEA);
                keyTypeNames_.put(new Long(27L), IAIKPKCS11Key.SKIPJACK);
                keyTypeNames_.put(new Long(28L), IAIKPKCS11Key.BATON);
                keyTypeNames_.put(new Long(29L), IAIKPKCS11Key.JUNIPER);
                keyTypeNames_.put(new Long(30L), IAIKPKCS11Key.CDMF);
                keyTypeNames_.put(new Long(31L), IAIKPKCS11Key.AES);
                keyTypeNames_.put(new Long(32L), IAIKPKCS11Key.BLOWFISH);
                keyTypeNames_.put(new Long(33L), IAIKPKCS11Key.TWOFISH);
                // Stored as a positive long so that it matches the unsigned lookup in
                // getAlgorithmName.
                keyTypeNames_.put(new Long(0x80000000L), IAIKPKCS11Key.VENDOR_DEFINED);

                Properties props = new Properties();
                try {
                        // If the resource is absent, getResourceAsStream returns null and
                        // Properties.load throws NullPointerException; the outer catch swallows
                        // it, leaving only the built-in entries.
                        props.load((keyClass == null ? (keyClass = classForName("iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key")) : keyClass).getClassLoader()
                                        .getResourceAsStream(KEY_TYPE_NAME_PROPERTIES));
                        for (Iterator propertyKeys = props.keySet().iterator(); propertyKeys.hasNext();) {
                                String key = (String) propertyKeys.next();
                                String name = props.getProperty(key);
                                try {
                                        // Keys are parsed as hexadecimal, e.g. "0x80000001"
                                        // becomes 2147483649; the prefix must be stripped because
                                        // Long.valueOf with radix 16 rejects it.
                                        if (key.startsWith("0x")) {
                                                key = key.substring(2);
                                        }

                                        Long keyCode = Long.valueOf(key, 16);
                                        // A resource entry replaces any built-in name for the same
                                        // code.
                                        keyTypeNames_.put(keyCode, name);
                                } catch (Exception ex) {
                                        // An unparsable key is reported and skipped so that the
                                        // remaining entries still load.
                                        IAIKPkcs11.errorStream_.println("Error in properties file " + KEY_TYPE_NAME_PROPERTIES + " in entry " + key
                                                        + ". Trying to continue.");
                                }
                        }
                } catch (Exception ex) {
                        // ignore
                }

                // Built after the resource entries are merged; if two codes share a name, the
                // entry the HashMap iterates last wins the reverse mapping.
                keyTypeCodes_ = new HashMap(32);
                Iterator iterator = keyTypeNames_.entrySet().iterator();
                while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        keyTypeCodes_.put(entry.getValue(), entry.getKey());
                }
        }

        /**
         * Flag which indicates whether the JDK is in version 1.6 or newer and the IAIK ECC classes are available.
         */
        private static boolean eccAccelerate = false;

        /**
         * Flag which indicates whether we already checked the JDK/ECC availability.
         */
        private static boolean eccAccelerateChecked = false;

        /**
         * Computes the result on the first call and caches it in eccAccelerate; later calls return
         * the cached value without checking again. The result is true only when java.version is
         * absent or does not sort below "1.6" and the class
         * iaik.security.ec.common.ECParameterSpec can be loaded; a missing class or a
         * SecurityException gives false.
         */
        protected static boolean jdk16AndEccelerate() {
                if (!eccAccelerateChecked) {
                        try {
                                String version = System.getProperty("java.version");
                                if (version != null && version.compareTo("1.6") < 0) {
                                        eccAccelerate = false;
                                } else {
                                        Class.forName("iaik.security.ec.common.ECParameterSpec");
                                        eccAccelerate = true;
                                }
                        } catch (ClassNotFoundException e) {
                                eccAccelerate = false;
                        } catch (SecurityException e) {
                                eccAccelerate = false;
                        }
                        eccAccelerateChecked = true;
                        return eccAccelerate;
                } else {
                        return eccAccelerate;
                }
        }

        /**
         * Dispatches on the runtime class of the token object: a PrivateKey, PublicKey or
         * SecretKey goes to that subclass's create, which narrows further, and any other Key
         * object type is rejected with IAIKPkcs11Exception.
         */
        public static IAIKPKCS11Key create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
                IAIKPKCS11Key result;

                if (keyObject instanceof PrivateKey) {
                        result = IAIKPKCS11PrivateKey.create(tokenManager, (PrivateKey) keyObject);
                } else if (keyObject instanceof PublicKey) {
                        result = IAIKPKCS11PublicKey.create(tokenManager, (PublicKey) keyObject);
                } else if (keyObject instanceof SecretKey) {
                        result = IAIKPKCS11SecretKey.create(tokenManager, (SecretKey) keyObject);
                } else {
                        throw new IAIKPkcs11Exception("Unrecognized PKCS#11 object type: " + keyObject.getClass().getName());
                }

                return result;
        }

        /**
         * Returns null for unknown codes. The int argument is read as unsigned, so a code such as
         * 0x80000000 passed as a negative int is found under its unsigned value.
         */
        public static String getAlgorithmName(int keyType) {
                return (String) keyTypeNames_.get(new Long(keyType & 0xFFFFFFFFL));
        }

        /**
         * Exact, case-sensitive lookup in keyTypeCodes_ that returns null for an unknown name;
         * e.g. "AES" gives 31.
         */
        public static Long getAlgorithmCode(String keyName) {
                return (Long) keyTypeCodes_.get(keyName);
        }

        /**
         * Supplies the token and the sessions for every operation on this key; the constructor
         * rejects null.
         */
        protected TokenManager tokenManager_;

        protected iaik.pkcs.pkcs11.objects.Key keyObject_;

        /**
         * Filled lazily from the object's label by getAlias.
         */
        protected String alias_;

        /**
         * Session held by this key under a close lock, managed through setSession.
         */
        protected Session session_;

        /**
         * Read by finalize to decide between destroying the token object and only releasing the
         * session.
         */
        protected boolean autoDestroy_;

        /**
         * Set only after destroyObject succeeds, which turns later destroy calls into no-ops.
         */
        protected boolean destroyed_;

        protected IAIKPKCS11Key(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.Key keyObject) {
                if (tokenManager == null)
                        throw new NullPointerException("Argument \"tokenManager\" must not be null");
                if (keyObject == null)
                        throw new NullPointerException("Argument \"keyObject\" must not be null");
                tokenManager_ = tokenManager;
                keyObject_ = keyObject;
        }

        /**
         * Removes the key object from the token. A token object is destroyed through
         * getSession(true) and a session object through getSession(false); for a private object
         * the session is first passed to makeAuthorizedSession with a null second argument. On
         * success the held session's close lock is released. Any failure is rethrown as
         * IAIKPkcs11Exception carrying the cause's text, and destroyed_ stays false so the call
         * can be repeated.
         */
        public void destroy() {
                if (destroyed_)
                        return;

                Session session = null;

                try {

                        Token token = tokenManager_.getToken();
                        if (token == null) {
                                // Thrown before any session is taken, so the finally block has
                                // nothing to dispose.
                                throw new IAIKPkcs11TokenUnavailableException("The token is unavailable.");
                        }
                        boolean tokenObject = keyObject_.getToken().getBooleanValue().booleanValue();
                        if (tokenObject) {
                                session = tokenManager_.getSession(true);
                        } else {
                                session = tokenManager_.getSession(false);
                        }

                        boolean priv = keyObject_.getPrivate().getBooleanValue().booleanValue();
                        if (priv) {
                                tokenManager_.makeAuthorizedSession(session, null);
                        }

                        // destroy object.
                        session.destroyObject(keyObject_);
                        destroyed_ = true;
                        setSession(null);
                } catch (Exception ex) {
                        throw new IAIKPkcs11Exception(ex.toString());
                } finally {
                        // The session borrowed here goes back to the token manager whether the
                        // destroy succeeded or failed.
                        if (session != null) {
                                tokenManager_.disposeSession(session);
                        }
                }
        }

        /**
         * Getter.<br>
         *
         * @return true, if the key was already destroyed.
         */
        public boolean isDestroyed() {
                return destroyed_;
        }

        @Override
        public String getAlgorithm() {
                // The key type is narrowed to int here and widened back unsigned in
                // getAlgorithmName; e.g. 0x80000000L becomes -2147483648 and is found again as
                // 2147483648, giving VENDOR_DEFINED.
                return getAlgorithmName((int) keyObject_.getKeyType().getLongValue().longValue());
        }

        public String getAlias() {
                // The label is read once and cached; if the object has no label, the result stays
                // null and the label is read again on the next call.
                if (alias_ == null) {
                        char[] alias = keyObject_.getLabel().getCharArrayValue();
                        alias_ = (alias != null) ? new String(alias) : null;
                }
                return alias_;

        }

        public TokenManager getTokenManager() {
                return tokenManager_;
        }

        /**
         * Getter.<br>
         *
         * @return The key object.
         */
        public iaik.pkcs.pkcs11.objects.Key getKeyObject() {
                return keyObject_;
        }

        public byte[] getKeyID() {
                return keyObject_.getId().getByteArrayValue();
        }

        /**
         * The generic key has no encoding; the private and public subclasses override this with an
         * encoding built by a key factory.
         */
        public byte[] getEncoded() {
                return null;
        }

        /**
         * Null, matching getEncoded, which gives no encoding here.
         */
        @Override
        public String getFormat() {
                return null;
        }

        /**
         * Getter.<br>
         *
         * @return Returns the session.
         */
        public Session getSession() {
                return session_;
        }

        /**
         * Setter.<br>
         * Passing <code>null</code> releases the close lock of the current session.
         *
         * @param session
         *            The session to set.
         */
        public void setSession(Session session) {
                // A non-null session becomes the held one and gets a close lock from the token
                // manager. Null releases the lock on the held session, if there is one, and clears
                // it, so a second call with null does nothing.
                if (session != null) {
                        session_ = session;
                        tokenManager_.acquireSessionCloseLock(session);
                } else if (session_ != null) {
                        tokenManager_.releaseSessionCloseLock(session_);
                        session_ = null;
                }
        }

        public void setAutoDestroy(boolean autoDestroy) {
                autoDestroy_ = autoDestroy;
        }

        /**
         * Getter.<br>
         *
         * @return true, if the destroy method shall be called automatically, when this object is garbage collected.
         */
        public boolean isAutoDestroy() {
                return autoDestroy_;
        }

        @Override
        public String toString() {
                StringBuffer s = new StringBuffer();
                s.append("PKCS#11 key object: ");
                s.append(Constants.LINE_SEPARATOR);
                s.append(keyObject_.toString());
                s.append(Constants.LINE_SEPARATOR);
                s.append("on token: ");
                s.append(Constants.LINE_SEPARATOR);
                try {
                        // A TokenException while reading token info is written into the text
                        // instead of being thrown, so toString still returns.
                        s.append(tokenManager_.getToken().getTokenInfo().toString());
                } catch (TokenException ex) {
                        s.append("Error getting token info: " + ex.toString());
                }
                return s.toString();
        }

        @Override
        public void finalize() throws Throwable {
                // With autoDestroy_ set, the token object is destroyed, which also releases the
                // session lock on success, and any failure is ignored; otherwise only the
                // session's close lock is released.
                if (autoDestroy_) {
                        try {
                                destroy();
                        } catch (Exception ex) {
                                // ignore.
                        }
                } else {
                        setSession(null);
                }
                super.finalize();
        }

        /**
         * Turns the checked ClassNotFoundException into NoClassDefFoundError so that the lookup
         * can be used inside an expression in the static initializer.
         */
        private static Class classForName(String s) {
                try {
                        return Class.forName(s);
                } catch (ClassNotFoundException ex) {
                        throw new NoClassDefFoundError(ex.getMessage());
                }
        }

}
