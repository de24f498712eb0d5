package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.TokenManager;

import javax.crypto.SecretKey;

/**
 * <p>
 * Holds the client and server MAC secrets, secrets and IVs of an SSL3/TLS
 * key derivation, wrapping the secrets as
 * <code>iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey</code> objects.
 * </p>
 */
public class IAIKPKCS11Ssl3KeyContainer implements SecretKey {

  private static final long serialVersionUID = 8453110044826425453L;

  private byte[] clientIv;

  private IAIKPKCS11SecretKey clientMacSecret;

  private IAIKPKCS11SecretKey clientSecret;

  private byte[] serverIv;

  private IAIKPKCS11SecretKey serverMacSecret;

  private IAIKPKCS11SecretKey serverSecret;

  /**
   * Creates the container.
   * 
   * @param tok
   *          the token manager.
   * @param clientMacSecret_
   *          the client mac secret.
   * @param clientSecret_
   *          the client secret.
   * @param clientIv_
   *          the client IV.
   * @param serverMacSecret_
   *          the server mac secret.
   * @param serverSecret_
   *          the server secret.
   * @param serverIv_
   *          the server IV.
   */
  public IAIKPKCS11Ssl3KeyContainer(
      TokenManager tok,
      iaik.pkcs.pkcs11.objects.SecretKey clientMacSecret_,
      iaik.pkcs.pkcs11.objects.SecretKey clientSecret_,
      byte[] clientIv_,
      iaik.pkcs.pkcs11.objects.SecretKey serverMacSecret_,
      iaik.pkcs.pkcs11.objects.SecretKey serverSecret_,
      byte[] serverIv_) {
    // The IVs are stored as given, not copied, and the getters hand out the same arrays.
    this.clientIv = clientIv_;
    // Each secret is wrapped with the same token manager, so all four keys belong to the one
    // token.
    this.clientMacSecret = new IAIKPKCS11SecretKey(tok, clientMacSecret_);
    this.clientSecret = new IAIKPKCS11SecretKey(tok, clientSecret_);

    this.serverIv = serverIv_;
    this.serverMacSecret = new IAIKPKCS11SecretKey(tok, serverMacSecret_);
    this.serverSecret = new IAIKPKCS11SecretKey(tok, serverSecret_);
  }

  /**
   * @return Returns the clientIv_.
   */
  public byte[] getClientIv_() {
    // The getters return the stored array itself, so changes a caller makes to it are visible
    // here.
    return clientIv;
  }

  /**
   * @return Returns the clientMacSecret_.
   */
  public IAIKPKCS11SecretKey getClientMacSecret_() {
    return clientMacSecret;
  }

  /**
   * @return Returns the clientSecret_.
   */
  public IAIKPKCS11SecretKey getClientSecret_() {
    return clientSecret;
  }

  /**
   * @return Returns the serverIv_.
   */
  public byte[] getServerIv_() {
    return serverIv;
  }

  /**
   * @return Returns the serverMacSecret_.
   */
  public IAIKPKCS11SecretKey getServerMacSecret_() {
    return serverMacSecret;
  }

  /**
   * @return Returns the serverSecret_.
   */
  public IAIKPKCS11SecretKey getServerSecret_() {
    return serverSecret;
  }

  /**
   * @see javax.crypto.SecretKey#getAlgorithm()
   */
  public String getAlgorithm() {
    // This name only labels the container; it is not a JCA algorithm, so factories and ciphers
    // looking it up will not find it.
    return "SSL3 Key Container";
  }

  /**
   * @see javax.crypto.SecretKey#getEncoded()
   */
  public byte[] getEncoded() {
    // The container has no single encoding; the individual keys are reached through the getters
    // instead.
    return null;
  }

  /**
   * @see javax.crypto.SecretKey#getFormat()
   */
  public String getFormat() {
    return "SSL3 Key Container";
  }

}
