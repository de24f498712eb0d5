/* Stand-in for the crypto and ASN.1 library (not available): elliptic curve with point decoding. */
package iaik.security.ec.common;

import iaik.security.ec.errorhandling.DecodingException;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECPoint;
import java.util.Arrays;

/** A java.security.spec.EllipticCurve that also decodes encoded points. */
public class EllipticCurve extends java.security.spec.EllipticCurve {

    EllipticCurve(ECField field, BigInteger a, BigInteger b, byte[] seed) {
        super(field, a, b, seed);
    }

    /** Decodes an uncompressed point, 04 || X || Y, each coordinate as long as the field. */
    public ECPoint decodePoint(byte[] encoding) throws DecodingException {
        // Only uncompressed points decode here; the library also decodes compressed ones with a 02
        // or 03 prefix.
        int length = (getField().getFieldSize() + 7) / 8;
        if ((encoding == null) || (encoding.length != 1 + 2 * length) || (encoding[0] != 0x04)) {
            throw new DecodingException("Not an uncompressed point of a " + getField().getFieldSize() + "-bit curve");
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(encoding, 1, 1 + length));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(encoding, 1 + length, encoding.length));
        return new ECPoint(x, y);
    }
}
