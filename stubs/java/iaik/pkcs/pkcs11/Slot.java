/* Stand-in for the PKCS#11 wrapper library (not available): a slot of a module. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A slot of a module; equal slots have the same module and slot ID. With UTF-8 encoding set,
 * the token's strings and the PINs are taken as UTF-8, else as one byte per character.
 */
public class Slot {

    private final Module module_;
    private final long slotID_;
    private boolean utf8Encoding_;

    Slot(Module module, long slotID) {
        module_ = module;
        slotID_ = slotID;
    }

    Module getModule() {
        return module_;
    }

    public long getSlotID() {
        return slotID_;
    }

    public void setUtf8Encoding(boolean utf8Encoding) {
        utf8Encoding_ = utf8Encoding;
    }

    public boolean isSetUtf8Encoding() {
        return utf8Encoding_;
    }

    /** C_GetSlotInfo. */
    public SlotInfo getSlotInfo() throws TokenException {
        CK_SLOT_INFO info;
        try {
            info = module_.getPKCS11().C_GetSlotInfo(slotID_);
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
        return new SlotInfo(text(info.slotDescription), info.flags);
    }

    /** The token in this slot, or null if none is present. */
    public Token getToken() throws TokenException {
        return getSlotInfo().isTokenPresent() ? new Token(this) : null;
    }

    /** A blank-padded string of the token, trimmed. */
    String text(char[] chars) {
        return text(chars, utf8Encoding_);
    }

    /** The JDK's binding gives each byte of a string as one char. */
    static String text(char[] chars, boolean utf8) {
        if (!utf8) {
            return new String(chars).trim();
        }
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    /** A PIN as the JDK's binding takes it: one char per byte it passes on (null stays null). */
    char[] pin(char[] pin) {
        if (pin == null || !utf8Encoding_) {
            return pin;
        }
        ByteBuffer bytes = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pin));
        char[] chars = new char[bytes.remaining()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (bytes.get() & 0xFF);
        }
        return chars;
    }

    public boolean equals(Object other) {
        return (other instanceof Slot) && ((Slot) other).slotID_ == slotID_ && ((Slot) other).module_.equals(module_);
    }

    public int hashCode() {
        return module_.hashCode() * 31 + Long.hashCode(slotID_);
    }

    public String toString() {
        return "Slot ID " + slotID_ + " of " + module_;
    }
}
