/* Stand-in for the PKCS#11 wrapper library (not available): the slot information. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/** What C_GetSlotInfo tells about a slot. */
public class SlotInfo {

    private final String slotDescription_;
    private final long flags_;

    SlotInfo(String slotDescription, long flags) {
        slotDescription_ = slotDescription;
        flags_ = flags;
    }

    public String getSlotDescription() {
        return slotDescription_;
    }

    public boolean isTokenPresent() {
        return (flags_ & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
    }

    public boolean isRemovableDevice() {
        return (flags_ & PKCS11Constants.CKF_REMOVABLE_DEVICE) != 0;
    }
}
