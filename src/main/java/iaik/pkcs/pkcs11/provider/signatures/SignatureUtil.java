package iaik.pkcs.pkcs11.provider.signatures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.pkcs.pkcs11.Util;

import java.math.BigInteger;
import java.security.SignatureException;

/*
 * This class performs conversions between (r,s) and ASN.1 encoding.
 * 
 * This class supports the following conversions:
 * - (r,s) to ASN.1
 * - ASN.1 to (r,s)
 * 
 */
public abstract class SignatureUtil
{

    protected SignatureUtil()
    {
    }

    /**
     * Splits a raw signature of two equal halves (r then s) and encodes it as SEQUENCE { INTEGER
     * r, INTEGER s }. With an odd length the last byte is dropped; a 40-byte input gives two
     * 20-byte values.
     */
    public static byte[] RStoASN1(byte[] rs) throws SignatureException
    {
        // split into r and s:
        byte[] r, s;
        r = new byte[rs.length / 2];
        s = new byte[rs.length / 2];
        System.arraycopy(rs, 0, r, 0, r.length);
        System.arraycopy(rs, r.length, s, 0, s.length);

        // Signum 1 reads each half as unsigned, so a leading byte of 0x80 or more still gives a
        // positive INTEGER.
        BigInteger bR = new BigInteger(1, r);
        BigInteger bS = new BigInteger(1, s);

        // create SEQUENCE { r INTEGER, s INTEGER }
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(new INTEGER(bR));
        sequence.addComponent(new INTEGER(bS));

        try {
            ASN1 asn1 = new ASN1(sequence);
            return asn1.toByteArray();
        } catch (CodingException ex) {
            throw new SignatureException("Error encoding r and s: " + ex.toString());
        }
    }

    /**
     * Converts the given ASN.1 signature to a raw (r,s) signature.
     * 
     * @param sigBytes
     *            The ASN.1 encoded signature.
     * @param lengthRS
     *            The size of each value; if not positive, the size of the longer value is used.
     * @return The raw signature format.
     */
    public static byte[] ASN1toRS(byte[] sigBytes, int lengthRS) throws SignatureException
    {
        // Any failure, including a component that is not an INTEGER (ClassCastException), is
        // rethrown as SignatureException below.
        try {
            // get r and s
            ASN1 signatureValue = new ASN1(sigBytes);

            // this value has to be a SEQUENCE of two INTEGERs
            if (!signatureValue.toASN1Object().isA(ASN.SEQUENCE)) {
                throw new SignatureException("Error decoding r and s. The ASN.1 object is no SEQUENCE.");
            }
            if (signatureValue.countComponents() != 2) {
                throw new SignatureException("Error decoding r and s. The number of components is not 2.");
            }
            ASN1Object r = signatureValue.getComponentAt(0);
            ASN1Object s = signatureValue.getComponentAt(1);
            BigInteger rValue = (BigInteger) r.getValue();
            BigInteger sValue = (BigInteger) s.getValue();
            // convert into raw format
            byte[] rBytes = Util.unsignedBigIntergerToByteArray(rValue);
            byte[] sBytes = Util.unsignedBigIntergerToByteArray(sValue);

            // use the lengthRS if > 0 to fill the byte array
            int valueLength = lengthRS > 0 ? lengthRS : Math.max(rBytes.length, sBytes.length);

            byte[] rs = new byte[2 * valueLength];
            // right-align each value, leaving leading zeros
            System.arraycopy(rBytes, 0, rs, valueLength - rBytes.length, rBytes.length);
            // s ends at the last byte, so it is right-aligned in the second half.
            System.arraycopy(sBytes, 0, rs, (2 * valueLength) - sBytes.length, sBytes.length);

            return rs;
        } catch (Exception ex) {
            throw new SignatureException("Error decoding r and s: " + ex.toString());
        }
    }
}
