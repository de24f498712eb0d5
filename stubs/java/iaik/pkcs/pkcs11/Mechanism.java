/* Stand-in for the PKCS#11 wrapper library (not available): a mechanism with its parameters. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.Functions;

/** A CKM_ mechanism code and optional parameters. Equal mechanisms have the same code. */
public class Mechanism implements Cloneable {

    // CKM_MD2, MD5, SHA_1, RIPEMD128, RIPEMD160, SHA256, SHA224, SHA384, SHA512, SHA512_224,
    // SHA512_256, SHA512_T, SHA3_256, SHA3_224, SHA3_384, SHA3_512, FASTHASH
    private static final long[] DIGESTS = {0x200L, 0x210L, 0x220L, 0x230L, 0x240L, 0x250L, 0x255L, 0x260L,
        0x270L, 0x48L, 0x4CL, 0x50L, 0x2B0L, 0x2B5L, 0x2C0L, 0x2D0L, 0x1070L};

    private final long code_;
    private Parameters parameters_;

    private Mechanism(long code) {
        code_ = code;
    }

    /** A new mechanism object for the code (callers set parameters on it). */
    public static Mechanism get(long mechanismCode) {
        return new Mechanism(mechanismCode);
    }

    public long getMechanismCode() {
        return code_;
    }

    /** The CKM_ name for known codes, else the code in hex. */
    public String getName() {
        String name = Functions.getMechanismName(code_);
        return name.startsWith("CKM_") ? name : "0x" + Functions.toFullHexString(code_);
    }

    public Parameters getParameters() {
        return parameters_;
    }

    public void setParameters(Parameters parameters) {
        parameters_ = parameters;
    }

    /** True for the message digest mechanisms. */
    public boolean isDigestMechanism() {
        for (long digest : DIGESTS) {
            if (digest == code_) {
                return true;
            }
        }
        return false;
    }

    /** The JDK's form of this mechanism and its parameters. */
    CK_MECHANISM toCkMechanism() throws TokenException {
        CK_MECHANISM mechanism = new CK_MECHANISM(code_);
        mechanism.pParameter = (parameters_ == null) ? null : parameters_.toCkParameter();
        return mechanism;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public boolean equals(Object other) {
        return (other instanceof Mechanism) && ((Mechanism) other).code_ == code_;
    }

    public int hashCode() {
        return Long.hashCode(code_);
    }

    public String toString() {
        return getName();
    }
}
