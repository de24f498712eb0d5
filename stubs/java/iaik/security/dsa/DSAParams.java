/* Stand-in for the crypto and ASN.1 library (not available): DSA domain parameters. */
package iaik.security.dsa;

import java.math.BigInteger;

/** DSA domain parameters p, q and g. */
public class DSAParams implements java.security.interfaces.DSAParams {

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public DSAParams(BigInteger p, BigInteger q, BigInteger g) {
        this.p = p;
        this.q = q;
        this.g = g;
    }

    @Override
    public BigInteger getP() {
        return p;
    }

    @Override
    public BigInteger getQ() {
        return q;
    }

    @Override
    public BigInteger getG() {
        return g;
    }
}
