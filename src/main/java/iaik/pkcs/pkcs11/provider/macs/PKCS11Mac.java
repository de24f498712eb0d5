package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.MacGeneralParameters;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * This class is the parent class for all MAC implementations of the PKCS11
 * provider. It mainly implements the JCE MAC SPI.
 * 
 */
public abstract class PKCS11Mac extends MacSpi implements
		PKCS11EngineClass {

	/**
	 * The used session.
	 */
	protected Session session_;

	/**
	 * The token manager.
	 */
	protected TokenManager tokenManager_;

	/**
	 * The secret key used for this MAC.
	 */
	protected IAIKPKCS11SecretKey key_;

	/**
	 * The secret key object used for this MAC.
	 */
	protected SecretKey keyObject_;

	/**
	 * If the MAC has been initialized.
	 */
	protected boolean initialized_;
	/**
	 * If the PKCS#11 operation has started.
	 */
	protected boolean pkcs11OperationInitialized_;

	/**
	 * true if update has been used.
	 */
	protected boolean updateUsed_;

	/**
	 * Holds the data of the first update until a further update or the final
	 * call decides between single-part and multi-part signing.
	 */
	protected byte[] buffer_;
	
	/**
	 * Flag indicating whether the currently set key is a software key and
	 * therefore not a PKCS#11 object.
	 * If this flag is set then the following fields of this class will be not used but the
	 * delegate implementation.
	 */
	protected boolean currentKeyIsSoftwareKey_;

	/**
	 * The delegate software implementation of this MAC engine.
	 */
	protected Mac softwareDelegate_;

	/**
	 * The used mechanisms.
	 */
	protected Mechanism[] usedMechanisms_;

	/**
	 * The used mechanism infos.
	 */
	protected MechanismInfo[][] usedMechanismInfos_;

	/**
	 * The parameters of this MAC.
	 */
	protected PKCS11MacSpec params_;

	/**
	 * The default MAC length.
	 */
	protected int defaultMacLength_;
	
	/**
	 * Mandatory constructor.
	 * 
	 * @param macMechanism
	 *            The MAC mechanism.
	 * @param defaultMacLength
	 *            The default MAC length.
	 */
	protected PKCS11Mac(Mechanism macMechanism, int defaultMacLength) {
		// Only index 0 exists here, so this constructor needs the default MAC length; getMechanism
		// reads index 1 for any other length.
		defaultMacLength_ = defaultMacLength;
		usedMechanisms_ = new Mechanism[] { macMechanism };
	}

	/**
	 * Mandatory constructor.
	 * 
	 * @param macMechanism
	 *            The MAC mechanism.
	 * @param macGeneralMechanism
	 *            The MAC_GENERAL mechanism.
	 * @param defaultMacLength
	 *            The default MAC length.
	 */
	protected PKCS11Mac(Mechanism macMechanism, Mechanism macGeneralMechanism,
			int defaultMacLength) {
		defaultMacLength_ = defaultMacLength;
		usedMechanisms_ = new Mechanism[] { macMechanism, macGeneralMechanism };
	}

	/**
	 * Get the used mechanisms for signing and verifying.
	 * 
	 * @return The used mechanisms for signing and verifying.
	 */
	protected MechanismInfo[][] getUsedMechanismFeatures() {
		// Built once. Row i belongs to usedMechanisms_[i], and every row shares the same sign and
		// verify feature objects.
		if (usedMechanismInfos_ == null) {
			MechanismInfo signInfo;
			(signInfo = new MechanismInfo()).setSign(true);
			MechanismInfo verifyInfo;
			(verifyInfo = new MechanismInfo()).setVerify(true);
			usedMechanismInfos_ = new MechanismInfo[usedMechanisms_.length][2];
			for (int i = 0; i < usedMechanisms_.length; i++) {
				usedMechanismInfos_[i][0] = signInfo;
				usedMechanismInfos_[i][1] = verifyInfo;
			}
		}
		return usedMechanismInfos_;
	}

	/**
	 * Check if the MAC mechanim is supported by the token.
	 * 
	 * @param tokenManager
	 *            The token manager to check on.
	 * @return true if the MAC algorithm is supported by the token.
	 */
	public boolean isSupportedBy(TokenManager tokenManager) {
		boolean supported;

		// Any token error counts as unsupported instead of propagating to the caller.
		try {
			supported = tokenManager.isMechanismFeatureSupported(
					usedMechanisms_, getUsedMechanismFeatures());
		} catch (TokenException ex) {
			supported = false;
		}

		return supported;
	}
	
	protected void checkKeyObject(Key keyObject) throws InvalidKeyException {
		// A null key object is a NullPointerException; a non-secret key object is an
		// InvalidKeyException.
		if (keyObject == null) {
			throw new NullPointerException(
					"Argument \"keyObject\" must not be null.");
		}

		if (!(keyObject instanceof SecretKey)) {
			throw new InvalidKeyException(
					"PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
		}
	}

	/**
	 * Implements the compute of the mac (JCE SPI).
	 * @see javax.crypto.MacSpi#engineDoFinal()
	 * 
	 * @exception IllegalStateException
	 *                If the MAC has not been initialized.
	 */
	protected byte[] engineDoFinal() throws IllegalStateException {
		byte[] ret;
		// The key from the last init picks the path. Disabling delegation after a software-key
		// init makes this and the other engine calls fail.
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation()) {
				ret = softwareDelegate_.doFinal();
			} else {
				throw new IAIKPkcs11Exception(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			ret = pkcs11DoFinal();
		}
		
		return ret;
	}
	
	/**
	 * Implements the compute of the mac using the PKCS#11 token.
	 * 
	 * @return The computed mac.
	 * @exception IllegalStateException
	 *                If the MAC has not been initialized.
	 */
	protected byte[] pkcs11DoFinal() throws IllegalStateException {
		byte[] ret;
		// Starts a new signInit if the previous doFinal, reset or error released the operation.
		pkcs11Prepare();

		try {
			// A single held chunk with no token update goes out as one single-part sign. Otherwise
			// the multi-part operation ends; with no data at all, signFinal is also used.
			if (!updateUsed_ && buffer_ != null) {
				ret = session_.sign(buffer_);
			} else {
				ret = session_.signFinal();
				// Cleared so the finally block calls disposeSession rather than closeSession.
				pkcs11OperationInitialized_ = false;
			}
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		} finally {
			// The session is released after every doFinal, success or failure; initialized_ stays
			// true, so the next use reopens through pkcs11Prepare.
			finalizePkcs11Operation();
		}

		return ret;
	}

	/**
	 * Implements the get of the length of this MAC (JCE SPI).
	 * @see javax.crypto.MacSpi#engineGetMacLength()
	 * 
	 * @return The length of this MAC.
	 */
	protected int engineGetMacLength() {
		int length;
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation()) {
				length = softwareDelegate_.getMacLength();
			} else {
				throw new IAIKPkcs11Exception(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			length = pkcs11GetMacLength();
		}
		
		return length;
	}
	
	protected int pkcs11GetMacLength() {
		int length;

		// No spec, or a negative length such as DEFAULT_MAC_LENGTH, gives the default; zero counts
		// as a real length. Example: AesMac with PKCS11MacSpec(-1) gives 8.
		if (params_ != null && 0 <= params_.macLength_) {
			length = params_.macLength_;
		} else {
			length = defaultMacLength_;
		}

		return length;
	}

	/**
	 * Implements the init of this MAC (JCE SPI).
	 * @see javax.crypto.MacSpi#engineInit(Key, AlgorithmParameterSpec)
	 * 
	 * @param key The secret key.
	 * @param params The parameters for this MAC.
	 * 
	 * @exception InvalidKeyException
	 *                If the key is null.
	 * @exception InvalidAlgorithmParameterException
	 *                If the algorithm parameters do not match.
	 */
	protected void engineInit(java.security.Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// The global key handler may replace the key, so the checks below apply to its result.
		key = IAIKPkcs11.getGlobalKeyHandler().handleMacKey(
				getAlgorithmName(), key);

		// Null parameters are allowed and mean the default MAC length.
		if (params != null && !(params instanceof PKCS11MacSpec)) {
			throw new InvalidAlgorithmParameterException(
					"Type PKCS11MacSpec is required.");
		}

		// Token keys take the PKCS#11 path; other keys use a delegate that is created once and
		// then reused by later inits.
		if (key instanceof IAIKPKCS11Key) {
			pkcs11Init(key, (PKCS11MacSpec) params);
			// Set only after pkcs11Init succeeds, so a failing init leaves the previous routing in
			// place.
			currentKeyIsSoftwareKey_ = false;
		} else if (IAIKPkcs11.isEnableSoftwareDelegation()) {
			if (softwareDelegate_ == null) {
				initializeSoftwareDelegate();
			}
			softwareDelegate_.init(key, params);
			currentKeyIsSoftwareKey_ = true;
		} else {
			throw new InvalidKeyException(
					"The current key is not a key of this provider, but software delegation is disabled.");
		}
	}

	/**
	 * Initialize the software delegate engine for this MAC engine.
	 */
	protected void initializeSoftwareDelegate() {
		DelegateProvider delegateProvider;
		// Uses the delegate of the provider of the last token key; before any token key,
		// tokenManager_ is null and the global delegate applies.
		if (tokenManager_ != null) {
			delegateProvider = tokenManager_.getProvider()
					.getDelegateProvider();
		} else {
			delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
		}
		String algorithmName = getAlgorithmName();
		softwareDelegate_ = delegateProvider.getMac(algorithmName);
		if (softwareDelegate_ == null) {
			throw new IAIKPkcs11Exception(
					"Could not get delegate MAC engine for " + algorithmName);
		}
	}

	protected abstract String getAlgorithmName();

	/**
	 * Implements the init of this MAC.
	 * 
	 * @param key
	 *            The secret key.
	 * @param params
	 *            The parameters for this MAC.
	 * 
	 * @exception InvalidKeyException
	 *                If the key is null or invalid.
	 * @exception InvalidAlgorithmParameterException
	 *                If the AlgorithmParameters do not match.
	 */
	protected void pkcs11Init(java.security.Key key,
			AlgorithmParameterSpec params) throws InvalidKeyException,
			InvalidAlgorithmParameterException {

		// An IAIKPKCS11Key that is not a secret key is rejected here.
		if (!(key instanceof IAIKPKCS11SecretKey)) {
			throw new InvalidKeyException(
					"key must be of type iaik.pkcs.pkcs11.provider.keys."
							+ "IAIKPKCS11SecretKey!");
		}
		key_ = (IAIKPKCS11SecretKey) key;
		
		// Get the secret PKCS#11 key.
		keyObject_ = (SecretKey) key_.getKeyObject();
		// Check if the secret key is a valid, usable PKCS#11 object.
		checkKeyObject(keyObject_);
		
		try {
			params_ = (PKCS11MacSpec) params;
		} catch (ClassCastException ex) {
			throw new InvalidAlgorithmParameterException(
					"must be of type PKCS11MacSpec");
		} finally {
			initialize();
		}
	}

	/**
	 * Reset this MAC (JCE SPI).
	 * @see javax.crypto.MacSpi#engineReset()
	 */
	protected void engineReset() {
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation()) {
				softwareDelegate_.reset();
			} else {
				throw new IAIKPkcs11Exception(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			pkcs11Reset();
		}
	}
	
	protected void pkcs11Reset() {
		// Drops any started operation together with its session; the next use opens a fresh one
		// through pkcs11Prepare.
		if (session_ != null) {
			finalizePkcs11Operation();
		}
		initialized_ = true;
		updateUsed_ = false;
		buffer_ = null;
	}

	/**
	 * Prepare for use of this MAC.
	 * 
	 * @exception IllegalStateException
	 *                If this MAC is not in a valid state.
	 * @exception IAIKPkcs11Exception
	 *                If an error occurs.
	 */
	protected void pkcs11Prepare() throws IllegalStateException,
			IAIKPkcs11Exception {
		// Only initialize and pkcs11Reset set this flag.
		if (!initialized_) {
			throw new IllegalStateException("MAC not initialized!");
		}

		if (!pkcs11OperationInitialized_) {
			try {
				initializePkcs11Operation();
			} catch (TokenException ex) {
				// The session opened before the failure is released before reporting.
				finalizePkcs11Operation();
				throw new IAIKPkcs11Exception(
						"Could not reinitialize PKCS#11 signature for next "
								+ "operation: " + ex.toString());
			}
		}
	}

	/**
	 * Updates this mac with one byte (JCE SPI).
	 * @see javax.crypto.MacSpi#engineUpdate(byte)
	 * 
	 * @param input The byte to update this MAC.
	 * 
	 * @exception IllegalStateException
	 *                If the MAC has not been initialized.
	 */
	protected void engineUpdate(byte input) throws IllegalStateException{
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation()) {
				softwareDelegate_.update(input);
			} else {
				throw new IAIKPkcs11Exception(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			pkcs11Update(input);
		}
	}

	/**
	 * Updates this MAC with a single byte.
	 * 
	 * @param input
	 *            The single byte.
	 * 
	 * @exception IllegalStateException
	 *                If the MAC has not been initialized.
	 */
	protected void pkcs11Update(byte input) throws IllegalStateException {
		pkcs11Prepare();

		// The byte is wrapped so it follows the same buffering rules as array input.
		byte[] temp = new byte[1];
		temp[0] = input;

		// The first chunk is held back so a one-chunk MAC can use single-part sign. From the
		// second chunk on, the held chunk is sent first to keep the byte order.
		if (updateUsed_ || buffer_ != null) {
			try {
				if (buffer_ != null) {
					session_.signUpdate(buffer_);
					buffer_ = null;
				}
				session_.signUpdate(temp);
				updateUsed_ = true;
			} catch (TokenException ex) {
				// After a token error the operation is dropped; the next call starts a new one.
				finalizePkcs11Operation();
				throw new IAIKPkcs11Exception("Error updating digest: " + ex);
			}
		} else {
			buffer_ = temp;
		}
	}

	/**
	 * Updates this by using a given buffer (JCE SPI).
	 * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
	 * 
	 * @param data
	 *            The buffer to use.
	 * @param offset
	 *            The offset inside the buffer.
	 * @param length
	 *            The length of bytes to take into account.
	 * 
	 * @exception IllegalStateException
	 *                If the MAC has not been initialized.
	 */
	protected void engineUpdate(byte[] data, int offset, int length)
			throws IllegalStateException {
		if (currentKeyIsSoftwareKey_) {
			if (IAIKPkcs11.isEnableSoftwareDelegation()) {
				softwareDelegate_.update(data, offset, length);
			} else {
				throw new IAIKPkcs11Exception(
						"The current key is not a key of this provider, but software delegation is disabled.");
			}
		} else {
			pkcs11Update(data, offset, length);
		}
	}

	/**
	 * Updates this by using a given buffer.
	 * 
	 * @param data
	 *            The buffer to use.
	 * @param offset
	 *            The offset inside the buffer.
	 * @param length
	 *            The length of bytes to take into account.
	 * 
	 * @exception IllegalStateException
	 *                If the MAC has not been initialized.
	 */
	protected void pkcs11Update(byte[] data, int offset, int length)
			throws IllegalStateException {

		if (data == null) {
			throw new NullPointerException(
					"Argument \"data\" must not be null.");
		}

		if ((offset + length) > data.length) {
			throw new IllegalArgumentException(
					"Arguments must satisfy ((offset + length) <= "
							+ "data.length).");
		}

		pkcs11Prepare();

		byte[] temp;
		// A whole-array input is copied as well, so the caller may reuse its buffer.
		if (offset == 0 && length == data.length) {
			temp = data.clone();
		} else {
			temp = new byte[length];
			System.arraycopy(data, offset, temp, 0, length);
		}

		// Same buffering rule as the single-byte update.
		if (updateUsed_ || buffer_ != null) {
			try {
				if (buffer_ != null) {
					session_.signUpdate(buffer_);
					buffer_ = null;
				}
				session_.signUpdate(temp);
				updateUsed_ = true;
			} catch (TokenException ex) {
				finalizePkcs11Operation();
				throw new IAIKPkcs11Exception("Error updating MAC: " + ex);
			}
		} else {
			buffer_ = temp;
		}
	}

	/**
	 * Get the mechanism for this MAC operation.
	 * 
	 * @return The PKCS#11 mechanism used for this MAC operation.
	 */
	protected Mechanism getMechanism() {
		Mechanism mechanism;
		// Example: AesMac with PKCS11MacSpec(4) gets the second mechanism with length parameter 4.
		// With no spec it gets the first one, without parameters.
		if (defaultMacLength_ == pkcs11GetMacLength()) {
			// The clone keeps the parameters set here off the stored mechanisms.
			mechanism = (Mechanism) usedMechanisms_[0].clone();
		} else {
			// a non-default MAC length needs the general mechanism
			mechanism = (Mechanism) usedMechanisms_[1].clone();
			mechanism.setParameters(new MacGeneralParameters(
					pkcs11GetMacLength()));
		}

		return mechanism;
	}

	/**
	 * Initialize for use of this MAC.
	 * 
	 * @exception IAIKPkcs11Exception
	 *                If an error occurs.
	 */
	protected void initializeSession() {
		// Re-read each time so the session belongs to the token of the current key.
		tokenManager_ = key_.getTokenManager();
		try {
			// if session is already there, then this is a reinitialization.
			if (session_ == null) {
				session_ = tokenManager_.getSession(false);
			}

			// Authorization runs on every init, including a reused session.
			tokenManager_.makeAuthorizedSession(session_, null);
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Initialize the actual PKCS#11 operation. In this case
	 * session.signInit(mechanism, key).
	 * 
	 * @throws TokenException
	 *             If an error occurred during the initialization.
	 */
	protected void initializePkcs11Operation() throws TokenException {
		initializeSession();

		// The session must exist before signInit, and signInit uses the current MAC length through
		// getMechanism.
		session_.signInit(getMechanism(), key_.getKeyObject());

		pkcs11OperationInitialized_ = true;
		// A new token operation discards any held chunk.
		updateUsed_ = false;
		buffer_ = null;
	}

	/**
	 * Finalize the actual PKCS#11 operation by releasing the session. This is
	 * used for cleanup.
	 */
	protected void finalizePkcs11Operation() {
		// A started operation closes the session, otherwise it is disposed. In both cases session_
		// becomes null; callers check session_ first, so tokenManager_ is set here.
		if (pkcs11OperationInitialized_) {
			pkcs11OperationInitialized_ = false;
			tokenManager_.closeSession(session_);
			session_ = null;
		} else {
			pkcs11OperationInitialized_ = false;
			tokenManager_.disposeSession(session_);
			session_ = null;
		}
	}

	/**
	 * Initialize for use of this MAC.
	 * 
	 * @exception IAIKPkcs11Exception
	 *                If an error occurs.
	 * @exception InvalidAlgorithmParameterException
	 *                If the parameters could not be mapped.
	 */
	protected void initialize() throws InvalidAlgorithmParameterException,
			InvalidKeyException {
		if (session_ != null) {
			finalizePkcs11Operation();
		}
		try {
			initializePkcs11Operation();
		} catch (TokenException ex) {
			// Token errors during init are reported as an invalid key and carry the engine class
			// name.
			throw new InvalidKeyException(getClass().getName() + ": "
					+ ex.toString());
		}
		initialized_ = true;
		updateUsed_ = false;

		buffer_ = null;
	}

	/**
	 * Finalize this MAC and free all internally hold objects. This method
	 * closes the session.
	 */
	protected void finalize() throws Throwable {
		// After doFinal, session_ is already null, so nothing is released twice.
		if (session_ != null) {
			finalizePkcs11Operation();
		}
		super.finalize();
	}

}
