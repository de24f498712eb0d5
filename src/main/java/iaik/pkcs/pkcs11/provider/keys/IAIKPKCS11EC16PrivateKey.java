/*
 * Exposes an EC private key on a PKCS#11 token through the JCA ECPrivateKey interface, adding getS
 * and getParams to the EC base class. getS turns the token's value attribute into a positive
 * BigInteger. getParams DER-decodes the token's EC parameter attribute into an IAIK
 * ECParameterSpec.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class IAIKPKCS11EC16PrivateKey extends IAIKPKCS11ECPrivateKey implements ECPrivateKey {

  public IAIKPKCS11EC16PrivateKey(final TokenManager manager, final PrivateKey keyObject) {
    super(manager, keyObject);
  }

  /**
   * Declared to return the base EC type while building this subclass, so a caller needs a cast to
   * reach getS and getParams.
   */
  public static IAIKPKCS11ECPrivateKey create(final TokenManager manager, final ECDSAPrivateKey keyObject) {
    return new IAIKPKCS11EC16PrivateKey(manager, keyObject);
  }

  /**
   * @see java.security.interfaces.ECPrivateKey#getS()
   */
  @Override
  public BigInteger getS() {
    final ECDSAPrivateKey keyObject = (ECDSAPrivateKey) keyObject_;

    // Unlike the DH and DSA keys, no state, presence or sensitivity check comes before this read.
    final byte[] sBytes = keyObject.getValue().getByteArrayValue();
    return new BigInteger(1, sBytes);
  }

  /**
   * @see java.security.interfaces.ECKey#getParams()
   */
  @Override
  public ECParameterSpec getParams() {
    final ECDSAPrivateKey keyObject = (ECDSAPrivateKey) keyObject_;

    try {
      final byte[] paramBytes = keyObject.getEcdsaParams().getByteArrayValue();

      final ASN1Object asn1Params = DerCoder.decode(paramBytes);
      return iaik.security.ec.common.ECParameterSpec.decode(asn1Params);
    } catch (final CodingException e) {
      // Only the message of the CodingException is passed to the new exception.
      throw new IAIKPkcs11Exception(e.getMessage());
    }
  }

}
