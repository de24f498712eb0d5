package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.util.Hashtable;

import javax.crypto.SecretKey;

/**
 * This class implements the <code>javax.crypto.SecretKey</code> of Sun's JCE.
 * This class uses a <code>iaik.pkcs.pkcs11.objects.SecretKey</code> object in
 * order to perform the methods of the former interface.
 */
public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements SecretKey {

  protected IAIKPKCS11SecretKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey key) {
    super(tokenManager, key);
  }

  public static IAIKPKCS11SecretKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.SecretKey key) {
    return new IAIKPKCS11SecretKey(tokenManager, key);
  }

  /**
   * Implements the <code>getEncoded</code> method of
   * <code>javax.crypto.SecretKey</code>. If the CKA_VALUE is not present or
   * is sensitive, <code>null</code> is returned.
   * 
   * @see javax.crypto.SecretKey#getEncoded()
   */
  public byte[] getEncoded() {
    iaik.pkcs.pkcs11.objects.SecretKey secretKey_ = (iaik.pkcs.pkcs11.objects.SecretKey) keyObject_;
    Hashtable table = secretKey_.getAttributeTable();
    // The attribute is looked up by key in the attribute table, so an object without a value entry
    // yields null here rather than an exception.
    ByteArrayAttribute valueAttr = (ByteArrayAttribute) table.get(Attribute.VALUE);

    if (valueAttr == null)
      return null;

    // Each of these cases returns null instead of throwing, which matches the JCE contract that
    // getEncoded may return null when no encoding is available.
    if (!valueAttr.isStateKnown())
      return null;

    if (!valueAttr.isPresent())
      return null;

    if (valueAttr.isSensitive())
      return null;

    // The array comes straight from the attribute, so changes a caller makes to it may also alter
    // what the attribute holds.
    return valueAttr.getByteArrayValue();
  }

  /**
   * Implements the <code>getFormat</code> method of
   * <code>javax.crypto.SecretKey</code>. Returns "RAW".
   * 
   * @see javax.crypto.SecretKey#getFormat()
   */
  public String getFormat() {
    return ("RAW");
  }

}
