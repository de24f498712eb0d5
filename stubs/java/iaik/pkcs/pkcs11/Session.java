/* Stand-in for the PKCS#11 wrapper library (not available): a session with a token. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;

import java.util.Arrays;

/**
 * A session with a token. Each method is the C_ function of the same name on this session, run
 * through the JDK's binding; its errors come as PKCS11Exception with the CKR_ code.
 */
public class Session {

    /** A call of the JDK's binding. */
    private interface Call<T> {
        T run() throws sun.security.pkcs11.wrapper.PKCS11Exception;
    }

    /** A call of the JDK's binding that writes into the given buffer and returns the length. */
    private interface OutputCall {
        int run(byte[] out) throws sun.security.pkcs11.wrapper.PKCS11Exception;
    }

    private final Token token_;
    private final long handle_;

    Session(Token token, long handle) {
        token_ = token;
        handle_ = handle;
    }

    public Token getToken() {
        return token_;
    }

    public Module getModule() {
        return token_.getSlot().getModule();
    }

    public PKCS11 getPKCS11() {
        return getModule().getPKCS11();
    }

    public long getSessionHandle() {
        return handle_;
    }

    private static <T> T call(Call<T> call) throws PKCS11Exception {
        try {
            return call.run();
        } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
            throw new PKCS11Exception(e.getErrorCode());
        }
    }

    /**
     * Runs a call that fills an output buffer, starting with the given size and doubling it while
     * the module answers CKR_BUFFER_TOO_SMALL (which leaves the operation active).
     */
    private static byte[] output(int size, OutputCall call) throws PKCS11Exception {
        while (true) {
            byte[] out = new byte[size];
            try {
                return Arrays.copyOf(out, call.run(out));
            } catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
                if (e.getErrorCode() != PKCS11Constants.CKR_BUFFER_TOO_SMALL || size > (1 << 29)) {
                    throw new PKCS11Exception(e.getErrorCode());
                }
                size *= 2;
            }
        }
    }

    /** The template's attributes; none for null. */
    private static CK_ATTRIBUTE[] attributes(iaik.pkcs.pkcs11.objects.Object template) {
        return (template == null) ? new CK_ATTRIBUTE[0] : template.toCkAttributes();
    }

    private iaik.pkcs.pkcs11.objects.Object object(long objectHandle) throws TokenException {
        return iaik.pkcs.pkcs11.objects.Object.getInstance(this, objectHandle);
    }

    // session management

    public void closeSession() throws TokenException {
        call(() -> { getPKCS11().C_CloseSession(handle_); return null; });
    }

    public SessionInfo getSessionInfo() throws TokenException {
        return new SessionInfo(call(() -> getPKCS11().C_GetSessionInfo(handle_)));
    }

    public boolean isRwSession() throws TokenException {
        return getSessionInfo().isRwSession();
    }

    /** C_Login as normal user (userType true) or security officer; a null PIN for a protected path. */
    public void login(boolean userType, char[] pin) throws PKCS11Exception {
        long user = userType ? PKCS11Constants.CKU_USER : PKCS11Constants.CKU_SO;
        char[] encodedPin = token_.getSlot().pin(pin);
        call(() -> { getPKCS11().C_Login(handle_, user, encodedPin); return null; });
    }

    public void logout() throws PKCS11Exception {
        call(() -> { getPKCS11().C_Logout(handle_); return null; });
    }

    /**
     * C_SetPIN. The JDK's binding does not offer C_SetPIN, so Module calls it through the foreign
     * function API.
     */
    public void setPIN(char[] oldPin, char[] newPin) throws TokenException {
        long rv = getModule().setPIN(handle_, pinBytes(oldPin), pinBytes(newPin));
        if (rv != PKCS11Constants.CKR_OK) {
            throw new PKCS11Exception(rv);
        }
    }

    /** The PIN as the token gets it (one byte a char, UTF-8 encoded when the slot says so). */
    private byte[] pinBytes(char[] pin) {
        if (pin == null) {
            return null;
        }
        char[] chars = token_.getSlot().pin(pin);
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    // objects

    public void findObjectsInit(iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        CK_ATTRIBUTE[] attributes = attributes(template);
        call(() -> { getPKCS11().C_FindObjectsInit(handle_, attributes); return null; });
    }

    /**
     * Up to maxObjectCount further objects found. An object that cannot be read ends the call with
     * a TokenException encapsulating the cause; the search can go on with the next call.
     */
    public iaik.pkcs.pkcs11.objects.Object[] findObjects(int maxObjectCount) throws TokenException {
        long[] handles = call(() -> getPKCS11().C_FindObjects(handle_, maxObjectCount));
        iaik.pkcs.pkcs11.objects.Object[] objects = new iaik.pkcs.pkcs11.objects.Object[handles.length];
        for (int i = 0; i < handles.length; i++) {
            try {
                objects[i] = object(handles[i]);
            } catch (TokenException | RuntimeException e) {
                throw new TokenException(e);
            }
        }
        return objects;
    }

    public void findObjectsFinal() throws TokenException {
        call(() -> { getPKCS11().C_FindObjectsFinal(handle_); return null; });
    }

    public iaik.pkcs.pkcs11.objects.Object createObject(iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        CK_ATTRIBUTE[] attributes = attributes(template);
        return object(call(() -> getPKCS11().C_CreateObject(handle_, attributes)));
    }

    public iaik.pkcs.pkcs11.objects.Object copyObject(iaik.pkcs.pkcs11.objects.Object source,
            iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        CK_ATTRIBUTE[] attributes = attributes(template);
        return object(call(() -> getPKCS11().C_CopyObject(handle_, source.getObjectHandle(), attributes)));
    }

    public void setAttributeValues(iaik.pkcs.pkcs11.objects.Object object, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        CK_ATTRIBUTE[] attributes = attributes(template);
        call(() -> { getPKCS11().C_SetAttributeValue(handle_, object.getObjectHandle(), attributes); return null; });
    }

    public void destroyObject(iaik.pkcs.pkcs11.objects.Object object) throws TokenException {
        call(() -> { getPKCS11().C_DestroyObject(handle_, object.getObjectHandle()); return null; });
    }

    // keys

    public iaik.pkcs.pkcs11.objects.Object generateKey(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        CK_ATTRIBUTE[] attributes = attributes(template);
        return object(call(() -> getPKCS11().C_GenerateKey(handle_, ckMechanism, attributes)));
    }

    public KeyPair generateKeyPair(Mechanism mechanism, iaik.pkcs.pkcs11.objects.Object publicKeyTemplate,
            iaik.pkcs.pkcs11.objects.Object privateKeyTemplate) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        CK_ATTRIBUTE[] publicAttributes = attributes(publicKeyTemplate);
        CK_ATTRIBUTE[] privateAttributes = attributes(privateKeyTemplate);
        long[] handles = call(() -> getPKCS11().C_GenerateKeyPair(handle_, ckMechanism, publicAttributes,
            privateAttributes));
        return new KeyPair((PublicKey) object(handles[0]), (PrivateKey) object(handles[1]));
    }

    public Key deriveKey(Mechanism mechanism, Key baseKey, iaik.pkcs.pkcs11.objects.Object template)
            throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        CK_ATTRIBUTE[] attributes = attributes(template);
        return (Key) object(call(() -> getPKCS11().C_DeriveKey(handle_, ckMechanism, baseKey.getObjectHandle(),
            attributes)));
    }

    public byte[] wrapKey(Mechanism mechanism, Key wrappingKey, Key key) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        return call(() -> getPKCS11().C_WrapKey(handle_, ckMechanism, wrappingKey.getObjectHandle(),
            key.getObjectHandle()));
    }

    public Key unwrapKey(Mechanism mechanism, Key unwrappingKey, byte[] wrappedKey,
            iaik.pkcs.pkcs11.objects.Object template) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        CK_ATTRIBUTE[] attributes = attributes(template);
        return (Key) object(call(() -> getPKCS11().C_UnwrapKey(handle_, ckMechanism, unwrappingKey.getObjectHandle(),
            wrappedKey, attributes)));
    }

    // encryption and decryption

    public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        call(() -> { getPKCS11().C_EncryptInit(handle_, ckMechanism, key.getObjectHandle()); return null; });
    }

    public byte[] encrypt(byte[] data) throws TokenException {
        return output(data.length + 64, out -> getPKCS11().C_Encrypt(handle_, 0, data, 0, data.length, 0, out, 0,
            out.length));
    }

    public byte[] encryptUpdate(byte[] part) throws TokenException {
        return output(part.length + 64, out -> getPKCS11().C_EncryptUpdate(handle_, 0, part, 0, part.length, 0, out,
            0, out.length));
    }

    public byte[] encryptFinal() throws TokenException {
        return output(64, out -> getPKCS11().C_EncryptFinal(handle_, 0, out, 0, out.length));
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        call(() -> { getPKCS11().C_DecryptInit(handle_, ckMechanism, key.getObjectHandle()); return null; });
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        return output(data.length + 64, out -> getPKCS11().C_Decrypt(handle_, 0, data, 0, data.length, 0, out, 0,
            out.length));
    }

    public byte[] decryptUpdate(byte[] part) throws TokenException {
        return output(part.length + 64, out -> getPKCS11().C_DecryptUpdate(handle_, 0, part, 0, part.length, 0, out,
            0, out.length));
    }

    public byte[] decryptFinal() throws TokenException {
        return output(64, out -> getPKCS11().C_DecryptFinal(handle_, 0, out, 0, out.length));
    }

    // digests

    public void digestInit(Mechanism mechanism) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        call(() -> { getPKCS11().C_DigestInit(handle_, ckMechanism); return null; });
    }

    public void digestUpdate(byte[] part) throws TokenException {
        call(() -> { getPKCS11().C_DigestUpdate(handle_, 0, part, 0, part.length); return null; });
    }

    public byte[] digestFinal() throws TokenException {
        return output(64, out -> getPKCS11().C_DigestFinal(handle_, out, 0, out.length));
    }

    // signatures and MACs

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        call(() -> { getPKCS11().C_SignInit(handle_, ckMechanism, key.getObjectHandle()); return null; });
    }

    public byte[] sign(byte[] data) throws TokenException {
        return call(() -> getPKCS11().C_Sign(handle_, data));
    }

    public void signUpdate(byte[] part) throws TokenException {
        call(() -> { getPKCS11().C_SignUpdate(handle_, 0, part, 0, part.length); return null; });
    }

    public byte[] signFinal() throws TokenException {
        // 0: no expected length, the binding asks the module for the size
        return call(() -> getPKCS11().C_SignFinal(handle_, 0));
    }

    public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        call(() -> { getPKCS11().C_VerifyInit(handle_, ckMechanism, key.getObjectHandle()); return null; });
    }

    /** C_Verify; a wrong signature gives CKR_SIGNATURE_INVALID. */
    public void verify(byte[] data, byte[] signature) throws TokenException {
        call(() -> { getPKCS11().C_Verify(handle_, data, signature); return null; });
    }

    public void verifyUpdate(byte[] part) throws TokenException {
        call(() -> { getPKCS11().C_VerifyUpdate(handle_, 0, part, 0, part.length); return null; });
    }

    public void verifyFinal(byte[] signature) throws TokenException {
        call(() -> { getPKCS11().C_VerifyFinal(handle_, signature); return null; });
    }

    public void verifyRecoverInit(Mechanism mechanism, Key key) throws TokenException {
        sun.security.pkcs11.wrapper.CK_MECHANISM ckMechanism = mechanism.toCkMechanism();
        call(() -> { getPKCS11().C_VerifyRecoverInit(handle_, ckMechanism, key.getObjectHandle()); return null; });
    }

    public byte[] verifyRecover(byte[] signature) throws TokenException {
        return output(signature.length + 64, out -> getPKCS11().C_VerifyRecover(handle_, signature, 0,
            signature.length, out, 0, out.length));
    }

    // random

    public byte[] generateRandom(int numberOfBytes) throws TokenException {
        byte[] random = new byte[numberOfBytes];
        call(() -> { getPKCS11().C_GenerateRandom(handle_, random); return null; });
        return random;
    }

    public void seedRandom(byte[] seed) throws TokenException {
        call(() -> { getPKCS11().C_SeedRandom(handle_, seed); return null; });
    }
}
