/* Stand-in for the PKCS#11 wrapper library (not available): the base of all PKCS#11 objects. */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

/**
 * A PKCS#11 object: its typed attributes by CKA_ type, and the handle of the token object it was
 * read from (-1 for a template). It turns into a CK_ATTRIBUTE[] template and is read back from the
 * token with getInstance.
 */
public class Object implements Cloneable {

    /** CKO_ object classes (standard PKCS#11 values). */
    public interface ObjectClass {
        Long DATA = 0x0L;
        Long CERTIFICATE = 0x1L;
        Long PUBLIC_KEY = 0x2L;
        Long PRIVATE_KEY = 0x3L;
        Long SECRET_KEY = 0x4L;
        Long HW_FEATURE = 0x5L;
        Long DOMAIN_PARAMETERS = 0x6L;
        Long MECHANISM = 0x7L;
    }

    private static final long CKR_ATTRIBUTE_SENSITIVE = 0x11L;
    private static final long CKR_ATTRIBUTE_TYPE_INVALID = 0x12L;

    /** The class to build for each CKO_ class and key or certificate type read from the token. */
    private static final Map<Long, Map<Long, Supplier<Object>>> CLASSES = Map.of(
            ObjectClass.PRIVATE_KEY, Map.of(
                    Key.KeyType.RSA, RSAPrivateKey::new,
                    Key.KeyType.DSA, DSAPrivateKey::new,
                    Key.KeyType.DH, DHPrivateKey::new,
                    Key.KeyType.EC, ECDSAPrivateKey::new,
                    Key.KeyType.X9_42_DH, X942DHPrivateKey::new,
                    Key.KeyType.KEA, KEAPrivateKey::new),
            ObjectClass.PUBLIC_KEY, Map.of(
                    Key.KeyType.RSA, RSAPublicKey::new,
                    Key.KeyType.DSA, DSAPublicKey::new,
                    Key.KeyType.DH, DHPublicKey::new,
                    Key.KeyType.EC, ECDSAPublicKey::new,
                    Key.KeyType.X9_42_DH, X942DHPublicKey::new,
                    Key.KeyType.KEA, KEAPublicKey::new),
            ObjectClass.SECRET_KEY, Map.ofEntries(
                    Map.entry(Key.KeyType.GENERIC_SECRET, GenericSecretKey::new),
                    Map.entry(Key.KeyType.RC2, RC2SecretKey::new),
                    Map.entry(Key.KeyType.RC4, RC4SecretKey::new),
                    Map.entry(Key.KeyType.DES, DESSecretKey::new),
                    Map.entry(Key.KeyType.DES2, DES2SecretKey::new),
                    Map.entry(Key.KeyType.DES3, DES3SecretKey::new),
                    Map.entry(Key.KeyType.CAST, CASTSecretKey::new),
                    Map.entry(Key.KeyType.CAST3, CAST3SecretKey::new),
                    Map.entry(Key.KeyType.CAST128, CAST128SecretKey::new),
                    Map.entry(Key.KeyType.RC5, RC5SecretKey::new),
                    Map.entry(Key.KeyType.IDEA, IDEASecretKey::new),
                    Map.entry(Key.KeyType.AES, AESSecretKey::new),
                    Map.entry(Key.KeyType.BLOWFISH, BlowfishSecretKey::new),
                    Map.entry(Key.KeyType.TWOFISH, TwofishSecretKey::new)),
            ObjectClass.CERTIFICATE, Map.of(
                    Certificate.X_509, X509PublicKeyCertificate::new,
                    Certificate.X_509_ATTR_CERT, X509AttributeCertificate::new));

    private static final Map<Long, String> CLASS_NAMES = Map.of(
            ObjectClass.DATA, "Data",
            ObjectClass.CERTIFICATE, "Certificate",
            ObjectClass.PUBLIC_KEY, "Public Key",
            ObjectClass.PRIVATE_KEY, "Private Key",
            ObjectClass.SECRET_KEY, "Secret Key",
            ObjectClass.HW_FEATURE, "Hardware Feature",
            ObjectClass.DOMAIN_PARAMETERS, "Domain Parameters",
            ObjectClass.MECHANISM, "Mechanism");

    private Map<Long, Attribute> attributes_ = new LinkedHashMap<>();
    private long objectHandle_ = -1;

    /** An object without attributes (a generic template). */
    protected Object() {
    }

    /** An object of the given CKO_ class (null: class not set yet). */
    protected Object(Long objectClass) {
        LongAttribute classAttribute = new LongAttribute(Attribute.CLASS);
        if (objectClass != null) {
            classAttribute.setLongValue(objectClass);
        }
        putAttribute(classAttribute);
    }

    /** Adds or replaces the attribute of its type. */
    void putAttribute(Attribute attribute) {
        attributes_.put(attribute.getType(), attribute);
    }

    /** Adds a not yet present attribute of the given kind for each type. */
    void addBooleans(Long... types) {
        for (Long type : types) {
            putAttribute(new BooleanAttribute(type));
        }
    }

    void addLongs(Long... types) {
        for (Long type : types) {
            putAttribute(new LongAttribute(type));
        }
    }

    void addByteArrays(Long... types) {
        for (Long type : types) {
            putAttribute(new ByteArrayAttribute(type));
        }
    }

    /** This object's attributes, in the order they were added. */
    Collection<Attribute> attributes() {
        return attributes_.values();
    }

    /** The attribute of the given type, or null. */
    Attribute getAttribute(Long type) {
        return attributes_.get(type);
    }

    public LongAttribute getObjectClass() {
        return (LongAttribute) attributes_.get(Attribute.CLASS);
    }

    public long getObjectHandle() {
        return objectHandle_;
    }

    /** A table from the CKA_ type (Long) to this object's Attribute (the same instances). */
    public Hashtable<Long, Attribute> getAttributeTable() {
        return new Hashtable<>(attributes_);
    }

    /** A readable name for a CKO_ class, e.g. "Private Key". */
    public static String getObjectClassName(long objectClass) {
        String name = CLASS_NAMES.get(objectClass);
        if (name != null) {
            return name;
        }
        return ((objectClass & 0x80000000L) != 0) ? "Vendor Defined" : "Unknown Object Class";
    }

    /** The present attributes whose value is known, as a template for the JDK's binding. */
    public CK_ATTRIBUTE[] toCkAttributes() {
        List<CK_ATTRIBUTE> template = new ArrayList<>();
        for (Attribute attribute : attributes_.values()) {
            if (attribute.isPresent() && !attribute.isSensitive() && attribute.isStateKnown()) {
                template.add(attribute.toCkAttribute());
            }
        }
        return template.toArray(new CK_ATTRIBUTE[0]);
    }

    /**
     * Reads the token object with the given handle: its class and key or certificate type decide
     * the class built, then each of that class's attributes is read on its own, so that a
     * sensitive or unknown attribute is marked as such without spoiling the others.
     */
    public static Object getInstance(Session session, long objectHandle) throws TokenException {
        PKCS11 pkcs11 = session.getPKCS11();
        long sessionHandle = session.getSessionHandle();
        Long objectClass = readLong(pkcs11, sessionHandle, objectHandle, Attribute.CLASS);
        Map<Long, Supplier<Object>> subtypes = CLASSES.get(objectClass);
        Supplier<Object> supplier = null;
        if (subtypes != null) {
            Long subtypeAttribute = ObjectClass.CERTIFICATE.equals(objectClass)
                    ? Attribute.CERTIFICATE_TYPE : Attribute.KEY_TYPE;
            supplier = subtypes.get(readLong(pkcs11, sessionHandle, objectHandle, subtypeAttribute));
        }
        Object object;
        if (supplier != null) {
            object = supplier.get();
        } else if (ObjectClass.PRIVATE_KEY.equals(objectClass)) {
            object = new PrivateKey();
        } else if (ObjectClass.PUBLIC_KEY.equals(objectClass)) {
            object = new PublicKey();
        } else if (ObjectClass.SECRET_KEY.equals(objectClass)) {
            object = new SecretKey();
        } else if (ObjectClass.CERTIFICATE.equals(objectClass)) {
            object = new Certificate();
        } else {
            object = new Object(objectClass);
        }
        boolean utf8 = session.getToken().getSlot().isSetUtf8Encoding();
        for (Attribute attribute : object.attributes_.values()) {
            CK_ATTRIBUTE[] template = { new CK_ATTRIBUTE(attribute.getType().longValue()) };
            try {
                pkcs11.C_GetAttributeValue(sessionHandle, objectHandle, template);
                attribute.setCkValue(template[0].pValue, utf8);
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                if (e.getErrorCode() == CKR_ATTRIBUTE_SENSITIVE) {
                    attribute.setUnreadable(true);
                } else if (e.getErrorCode() == CKR_ATTRIBUTE_TYPE_INVALID) {
                    attribute.setUnreadable(false);
                } else {
                    throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(e.getErrorCode());
                }
            }
        }
        object.objectHandle_ = objectHandle;
        return object;
    }

    /** Reads one CK_ULONG attribute of a token object. */
    private static Long readLong(PKCS11 pkcs11, long sessionHandle, long objectHandle, Long type)
            throws TokenException {
        CK_ATTRIBUTE[] template = { new CK_ATTRIBUTE(type.longValue()) };
        try {
            pkcs11.C_GetAttributeValue(sessionHandle, objectHandle, template);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(e.getErrorCode());
        }
        LongAttribute attribute = new LongAttribute(type);
        attribute.setCkValue(template[0].pValue, false);
        return attribute.getLongValue();
    }

    /** Deep copy: every attribute is copied; the handle is kept. */
    public java.lang.Object clone() {
        try {
            Object copy = (Object) super.clone();
            copy.attributes_ = new LinkedHashMap<>();
            for (Attribute attribute : attributes_.values()) {
                copy.putAttribute((Attribute) attribute.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** Objects read from the token are equal when they are of one class and have the same handle. */
    public boolean equals(java.lang.Object other) {
        // Unlike the library, whose equals compares the object class and, in subclasses, the
        // attribute values, this stub compares only the runtime class and the token handle, so two
        // templates with equal attributes are never equal.
        if (this == other) {
            return true;
        }
        if ((objectHandle_ == -1) || (other == null) || (other.getClass() != getClass())) {
            return false;
        }
        return ((Object) other).objectHandle_ == objectHandle_;
    }

    public int hashCode() {
        // Unlike the library, which hashes attribute values, this stub hashes the handle, or a
        // template's identity, to match its equals.
        return (objectHandle_ == -1) ? System.identityHashCode(this) : Long.hashCode(objectHandle_);
    }
}
