/* Stand-in for the PKCS#11 wrapper library (not available): the PKCS#11 constants the code uses. */
package iaik.pkcs.pkcs11.wrapper;

/**
 * Standard PKCS#11 values of the CKM_, CKR_, CKG_ and CKZ_ constants the provider names, and the
 * CKF_, CKU_ and CKS_ ones the stand-in itself needs.
 */
public interface PKCS11Constants {

    /**
     * These are the standard PKCS#11 values, as in the library's interface, but this stub declares
     * only the constants listed here, while the library's interface has the full PKCS#11 set.
     */
    long CKG_MGF1_SHA1 = 0x1L;
    long CKG_MGF1_SHA256 = 0x2L;
    long CKG_MGF1_SHA384 = 0x3L;
    long CKG_MGF1_SHA512 = 0x4L;

    long CKM_RSA_PKCS = 0x1L;
    long CKM_RSA_9796 = 0x2L;
    long CKM_RSA_X_509 = 0x3L;
    long CKM_RSA_PKCS_OAEP = 0x9L;
    long CKM_DSA_KEY_PAIR_GEN = 0x10L;
    long CKM_DH_PKCS_KEY_PAIR_GEN = 0x20L;
    long CKM_DH_PKCS_DERIVE = 0x21L;
    long CKM_RC2_ECB = 0x101L;
    long CKM_RC2_CBC = 0x102L;
    long CKM_RC2_CBC_PAD = 0x105L;
    long CKM_RC4 = 0x111L;
    long CKM_MD2 = 0x200L;
    long CKM_MD5 = 0x210L;
    long CKM_SHA_1 = 0x220L;
    long CKM_RIPEMD128 = 0x230L;
    long CKM_RIPEMD160 = 0x240L;
    long CKM_SHA256 = 0x250L;
    long CKM_SHA384 = 0x260L;
    long CKM_SHA512 = 0x270L;
    long CKM_IDEA_ECB = 0x341L;
    long CKM_IDEA_CBC = 0x342L;
    long CKM_IDEA_CBC_PAD = 0x345L;
    long CKM_SSL3_PRE_MASTER_KEY_GEN = 0x370L;
    long CKM_SHA1_KEY_DERIVATION = 0x392L;
    long CKM_SHA256_KEY_DERIVATION = 0x393L;
    long CKM_SHA384_KEY_DERIVATION = 0x394L;
    long CKM_SHA512_KEY_DERIVATION = 0x395L;
    long CKM_KEA_KEY_PAIR_GEN = 0x1010L;
    long CKM_EC_KEY_PAIR_GEN = 0x1040L;
    long CKM_ECDH1_DERIVE = 0x1050L;
    long CKM_ECDH1_COFACTOR_DERIVE = 0x1051L;
    long CKM_FASTHASH = 0x1070L;
    long CKM_AES_ECB = 0x1081L;
    long CKM_AES_CBC = 0x1082L;
    long CKM_AES_CBC_PAD = 0x1085L;
    long CKM_AES_GCM = 0x1087L;
    long CKM_AES_CCM = 0x1088L;

    long CKR_NO_EVENT = 0x8L;
    long CKR_OK = 0x00000000L;
    long CKR_FUNCTION_NOT_SUPPORTED = 0x54L;
    long CKR_MECHANISM_PARAM_INVALID = 0x71L;
    long CKR_PIN_INCORRECT = 0xA0L;
    long CKR_PIN_INVALID = 0xA1L;
    long CKR_PIN_LEN_RANGE = 0xA2L;
    long CKR_SIGNATURE_INVALID = 0xC0L;
    long CKR_USER_NOT_LOGGED_IN = 0x101L;
    long CKR_BUFFER_TOO_SMALL = 0x150L;
    long CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191L;

    long CKZ_DATA_SPECIFIED = 0x1L;

    // CK_C_INITIALIZE_ARGS flags
    long CKF_LIBRARY_CANT_CREATE_OS_THREADS = 0x1L;
    long CKF_OS_LOCKING_OK = 0x2L;
    // CK_SLOT_INFO flags
    long CKF_TOKEN_PRESENT = 0x1L;
    long CKF_REMOVABLE_DEVICE = 0x2L;
    // CK_TOKEN_INFO flags
    long CKF_RNG = 0x1L;
    long CKF_LOGIN_REQUIRED = 0x4L;
    long CKF_PROTECTED_AUTHENTICATION_PATH = 0x100L;
    long CKF_USER_PIN_FINAL_TRY = 0x20000L;
    long CKF_USER_PIN_LOCKED = 0x40000L;
    long CKF_SO_PIN_FINAL_TRY = 0x200000L;
    long CKF_SO_PIN_LOCKED = 0x400000L;
    // CK_SESSION_INFO and C_OpenSession flags
    long CKF_RW_SESSION = 0x2L;
    long CKF_SERIAL_SESSION = 0x4L;
    // CK_MECHANISM_INFO flags
    long CKF_ENCRYPT = 0x100L;
    long CKF_DECRYPT = 0x200L;
    long CKF_DIGEST = 0x400L;
    long CKF_SIGN = 0x800L;
    long CKF_SIGN_RECOVER = 0x1000L;
    long CKF_VERIFY = 0x2000L;
    long CKF_VERIFY_RECOVER = 0x4000L;
    long CKF_GENERATE = 0x8000L;
    long CKF_GENERATE_KEY_PAIR = 0x10000L;
    long CKF_WRAP = 0x20000L;
    long CKF_UNWRAP = 0x40000L;
    long CKF_DERIVE = 0x80000L;

    // user types of C_Login
    long CKU_SO = 0x0L;
    long CKU_USER = 0x1L;

    // session states
    long CKS_RO_PUBLIC_SESSION = 0x0L;
    long CKS_RO_USER_FUNCTIONS = 0x1L;
    long CKS_RW_PUBLIC_SESSION = 0x2L;
    long CKS_RW_USER_FUNCTIONS = 0x3L;
    long CKS_RW_SO_FUNCTIONS = 0x4L;
}
