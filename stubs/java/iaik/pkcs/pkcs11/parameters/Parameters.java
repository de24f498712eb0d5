/* Stand-in for the PKCS#11 wrapper library (not available): mechanism parameters. */
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/** Parameters of a mechanism. */
public interface Parameters {

    /**
     * The parameter as the JDK's PKCS#11 binding takes it in CK_MECHANISM.pParameter: one of its
     * CK_*_PARAMS objects, a byte[] or a Long.
     */
    Object toCkParameter() throws TokenException;
}
