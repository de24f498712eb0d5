/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 module, run through the JDK's binding. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.PKCS11;

import jdk.incubator.foreign.CLinker;
import jdk.incubator.foreign.FunctionDescriptor;
import jdk.incubator.foreign.MemoryAddress;
import jdk.incubator.foreign.MemorySegment;
import jdk.incubator.foreign.ResourceScope;
import jdk.incubator.foreign.SymbolLookup;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A native PKCS#11 module, loaded by the JDK's binding sun.security.pkcs11.wrapper.PKCS11 (one
 * binding object per path). Modules with the same path are equal.
 */
public class Module {

    // milliseconds between two looks at the slots while waiting for a slot event
    private static final long POLL_INTERVAL = 500;

    private final String path_;
    private final PKCS11 pkcs11_;
    // token presence per slot ID as last reported by waitForSlotEvent; null before its first call
    private Map<Long, Boolean> slotStates_;

    private Module(String path, PKCS11 pkcs11) {
        path_ = path;
        pkcs11_ = pkcs11;
    }

    /**
     * Loads the module (not yet initialized). The JDK's binding writes native debug output when
     * run with -Djava.security.debug=sunpkcs11, so the flag is not used here.
     */
    public static Module getInstance(String pkcs11ModulePath, boolean nativeDebug) throws IOException,
            TokenException {
        // The library prints the native wrapper's debug output when nativeDebug is true. Here the
        // flag has no effect, and the module loads the same either way.
        return load(pkcs11ModulePath);
    }

    /**
     * Loads the module (not yet initialized). The native part of the JDK's binding comes with the
     * JDK, so there is no wrapper library path to use.
     */
    public static Module getInstance(String pkcs11ModulePath, String wrapperPath) throws IOException,
            TokenException {
        // The library loads its native wrapper library from wrapperPath. Here the path is ignored,
        // and only the module path is used.
        return load(pkcs11ModulePath);
    }

    private static Module load(String path) throws IOException, TokenException {
        try {
            return new Module(path, PKCS11.getInstance(path, "C_GetFunctionList", null, true));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /**
     * C_Initialize, with the given arguments or none (null). An initialized module reports
     * CKR_CRYPTOKI_ALREADY_INITIALIZED. The JDK's binding keeps C_Initialize to itself: calling it
     * needs --add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED.
     */
    public void initialize(DefaultInitializeArgs initArgs) throws TokenException {
        Object args = (initArgs == null) ? null : initArgs.toCkInitializeArgs();
        try {
            Method initialize = PKCS11.class.getDeclaredMethod("C_Initialize", Object.class);
            initialize.setAccessible(true);
            initialize.invoke(pkcs11_, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof sun.security.pkcs11.wrapper.PKCS11Exception) {
                throw new PKCS11Exception(((sun.security.pkcs11.wrapper.PKCS11Exception) e.getCause()).getErrorCode());
            }
            throw new TokenException(e);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new TokenException("C_Initialize of the JDK's PKCS#11 binding is not accessible; run with "
                + "--add-opens jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED (" + e + ")");
        }
    }

    /** C_Finalize; the argument is reserved and must be null. */
    public void finalize(Object reserved) throws TokenException {
        try {
            pkcs11_.C_Finalize(reserved);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /**
     * C_SetPIN on the given session, which the JDK's binding lacks: called through the foreign
     * function API (run with --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED).
     * Returns the CKR_ code.
     */
    long setPIN(long sessionHandle, byte[] oldPin, byte[] newPin) throws TokenException {
        try (ResourceScope scope = ResourceScope.newConfinedScope()) {
            System.load(path_);
            MemoryAddress function = SymbolLookup.loaderLookup().lookup("C_SetPIN")
                .orElseThrow(() -> new TokenException("C_SetPIN not found in " + path_));
            MethodHandle setPIN = CLinker.getInstance().downcallHandle(function,
                MethodType.methodType(long.class, long.class, MemoryAddress.class, long.class,
                    MemoryAddress.class, long.class),
                FunctionDescriptor.of(CLinker.C_LONG, CLinker.C_LONG, CLinker.C_POINTER, CLinker.C_LONG,
                    CLinker.C_POINTER, CLinker.C_LONG));
            return (long) setPIN.invoke(sessionHandle, pin(oldPin, scope), pinLength(oldPin),
                pin(newPin, scope), pinLength(newPin));
        } catch (TokenException e) {
            throw e;
        } catch (Throwable e) {
            throw new TokenException("C_SetPIN could not be called; run with --add-modules "
                + "jdk.incubator.foreign --enable-native-access=ALL-UNNAMED (" + e + ")");
        }
    }

    private static MemoryAddress pin(byte[] pin, ResourceScope scope) {
        if (pin == null) {
            return MemoryAddress.NULL;
        }
        MemorySegment segment = MemorySegment.allocateNative(Math.max(pin.length, 1), scope);
        segment.copyFrom(MemorySegment.ofArray(pin));
        return segment.address();
    }

    private static long pinLength(byte[] pin) {
        return (pin == null) ? 0 : pin.length;
    }

    /** C_GetInfo. */
    public Info getInfo() throws TokenException {
        try {
            return new Info(Slot.text(pkcs11_.C_GetInfo().libraryDescription, false));
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /** C_GetSlotList: all slots, or those with a token present. */
    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids = slotIDs(tokenPresent);
        Slot[] slots = new Slot[ids.length];
        for (int i = 0; i < ids.length; i++) {
            slots[i] = new Slot(this, ids[i]);
        }
        return slots;
    }

    private long[] slotIDs(boolean tokenPresent) throws TokenException {
        try {
            return pkcs11_.C_GetSlotList(tokenPresent);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /**
     * The slot of the next slot event. The JDK's binding has no C_WaitForSlotEvent, so an event
     * here is a change in a slot's token presence (or a new slot) since the previous call, found
     * by looking at the slot lists; the first call takes the current states as the base. Without
     * an event, dontBlock gives CKR_NO_EVENT, else the slots are looked at again until one comes.
     */
    public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
        while (true) {
            Map<Long, Boolean> states = new HashMap<>();
            for (long id : slotIDs(false)) {
                states.put(id, Boolean.FALSE);
            }
            for (long id : slotIDs(true)) {
                states.put(id, Boolean.TRUE);
            }
            synchronized (this) {
                if (slotStates_ == null) {
                    slotStates_ = states;
                }
                for (Map.Entry<Long, Boolean> state : states.entrySet()) {
                    if (!state.getValue().equals(slotStates_.get(state.getKey()))) {
                        slotStates_.put(state.getKey(), state.getValue());
                        return new Slot(this, state.getKey());
                    }
                }
            }
            if (dontBlock) {
                throw new PKCS11Exception(PKCS11Constants.CKR_NO_EVENT);
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new TokenException(e);
            }
        }
    }

    PKCS11 getPKCS11() {
        return pkcs11_;
    }

    public boolean equals(Object other) {
        return (other instanceof Module) && ((Module) other).path_.equals(path_);
    }

    public int hashCode() {
        return path_.hashCode();
    }

    public String toString() {
        return "PKCS#11 module " + path_;
    }
}
