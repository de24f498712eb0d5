/*
 * An IV parameter spec for GCM that also carries additional data and the authentication tag length
 * in bits.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.spec.IvParameterSpec;

public class PKCS11GCMParameterSpec extends IvParameterSpec {

    private byte[] additionalData;

    private long tagBits;

    public PKCS11GCMParameterSpec(byte[] iv, byte[] additionalData, long tagBits) {
        super(iv);
        this.additionalData = additionalData;
        // The range is inclusive: 0, 96 and 128 are accepted, while 129 throws.
        if (tagBits >= 0 && tagBits <= 128) {
            this.tagBits = tagBits;
        } else
            throw new IllegalArgumentException("Invalid length of authentication tag. Has to be between 0 and 128.");
    }

    public byte[] getAdditionalData() {
        return additionalData;
    }

    public long getTagBits() {
        return tagBits;
    }

}
