/* Stand-in for the PKCS#11 wrapper library (not available): the arguments of C_Initialize. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;

/** CK_C_INITIALIZE_ARGS: the threading flags and the reserved (library specific) bytes. */
public class DefaultInitializeArgs {

    private final boolean libraryCantCreateOsThreads_;
    private final boolean osLockingOk_;
    private byte[] reserved_;

    /** No flags: the application does not call the module from several threads at once. */
    public DefaultInitializeArgs() {
        this(null, false, false);
    }

    /**
     * The mutex handler must be null: the JDK's binding passes no mutex callbacks, so with
     * several threads the module has to use the operating system's locking (osLockingOk).
     */
    public DefaultInitializeArgs(Object mutexHandler, boolean libraryCantCreateOsThreads, boolean osLockingOk) {
        // The library accepts a mutex handler and passes its callbacks on to C_Initialize. Here
        // any non-null handler is rejected.
        if (mutexHandler != null) {
            throw new IllegalArgumentException("Mutex callbacks are not supported; use OS locking.");
        }
        libraryCantCreateOsThreads_ = libraryCantCreateOsThreads;
        osLockingOk_ = osLockingOk;
    }

    /** Bytes for pReserved, passed on to the module. */
    public void setReserved(byte[] reserved) {
        reserved_ = reserved;
    }

    CK_C_INITIALIZE_ARGS toCkInitializeArgs() {
        CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
        if (libraryCantCreateOsThreads_) {
            args.flags |= PKCS11Constants.CKF_LIBRARY_CANT_CREATE_OS_THREADS;
        }
        if (osLockingOk_) {
            args.flags |= PKCS11Constants.CKF_OS_LOCKING_OK;
        }
        args.pReserved = reserved_;
        return args;
    }
}
