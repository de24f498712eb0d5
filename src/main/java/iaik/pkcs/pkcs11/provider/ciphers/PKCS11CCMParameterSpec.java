/*
 * An IV parameter spec for CCM that carries the nonce, the additional data, the data length and
 * the MAC length. The constructor checks the nonce and MAC lengths and throws
 * IllegalArgumentException on a bad value.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.spec.IvParameterSpec;

public class PKCS11CCMParameterSpec extends IvParameterSpec {

    private byte[] additionalData;

    private long dataLen;

    private long macLen;

    public PKCS11CCMParameterSpec(byte[] nonce, byte[] additionalData, long dataLen, long macLen) {
        super(nonce);

        // The nonce must be 7 to 13 bytes long, so a 12-byte nonce passes and a 14-byte one
        // throws. The data length itself is stored unchecked.
        if (nonce.length < 7 || nonce.length > 13) {
            throw new IllegalArgumentException("Illegal nonce size! Must be between 7 and 13");
        } else {
            this.additionalData = additionalData;
            this.dataLen = dataLen;
        }
        // Only even lengths from 4 to 16 are accepted: 12 passes, while 5 or 18 throw.
        if (macLen != 4 && macLen != 6 && macLen != 8 && macLen != 10 && macLen != 12 && macLen != 14 && macLen != 16) {
            throw new IllegalArgumentException("Invalid MAC length. Valid values are: 4, 6, 8, 10, 12, 14 or 16");
        } else {
            this.macLen = macLen;
        }

    }

    public long getDataLen() {
        return dataLen;
    }

    public long getMacLen() {
        return macLen;
    }

    public byte[] getAdditionalData() {
        return additionalData;
    }

}
