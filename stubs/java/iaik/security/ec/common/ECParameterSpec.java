/* Stand-in for the crypto and ASN.1 library (not available): EC domain parameters from ASN.1. */
package iaik.security.ec.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECPoint;

/** EC domain parameters whose curve is this library's EllipticCurve. */
public class ECParameterSpec extends java.security.spec.ECParameterSpec {

    private ECParameterSpec(EllipticCurve curve, ECPoint generator, BigInteger order, int cofactor) {
        super(curve, generator, order, cofactor);
    }

    /** The parameters of the curve named by the given DER EC parameters (JDK "EC" AlgorithmParameters). */
    public static ECParameterSpec decode(ASN1Object parameters) throws CodingException {
        java.security.spec.ECParameterSpec spec;
        try {
            // Only curves that the JDK "EC" AlgorithmParameters can name decode here. Explicit
            // parameters fail, which the library also reads.
            AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("EC");
            algorithmParameters.init(DerCoder.encode(parameters));
            spec = algorithmParameters.getParameterSpec(java.security.spec.ECParameterSpec.class);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException ex) {
            throw new CodingException("Unsupported EC parameters: " + ex.getMessage());
        }
        java.security.spec.EllipticCurve curve = spec.getCurve();
        return new ECParameterSpec(new EllipticCurve(curve.getField(), curve.getA(), curve.getB(), curve.getSeed()),
                spec.getGenerator(), spec.getOrder(), spec.getCofactor());
    }
}
