package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11DhPublicKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * <p>
 * Title: PKCS11X942Dh2KeyAgreementParameterSpec
 * </p>
 * <p>
 * Description: This class is used to specify parameters for X9.42
 * Diffie-Hellman key agreements that use two public keys and a private key.
 * </p>
 */
public class PKCS11X942Dh2KeyAgreementParameterSpec
		extends PKCS11X942DhKeyAgreementParameterSpec {

	/**
	 * The second public key to select for the key derivation mechanism.
	 */
	private IAIKPKCS11DhPublicKey secondPublicKey;

	/**
	 * The private key to select for the key derivation mechanism.
	 */
	private IAIKPKCS11DhPrivateKey privateKey;

	/**
	 * The public key to select for the key derivation mechanism.
	 */
	private IAIKPKCS11DhPublicKey firstPublicKey;
	/**
	 * Creates a new instance of PKCS11X942Dh2KeyAgreementParameterSpec with a
	 * public key template and, used sessions to generate the key.
	 *
	 * @param tokenManager
	 *            The TokenManager of the current session.
	 * @param forGeneration
	 *            The secret key generation template.
	 * @param useROSession
	 *            If <code>true</code> the read-only session (if available) is
	 *            used instead of the read/write session.
	 * @param useUserSession
	 *            If <code>true</code> the user session (if available) is used
	 *            instead of the normal session.
	 * @param referenceKey
	 *            The first public key needed by the key derivation mechanism.
	 * @param referenceKey2
	 *            The second public key needed by the key derivation mechanism.
	 * @param privateKey
	 *            The private key needed by the key derivation mechanism.
	 */
	public PKCS11X942Dh2KeyAgreementParameterSpec(TokenManager tokenManager,
			Key forGeneration, boolean useROSession,
			boolean useUserSession, PublicKey referenceKey, PublicKey referenceKey2, PrivateKey privateKey)
			throws InvalidKeyException {
		// Every key is checked after the superclass constructor runs, so the session and template
		// are already set when a wrong key type throws InvalidKeyException; a null key also fails
		// instanceof and throws the same exception.
		super(tokenManager, forGeneration, useROSession, useUserSession);
		// The first public key must be a token-backed DH public key, because getPublicData reads
		// its Y value through IAIKPKCS11DhPublicKey.
		if (referenceKey instanceof IAIKPKCS11DhPublicKey) {
			this.firstPublicKey = (IAIKPKCS11DhPublicKey) referenceKey;
		} else {
			throw new InvalidKeyException(
					"key data must be of type IAIKPKCS11DhPublicKey");
		}
		// The second public key is held to the same type; getPublicData2 and getPrivateDataLen
		// both read from it.
		if (referenceKey2 instanceof IAIKPKCS11DhPublicKey) {
			this.secondPublicKey = (IAIKPKCS11DhPublicKey) referenceKey2;
		} else {
			throw new InvalidKeyException(
					"publicData must be of type IAIKPKCS11DhPublicKey");
		}
		// The private key must be IAIKPKCS11DhPrivateKey so that getPrivateData can hand back the
		// underlying token object.
		if (privateKey instanceof IAIKPKCS11DhPrivateKey) {
			this.privateKey = (IAIKPKCS11DhPrivateKey) privateKey;
		} else {
			throw new InvalidKeyException(
					"privateData must be of type IAIKPKCS11DhPrivateKey");
		}
	}
	/**
	 * Creates a new instance of PKCS11X942Dh2KeyAgreementParameterSpec with a
	 * public key template.
	 *
	 * @param forGeneration
	 *            The secret key generation template.
	 * @param referenceKey
	 *            The first public key needed by the key derivation mechanism.
	 * @param referenceKey2
	 *            The second public key needed by the key derivation mechanism.
	 * @param privateKey
	 *            The private key needed by the key derivation mechanism.
	 */
	public PKCS11X942Dh2KeyAgreementParameterSpec(
			Key forGeneration, PublicKey referenceKey, PublicKey referenceKey2, PrivateKey privateKey) throws InvalidKeyException{
		// Leaves the session choice to the superclass defaults; the key checks that follow are the
		// same as in the session constructor.
		super(forGeneration);
		if (referenceKey instanceof IAIKPKCS11DhPublicKey) {
			this.firstPublicKey = (IAIKPKCS11DhPublicKey) referenceKey;
		} else {
			throw new InvalidKeyException(
					"key data must be of type IAIKPKCS11DhPublicKey");
		}
		if (referenceKey2 instanceof IAIKPKCS11DhPublicKey) {
			this.secondPublicKey = (IAIKPKCS11DhPublicKey) referenceKey2;
		} else {
			throw new InvalidKeyException(
					"publicData must be of type IAIKPKCS11DhPublicKey");
		}
		if (privateKey instanceof IAIKPKCS11DhPrivateKey) {
			this.privateKey = (IAIKPKCS11DhPrivateKey) privateKey;
		} else {
			throw new InvalidKeyException(
					"privateData must be of type IAIKPKCS11DhPrivateKey");
		}
	}
	/**
	 * Creates a new instance of PKCS11X942Dh2KeyAgreementParameterSpec with a
	 * public key template, a key derivation function type and other information
	 * and used session to generate the key.
	 *
	 * @param tokenManager
	 *            The TokenManager of the current session.
	 * @param forGeneration
	 *            The secret key generation template.
	 * @param useROSession
	 *            If <code>true</code> the read-only session (if available) is
	 *            used instead of the read/write session.
	 * @param useUserSession
	 *            If <code>true</code> the user session (if available) is used
	 *            instead of the normal session.
	 * @param type
	 *            The type of the corresponding key derivation function.
	 * @param otherInfo
	 *            Other information necessary to calculate the key.
	 * @param referenceKey
	 *            The first public key needed by the key derivation mechanism.
	 * @param referenceKey2
	 *            The second public key needed by the key derivation mechanism.
	 * @param privateKey
	 *            The private key needed by the key derivation mechanism.
	 */
	public PKCS11X942Dh2KeyAgreementParameterSpec(TokenManager tokenManager,
			Key forGeneration, boolean useROSession, boolean useUserSession, long type, byte[] otherInfo,
			PublicKey referenceKey, PublicKey referenceKey2, PrivateKey privateKey) throws InvalidKeyException {
		// The superclass stores the derivation function type and other info before any key is
		// checked, so a bad key still throws after those fields are set.
		super(tokenManager, forGeneration, useROSession, useUserSession, type, otherInfo);
		if (referenceKey instanceof IAIKPKCS11DhPublicKey) {
			this.firstPublicKey = (IAIKPKCS11DhPublicKey) referenceKey;
		} else {
			throw new InvalidKeyException(
					"key data must be of type IAIKPKCS11DhPublicKey");
		}
		if (referenceKey2 instanceof IAIKPKCS11DhPublicKey) {
			this.secondPublicKey = (IAIKPKCS11DhPublicKey) referenceKey2;
		} else {
			throw new InvalidKeyException(
					"publicData must be of type IAIKPKCS11DhPublicKey");
		}
		if (privateKey instanceof IAIKPKCS11DhPrivateKey) {
			this.privateKey = (IAIKPKCS11DhPrivateKey) privateKey;
		} else {
			throw new InvalidKeyException(
					"privateData must be of type IAIKPKCS11DhPrivateKey");
		}
	}
	 /**
	   * Creates a new instance of PKCS11X942Dh2KeyAgreementParameterSpec with a
	   * public key template, a key derivation function type and other information.
	   * 
	   * @param forGeneration
	   *            The secret key generation template.
	   * @param type
	   *            The type of the corresponding key derivation function.
	   * @param otherInfo
	   *            Other information necessary to calculate the key.
	   * @param referenceKey
	   *            The first public key needed by the key derivation mechanism.
	   * @param referenceKey2
	   *            The second public key needed by the key derivation mechanism.
	   * @param privateKey
	   *            The private key needed by the key derivation mechanism.
	   */
	  public PKCS11X942Dh2KeyAgreementParameterSpec(Key forGeneration, long type,
	      byte[] otherInfo, PublicKey referenceKey, PublicKey referenceKey2, PrivateKey privateKey) throws InvalidKeyException {
		  // Same three key checks as the other constructors, in the same order: first public key,
		  // second public key, private key.
		  super(forGeneration,type,otherInfo);
			if (referenceKey instanceof IAIKPKCS11DhPublicKey) {
				this.firstPublicKey = (IAIKPKCS11DhPublicKey) referenceKey;
			} else {
				throw new InvalidKeyException(
						"key data must be of type IAIKPKCS11DhPublicKey");
			}
			if (referenceKey2 instanceof IAIKPKCS11DhPublicKey) {
				this.secondPublicKey = (IAIKPKCS11DhPublicKey) referenceKey2;
			} else {
				throw new InvalidKeyException(
						"publicData must be of type IAIKPKCS11DhPublicKey");
			}
			if (privateKey instanceof IAIKPKCS11DhPrivateKey) {
				this.privateKey = (IAIKPKCS11DhPrivateKey) privateKey;
			} else {
				throw new InvalidKeyException(
						"privateData must be of type IAIKPKCS11DhPrivateKey");
			}
	  }
	/**
	 * Returns the public value of the first public key.
	 * 
	 * @return the public data
	 */
	public byte[] getPublicData() {
		// BigInteger.toByteArray gives the two's-complement form, so a Y whose top bit is set gets
		// a leading zero byte; for example, Y = 0x80 becomes the two bytes 00 80.
		return firstPublicKey.getY().toByteArray();

	}
	/**
	 * Returns the public value of the second public key.
	 * 
	 * @return The public value of the second public key.
	 */
	 public byte[] getPublicData2() {
	    // Same encoding as getPublicData, with a possible leading zero byte, but taken from the
	    // second public key.
	    return secondPublicKey.getY().toByteArray();
	  }

	/**
	 * Returns the private value length taken from the parameters of the second
	 * public key.
	 *
	 * @return The length of the local private data.
	 */
	public int getPrivateDataLen() {
        // The length comes from the parameters of the second public key, not from the private key;
        // a caller that swaps the two public keys gets the other key's L.
        return secondPublicKey.getParams().getL();
	}
	/**
	 * Returns the corresponding private key object.
	 * 
	 * @return The corresponding private key object.
	 */
	public iaik.pkcs.pkcs11.objects.Object getPrivateData() {
		// Returns the PKCS#11 key object, not the private value, so the secret stays on the token.
		return privateKey.getKeyObject();
	}
}
