/*
 * Exposes an EC public key on a PKCS#11 token through the JCA ECPublicKey interface. getParams
 * DER-decodes the token's EC parameter attribute into an IAIK ECParameterSpec. getW depends on it:
 * it decodes the EC point attribute as an ASN.1 object, takes its byte contents and has the curve
 * from getParams decode them into a point.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.security.ec.common.EllipticCurve;
import iaik.security.ec.errorhandling.DecodingException;

import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class IAIKPKCS11EC16PublicKey extends IAIKPKCS11ECPublicKey implements ECPublicKey {

  public IAIKPKCS11EC16PublicKey(final TokenManager manager, final PublicKey keyObject) {
    super(manager, keyObject);
  }

  /**
   * Returns the base EC public key type even though the object built is this subclass.
   */
  public static IAIKPKCS11ECPublicKey create(final TokenManager manager, final ECDSAPublicKey keyObject) {
    return new IAIKPKCS11EC16PublicKey(manager, keyObject);
  }

  /**
   * @see java.security.interfaces.ECPublicKey#getW()
   */
  @Override
  public ECPoint getW() {
    try {
      final ECDSAPublicKey keyObject = (ECDSAPublicKey) keyObject_;

      final byte[] ecPointBytes = keyObject.getEcPoint().getByteArrayValue();
      final ASN1Object asn1Point = DerCoder.decode(ecPointBytes);

      // Each getW decodes the parameters again through getParams. The cast through Object lets the
      // compiler accept the JCA curve as an IAIK curve, and it throws ClassCastException at
      // runtime if the curve is not that type. The ASN.1 value cast to byte[] fails the same way
      // for any other value type.
      return ((EllipticCurve) (Object) getParams().getCurve()).decodePoint((byte[]) asn1Point.getValue());
    } catch (final DecodingException e) {
      throw new IAIKPkcs11Exception(e.getMessage());
    } catch (final CodingException e) {
      throw new IAIKPkcs11Exception(e.getMessage());
    }
  }

  /**
   * @see java.security.interfaces.ECKey#getParams()
   */
  @Override
  public ECParameterSpec getParams() {
    final ECDSAPublicKey keyObject = (ECDSAPublicKey) keyObject_;
    try {
      final byte[] paramBytes = keyObject.getEcdsaParams().getByteArrayValue();

      final ASN1Object asn1Params = DerCoder.decode(paramBytes);

      return iaik.security.ec.common.ECParameterSpec.decode(asn1Params);
    } catch (final CodingException e) {
      throw new IAIKPkcs11Exception(e.getMessage());
    }
  }

}
