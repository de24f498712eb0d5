package iaik.pkcs.pkcs11.provider;

import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BooleanAttribute;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CharArrayAttribute;
import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.ECDSAPrivateKey;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.objects.GenericTemplate;
import iaik.pkcs.pkcs11.objects.KEAPrivateKey;
import iaik.pkcs.pkcs11.objects.KEAPublicKey;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509AttributeCertificate;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.keyfactories.PKCS11KeySpec;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.AttributeCertificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * This is an implementation of KeyStoreSpi which uses a PKCS#11 token as backend. Private keys, public keys, secret keys
 * and certificates are stored as objects on the token.
 * <p>
 * Certificate chains of private keys are built from the certificates on the token whose id attribute matches the id
 * attribute of the private key. Certificates that are not part of such a chain are treated as trusted certificates.
 */
public class TokenKeyStoreSpi extends KeyStoreSpi implements PKCS11EngineClass {

	/**
	 * The KeyStore type.
	 */
	public static final String KEY_STORE_TYPE = "TokenKeyStoreSpi";

	/**
	 * The token manager of this keystore instance.
	 */
	protected TokenManager tokenManager_;

	/**
	 * The read session of this store to the PKCS#11 token. Use ensureReadSession() and releaseSessions() to use sessions
	 * in application code.
	 */
	protected Session readSession_;

	/**
	 * Tje session used for all write operations.
	 */
	protected Session writeSession_;

	/**
	 * The currently available aliases.
	 * <P>
	 * Type: String<BR>
	 * Thread-Safe!
	 */
	protected HashSet aliases_;

	/**
	 * The keys managed by this store. Maps:<BR>
	 * Alias ---> Key.
	 * <p>
	 * Type: (String ---> Key)<br>
	 * Thread-Safe!
	 */
	protected Hashtable keys_;

	/**
	 * The certificate chains managed by this store. Maps:<BR>
	 * Alias ---> X509Certificate[]
	 * <p>
	 * Type: (String ---> X509Certificate[])<br>
	 * Thread-Safe!
	 */
	protected Hashtable certificateChains_;

	/**
	 * The trusted certificates managed by this store. Maps:<BR>
	 * Alias ---> Certificate.
	 * <p>
	 * Type: (String ---> Certificate)<br>
	 * Thread-Safe!
	 */
	protected Hashtable trustedCertificates_;

	/**
	 * The PKCS #11 key objects managed by this store. Maps:<BR>
	 * Alias ---> Key.
	 * <p>
	 * Type: (String ---> Key)<br>
	 * Thread-Safe!
	 * 
	 * @see #keys_
	 */
	protected Hashtable keyAliasToPkcs11ObjectTable_;

	/**
	 * The PKCS #11 certificates chain objects managed by this store. Maps:<BR>
	 * Alias ---> Certificatse[].
	 * <p>
	 * Type: (String ---> Certificate[])<br>
	 * Thread-Safe!
	 * 
	 * @see #certificateChains_
	 */
	protected Hashtable certificateChainAliasToPkcs11ObjectsTable_;

	/**
	 * The PKCS #11 trusted certificates objects managed by this store. Maps:<BR>
	 * Alias ---> Certificate.
	 * <p>
	 * Type: (String ---> Certificate)<br>
	 * Thread-Safe!
	 * 
	 * @see #trustedCertificates_
	 */
	protected Hashtable trustedCertificateAliasToPkcs11ObjectTable_;

	/**
	 * Flag which tells if the key tables are up to date.
	 */
	protected boolean isUpToDate_;

	/**
	 * Flag which tells, whether the read session should be logged in when fetching keys, or not.
	 */
	protected boolean useUserSession_;

	/**
	 * Information about the token for checking for content changes.
	 */
	protected TokenInfo infoOfRecentToken_;

	/**
	 * The serial number generator for new id attributes;
	 * <p>
	 * Thread-Safe!
	 */
	protected byte[] lastNewID_;

	/**
	 * The KS support provider that must be used to perform certain crypto functions instead of the default provider.
	 */
	protected String supportProviderName_;

	/**
	 * Mechanisms used by this keystore.
	 */
	protected Mechanism[] usedMechanisms_;

	/**
	 * Mechanism infos used by this keystore.
	 */
	protected MechanismInfo[] usedMechanismInfos_;

	/**
	 * The user PIN for outher operations.
	 */
	protected char[] userPIN_;

	/**
	 * Check whether the token of the given manager was made by Utimaco.
	 * 
	 * @param manager
	 *            The TokenManager.
	 * @return True if the manufacturer id of the token contains "UTIMACO", false otherwise or on any error.
	 */
	private static final boolean isUtimacoToken(final TokenManager manager) {
		boolean isUtimaco = false;
		try {
			Token token = manager.getToken();
			if (token != null) {
				TokenInfo tokenInfo = token.getTokenInfo();
				if (tokenInfo != null) {
					String manufacturerID = tokenInfo.getManufacturerID();
					// The manufacturer id is upper-cased with Locale.US, so the comparison does
					// not depend on the default locale.
					if ((manufacturerID != null) && (manufacturerID.toUpperCase(Locale.US).indexOf("UTIMACO") != -1)) {
						isUtimaco = true;
					}
				}
			}
		} catch (Exception ex) {
			// Any failure means the token is not treated as a Utimaco token.
		}
		return isUtimaco;
	}

	/**
	 * Create a new empty KeyStore instance. Before using this instance it has to be loaded via KeyStore.load(InputStream,
	 * char[]). This method will use the current active token if available.
	 */
	public TokenKeyStoreSpi() {
	}

	/**
	 * Create a KeyStore instance from the given TokenManager.
	 * 
	 * @param manager
	 *            The TokenManager.
	 * @exception NullPointerException
	 *                If the argument <em>manager</em> is <em>null</em>.
	 */
	public TokenKeyStoreSpi(final TokenManager manager) {
		if (manager == null) {
			throw new NullPointerException("Argument \"tokenManager\" must not be null");
		}
		this.tokenManager_ = manager;
		initialize();
	}

	/**
	 * Increment the given byte array.
	 * 
	 * @param a
	 *            The array to be incremented.
	 */
	private static final void incrementByteArray(final byte[] a) {
		int index = a.length - 1;
		while ((index >= 0) && (++(a[index]) == 0)) {
			index--;
		}
	}

	/**
	 * Lists all alias names of this keystore.
	 */
	public synchronized Enumeration engineAliases() {

		ensureSupportProvider();

		Set aliases;
		try {
			ensureCurrentTables();

			// The set is cloned so the enumeration returned to the caller is not affected by later
			// reloads or deletions.
			aliases = (Set) aliases_.clone();
		} finally {
			releaseSessions();
		}

		return Collections.enumeration(aliases);
	}

	/**
	 * Check whether the given alias exists in this keystore.
	 * 
	 * @param alias
	 *            The alias name.
	 * @return True if the given alias exists, false otherwise.
	 */
	public synchronized boolean engineContainsAlias(String alias) {

		ensureSupportProvider();

		try {
			ensureCurrentTables();
		} finally {
			releaseSessions();
		}

		// The membership test runs after the sessions are released. It reads only the cached
		// tables, which stay valid until the next refresh.
		return aliases_.contains(alias);
	}

	/**
	 * Delete the entry with the given alias from this keystore and from the token.
	 * 
	 * @param alias
	 *            The alias name.
	 * @exception KeyStoreException
	 *                If there is no entry with the given alias or it could not be deleted.
	 */
	public synchronized void engineDeleteEntry(String alias) throws KeyStoreException {

		if (alias == null) {
			throw new NullPointerException("Argument \"alias\" must not be null.");
		}

		ensureSupportProvider();

		// This runs outside the try block, so a failure to refresh here does not reach the finally
		// that releases sessions.
		ensureCurrentTables();

		if (aliases_.contains(alias)) {
			try {
				ensureWriteSession();
				// One alias can map to both a key and a chain (a key entry), so each table is
				// checked independently.
				if (keyAliasToPkcs11ObjectTable_.containsKey(alias)) {
					deleteKey(alias);
				}
				if (certificateChainAliasToPkcs11ObjectsTable_.containsKey(alias)) {
					// Chain certificates are destroyed on the token only when their label equals
					// the alias (see deleteChertificateChain). Shared issuer certificates carrying
					// other labels survive.
					deleteChertificateChain(alias);
				}
				if (trustedCertificateAliasToPkcs11ObjectTable_.containsKey(alias)) {
					deleteCertificate(alias);
				}
				aliases_.remove(alias);
			} catch (TokenException ex) {
				throw new KeyStoreException(ex.toString());
			} finally {
				releaseSessions();
			}
		} else {
			throw new KeyStoreException("No entry with alias \"" + alias + "\".");
		}
	}

	/**
	 * Return the certificate associated with the given alias.
	 * 
	 * @param alias
	 *            The alias name.
	 * @return The certificate associated with the given alias.
	 */
	public synchronized Certificate engineGetCertificate(String alias) {
		if (alias == null) {
			throw new NullPointerException("Argument \"alias\" must not be null.");
		}

		ensureSupportProvider();

		Certificate signer = null;

		try {
			ensureCurrentTables();

			Certificate[] chain = (Certificate[]) certificateChains_.get(alias);
			// A key entry returns its end-entity certificate. Otherwise the trusted certificate is
			// returned, or null when the alias is unknown.
			if ((chain != null) && (chain.length > 0)) {
				signer = chain[0];
			} else {
				signer = (Certificate) trustedCertificates_.get(alias);
			}
		} finally {
			releaseSessions();
		}
		return signer;
	}

	/**
	 * Returns the alias name of the first keystore entry whose certificate matches the given certificate.
	 * 
	 * This method attempts to match the given certificate with each keystore entry. If the entry being considered is a
	 * trusted certificate entry, the given certificate is compared to that entry's certificate. If the entry being
	 * considered is a key entry, the given certificate is compared to the first element of that entry's certificate chain
	 * (if a chain exists).
	 * 
	 * Returns null if there is no such entry.
	 */
	public synchronized String engineGetCertificateAlias(final Certificate certificate) {
		if (certificate == null) {
			throw new NullPointerException("argument \"certificate\" must not be null");
		}

		ensureSupportProvider();
		String certAlias = null;

		try {
			ensureCurrentTables();

			Enumeration e = certificateChains_.keys();
			String alias = null;
			while (e.hasMoreElements()) {
				alias = e.nextElement().toString();
				Certificate certs[] = (Certificate[]) certificateChains_.get(alias);

				if ((certs != null) && (certs.length > 0)) {
					if (certificate.equals(certs[0])) {
						certAlias = alias;
						break;
					}
				}
			}
			// Key entry chains are searched first, so a certificate present in both returns the
			// key entry's alias.
			if (certAlias == null) {
				e = trustedCertificates_.keys();
				alias = null;
				while (e.hasMoreElements()) {
					alias = e.nextElement().toString();
					Certificate trusted = (Certificate) trustedCertificates_.get(alias);

					if (certificate.equals(trusted)) {
						certAlias = alias;
						break;
					}
				}
			}
		} finally {
			releaseSessions();
		}

		return certAlias;
	}

	/**
	 * Return the certificate chain associated with the given alias.
	 * 
	 * @param alias
	 *            The alias name.
	 * @return The certificate chain of the given alias
	 */
	public synchronized Certificate[] engineGetCertificateChain(String alias) {
		if (alias == null) {
			throw new NullPointerException("Argument \"alias\" must not be null.");
		}

		ensureSupportProvider();

		X509Certificate[] result = null;
		try {
			ensureCurrentTables();

			result = (X509Certificate[]) certificateChains_.get(alias);
			if ((result != null) && (result.length == 0)) {
				// An alias without a chain, or with an empty one, gives null.
				result = null;
			}
		} finally {
			releaseSessions();
		}
		return result;
	}

	/**
	 * Creation dates are not supported by this keystore; always returns null.
	 */
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	/**
	 * Get the key associated with the given key alias. If no key is found, the session is logged in and the tables are
	 * reloaded if needed before looking again. The password is not used.
	 * 
	 * @param alias
	 *            The key alias name.
	 * @param password
	 *            The password for recovering the key.
	 * @return The key associated with the given alias, or null, if the given alias does not exist or identifies a
	 *         certificate entry.
	 */
	public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {

		ensureSupportProvider();

		Key result;
		try {
			ensureCurrentTables();

			// The password argument is never used. Access to keys depends only on the token login
			// state.
			result = (Key) keys_.get(alias);

			// If we have the key stored, return it.
			if (result == null) {
				try {
					// ensure we are still logged in and reload the tables
					// otherwise.
					if (tokenManager_.isTokenPresent()) {
						// If a login actually took place, the cached tables may be missing private
						// objects that were hidden before. Marking them stale forces a full
						// reload. If no login was needed, ensureCurrentTables uses the current
						// tables.
						if (loginSession()) {
							setUpToDate(false);
						}

						ensureCurrentTables();

						result = (Key) keys_.get(alias);
					}
				} catch (TokenException ex) {
					throw new IAIKPkcs11Exception(ex.toString());
				}
			}
		} finally {
			releaseSessions();
		}

		return result;
	}

	/**
	 * Check whether the given alias corresponds to a trusted certificate entry.
	 * 
	 * @param alias
	 *            The alias name.
	 * @return True if the given alias corresponds to a trusted certificate entry, and false otherwise.
	 */
	public synchronized boolean engineIsCertificateEntry(String alias) {

		ensureSupportProvider();

		try {
			ensureCurrentTables();
		} finally {
			releaseSessions();
		}

		return trustedCertificates_.containsKey(alias);
	}

	/**
	 * Check whether the given alias corresponds to a key certificate entry.
	 * 
	 * @param alias
	 *            The alias name.
	 * @return True if the given alias corresponds to a key certificate entry, and false otherwise.
	 */
	public synchronized boolean engineIsKeyEntry(String alias) {

		ensureSupportProvider();

		try {
			ensureCurrentTables();
		} finally {
			releaseSessions();
		}

		// A key entry is either a key or a chain under the alias, because chain and key share one
		// alias.
		return keys_.containsKey(alias) || certificateChains_.containsKey(alias);
	}

	/**
	 * Load the KeyStore from the given InputStream.
	 * 
	 * @param stream
	 *            The InputStream to read the KeyStore from.
	 * @param password
	 *            The password for unlocking this KeyStore.
	 * @exception IOException
	 *                If the store cannot be loaded.
	 * @exception UnsupportedOperationException
	 *                If no IAIKPkcs11 provider was registered as security provider.
	 */
	public synchronized void engineLoad(InputStream stream, char[] password) throws IOException, UnsupportedOperationException {
		if (stream != null) {
			// read provider name for loading the best supported token.
			String providerName = readProviderName(stream);
			int instance = IAIKPkcs11.getProviderInstanceNumber(providerName);
			// Instance numbers start at 1. A name that is not registered gives zero or less.
			if (instance <= 0) {
				throw new IAIKPkcs11Exception("The IAIKPkcs11 provider with the given name does not exist: " + providerName);
			}
			tokenManager_ = IAIKPkcs11.getProviderInstance(instance).getTokenManager();
		} else if (tokenManager_ == null) {
			IAIKPkcs11 provider = IAIKPkcs11.getCurrentProviderInstance();
			if (provider == null) {
				throw new UnsupportedOperationException("Cannot initialize key store. Could not find a IAIKPkcs11 provider.");
			}
			tokenManager_ = provider.getTokenManager();
		}

		if (password != null) {
			try {
				tokenManager_.loginUser(password);
				// The PIN array is kept, not copied, so clearing it afterwards also clears the
				// stored PIN used by engineStore.
				userPIN_ = password;
			} catch (TokenException te) {
				throw new IAIKPkcs11Exception("Failed to login the user with the provided PIN: " + te);
			}
		}
		// Initialize replaces all tables and marks them stale, so a reload reads the token from
		// scratch.
		initialize();
	}

	/**
	 * Assign the given certificate to the given alias in this keystore. An existing trusted certificate with the given
	 * alias is replaced.
	 * 
	 * @param alias
	 *            The alias name.
	 * @param certificate
	 *            The certificate.
	 * @exception KeyStoreException
	 *                If the certificate could not be stored or an existing certificate could not be removed.
	 */
	public synchronized void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
		if (alias == null) {
			throw new NullPointerException("Argument \"alias\" must not be null.");
		}
		if (certificate == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}

		ensureSupportProvider();

		try {
			// The write session is opened and the tables are refreshed, so the existence check
			// below sees the current token contents.
			ensureWriteSession();
			ensureCurrentTables();
			// Ist that certificate already in the keyStore?
			if (trustedCertificates_.containsKey(alias)) {
				// Is object on token?
				iaik.pkcs.pkcs11.objects.Object o = (iaik.pkcs.pkcs11.objects.Object) trustedCertificateAliasToPkcs11ObjectTable_
						.get(alias);
				if (o != null) {
					// Remove certificate from table to avoid confusion.
					trustedCertificates_.remove(alias);
					aliases_.remove(alias);
					try {
						writeSession_.destroyObject(o);
					} catch (TokenException ex) {
						throw new KeyStoreException("Could not remove already existing certificate with this alias: " + ex.toString());
					}
				} else {
					// Remove reference to object from table to avoid confusion.
					trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
				}
			}

			// Create the certificate object and let the entries in the
			// tables refer to it.
			iaik.pkcs.pkcs11.objects.Object cert = createCertificate(certificate, null, alias.toCharArray());
			trustedCertificateAliasToPkcs11ObjectTable_.put(alias, cert);
			trustedCertificates_.put(alias, certificate);
			aliases_.add(alias);
		} catch (TokenException ex) {
			throw new KeyStoreException(ex.toString());
		} finally {
			releaseSessions();
		}
	}

	/**
	 * Assign the given key to the given alias.
	 * <p>
	 * If the given key is already stored in the token, the existing key object is reused and only its label and id are
	 * updated if needed. Keys of another token are copied to this token, other keys are imported.
	 * </p>
	 * If the given alias already exists, the keystore information associated with it is overriden by the given key (and
	 * possibly certificate chain).
	 * 
	 * @param alias
	 *            The alias name.
	 * @param key
	 *            The key to be associated with the alias.
	 * @param protect
	 *            The password for protecting the key (not used).
	 * @param chain
	 *            The certificate chain for the corresponding public key.
	 * @exception KeyStoreException
	 *                If the key or the certificate chain could not be stored.
	 */
	public synchronized void engineSetKeyEntry(String alias, Key key, char[] protect, Certificate[] chain) throws KeyStoreException {
		if (alias == null) {
			throw new NullPointerException("Argument \"alias\" must not be null.");
		}
		if (key == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		ensureSupportProvider();

		try {
			// Logon user on demand.
			ensureWriteSession();
			ensureCurrentTables();

			iaik.x509.X509Certificate signer = null;
			// The chain is arranged so index 0 is the end-entity certificate. That certificate
			// becomes the signer whose key usage limits the new key's attributes, and it is the
			// only chain certificate that receives the key's id.
			iaik.x509.X509Certificate[] internChain = Util.convertCertificateChain(chain);
			if ((internChain != null) && (internChain.length > 0)) {
				iaik.x509.X509Certificate[] arranged = Util.arrangeCertificateChain(internChain, false);
				if ((arranged != null) && (arranged.length > 0)) {
					// Use arranged chain as it is no is ordered correctly!
					internChain = arranged;
				}
				// If given chain is apriori valid, arranging leaves it as it
				// is. That is, signer remains chain[ 0 ].
				signer = internChain[0];
			}

			// Is the alias already in use?
			iaik.pkcs.pkcs11.objects.Object alreadyContainedKey = null;
			boolean contains = false;
			// Ist that key already contained in this key-store?
			if (aliases_.contains(alias)) {
				if (keys_.containsKey(alias)) {
					alreadyContainedKey = (iaik.pkcs.pkcs11.objects.Object) keyAliasToPkcs11ObjectTable_.get(alias);
					contains = true;
				}
				if (certificateChains_.containsKey(alias)) {
					// Existing chain and trusted entries for the alias are always removed. An
					// existing key is kept in alreadyContainedKey so it can be reused or destroyed
					// depending on the new key.
					deleteChertificateChain(alias);
				}
				if (trustedCertificates_.containsKey(alias)) {
					deleteCertificate(alias);
				}
			}

			iaik.pkcs.pkcs11.objects.Key pkcs11key = null;
			if (key instanceof IAIKPKCS11Key) {
				// Check if key was generated on the given token!
				IAIKPKCS11Key iaikKey = (IAIKPKCS11Key) key;
				// A key from this same token is reused instead of re-imported. Only a missing
				// label or id is added, and a session-only key is copied to the token with the
				// TOKEN attribute set.
				if (iaikKey.getTokenManager().getToken().equals(tokenManager_.getToken())) {
					pkcs11key = iaikKey.getKeyObject();

					GenericTemplate template = new GenericTemplate();
					// Set label if needed
					char[] label = pkcs11key.getLabel().getCharArrayValue();
					char[] aliasChars = alias.toCharArray();

					// The label is set only when it differs from the alias. This way a later
					// reload derives the same alias from the label.
					if ((label == null) || (!Arrays.equals(label, aliasChars))) {
						// Need to set new label!
						CharArrayAttribute labelAttr = new CharArrayAttribute(Attribute.LABEL);
						labelAttr.setCharArrayValue(aliasChars);
						template.addAttribute(labelAttr);
					}

					// Set id if needed
					byte[] newID = null;
					byte[] id = pkcs11key.getId().getByteArrayValue();
					// An id is added only when the key has none. The key's existing id is kept
					// because certificates already on the token may be linked to it.
					if (id == null) {
						// Need to add a new ID!
						ByteArrayAttribute idAttr = new ByteArrayAttribute(Attribute.ID);
						newID = generateNewID(null);
						idAttr.setByteArrayValue(newID);
						template.addAttribute(idAttr);
					}

					if (!contains || (alreadyContainedKey == null)) {
						// Handle placing the key on the token.
						if (pkcs11key.getToken().getBooleanValue()) {
							// Key is already on token. Only set attributes if needed
							if (template.getSetAttributes().size() > 0) {
								// Some attribute changed.
								writeSession_.setAttributeValues(pkcs11key, template);
								if (newID != null) {
									// Also refresh id in mirror object
									pkcs11key.getId().setByteArrayValue(newID);
								}
							}
						} else {
							// Need to put key on token.
							BooleanAttribute booleanAttr = new BooleanAttribute(Attribute.TOKEN);
							booleanAttr.setBooleanValue(Boolean.TRUE);
							template.addAttribute(booleanAttr);
							pkcs11key = (iaik.pkcs.pkcs11.objects.Key) writeSession_.copyObject(pkcs11key, template);
						}
					} else {
						// Handle replacing the key on the token!
						if (alreadyContainedKey.equals(pkcs11key)) {
							// Key is already contained in key-store. Only change attributes
							// accordingly
							if (pkcs11key.getToken().getBooleanValue()) {
								if (template.getSetAttributes().size() > 0) {
									writeSession_.setAttributeValues(pkcs11key, template);
									if (newID != null) {
										// Also refresh id in mirror object
										pkcs11key.getId().setByteArrayValue(newID);
									}
								}
							} else {
								// Key is not on card. Create a new key instead.
								BooleanAttribute booleanAttr = new BooleanAttribute(Attribute.TOKEN);
								booleanAttr.setBooleanValue(Boolean.TRUE);
								template.addAttribute(booleanAttr);
								pkcs11key = (iaik.pkcs.pkcs11.objects.Key) writeSession_.copyObject(pkcs11key, template);
								// The session object is destroyed only after the token copy
								// exists, so a failed copy leaves the original in place.
								writeSession_.destroyObject(alreadyContainedKey);
							}
							// Check if other half of key pair has to get an updated ID
							if ((pkcs11key instanceof PrivateKey) && (newID != null)) {
								// Private Key matching to public key
								PublicKey publicKey = (PublicKey) findCoreespondingKey(pkcs11key);

								if ((publicKey != null) && (publicKey.getId().getByteArrayValue() == null)) {
									GenericTemplate pkTemplate = new GenericTemplate();

									// Need to add a new ID!
									ByteArrayAttribute idAttr = new ByteArrayAttribute(Attribute.ID);
									idAttr.setByteArrayValue(newID);
									pkTemplate.addAttribute(idAttr);
									writeSession_.setAttributeValues(publicKey, pkTemplate);
								}
							}
						} else {
							// Destroy old key and place new one!
							writeSession_.destroyObject(alreadyContainedKey);
							// Key is on card?
							if (pkcs11key.getToken().getBooleanValue()) {
								// Key is already on token. Only set attributes if needed
								if (template.getSetAttributes().size() > 0) {
									// Some attribute changed.
									writeSession_.setAttributeValues(pkcs11key, template);
									if (newID != null) {
										// Also refresh id in mirror object
										pkcs11key.getId().setByteArrayValue(newID);
									}
								}
							} else {
								// Need to put key on token.
								BooleanAttribute booleanAttr = new BooleanAttribute(Attribute.TOKEN);
								booleanAttr.setBooleanValue(Boolean.TRUE);
								template.addAttribute(booleanAttr);
								pkcs11key = (iaik.pkcs.pkcs11.objects.Key) writeSession_.copyObject(pkcs11key, template);
							}
						}
					}
				} else {
					// Key of another token: create a copy of it on this token.
					if (contains && (alreadyContainedKey != null)) {
						writeSession_.destroyObject(alreadyContainedKey);
					}
					// A key from another token is rebuilt from its attribute values, with
					// attributes the token sets itself removed. It always gets a new id and the
					// alias as its label.
					iaik.pkcs.pkcs11.objects.Key keyTemplate = createKeyCreationTemplate(iaikKey.getKeyObject());
					byte[] newID = generateNewID(null);
					keyTemplate.getId().setByteArrayValue(newID);
					keyTemplate.getLabel().setCharArrayValue(alias.toCharArray());
					pkcs11key = (iaik.pkcs.pkcs11.objects.Key) writeSession_.createObject(keyTemplate);
				}

				IAIKPKCS11Key tokenKey;
				if (pkcs11key instanceof PrivateKey) {
					tokenKey = IAIKPKCS11PrivateKey.create(tokenManager_, (PrivateKey) pkcs11key);
				} else if (pkcs11key instanceof PublicKey) {
					tokenKey = IAIKPKCS11PublicKey.create(tokenManager_, (PublicKey) pkcs11key);
				} else if (pkcs11key instanceof SecretKey) {
					tokenKey = IAIKPKCS11SecretKey.create(tokenManager_, (SecretKey) pkcs11key);
				} else {
					throw new KeyStoreException("Unknown key type: " + pkcs11key.getClass().getName());
				}
				keyAliasToPkcs11ObjectTable_.put(alias, pkcs11key);
				keys_.put(alias, tokenKey);
				aliases_.add(alias);
			} else {
				// Remove old key if to be overriden
				if (contains && (alreadyContainedKey != null)) {
					writeSession_.destroyObject(alreadyContainedKey);
				}

				// Need to create a key. First generate new ID.
				byte[] newID = generateNewID(null);

				String algorithm;
				Key tokenKey;
				if (key instanceof java.security.PrivateKey) {
					PrivateKey tTemplate = new PrivateKey();

					tTemplate.getToken().setBooleanValue(Boolean.TRUE);
					tTemplate.getId().setByteArrayValue(newID);
					tTemplate.getLabel().setCharArrayValue(alias.toCharArray());
					// Imported private and secret keys are marked private and sensitive. Public
					// keys are left at the token defaults.
					tTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
					tTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

					KeySpec keySpec;
					algorithm = key.getAlgorithm();

					keySpec = createPrivateKeySpec(key);
					// Tokens whose manufacturer id matches the check above receive only the sign
					// flag for DSA private keys. The key usage and mechanism based attributes are
					// skipped for them.
					if ((keySpec instanceof DSAPrivateKeySpec) && isUtimacoToken(tokenManager_)) {
						// Handle the Utimaco exception where you have to set sign to true for a DSA private key!!!
						tTemplate.getSign().setBooleanValue(Boolean.TRUE);
					} else {
						// This can return null for algorithms not listed there, and
						// setKeyAttributes then falls back to key usage alone, or to enabling all
						// operations.
						MechanismInfo mechInfo = getMechanismFeaturesSupport(algorithm);
						setKeyAttributes(tTemplate, signer, mechInfo);
					}

					PKCS11KeySpec tKeySpec = new PKCS11KeySpec(keySpec, tTemplate);
					// The key is created through the provider's KeyFactory with the user role, so
					// it is written under the logged-in write session state.
					tKeySpec.setUseUserRole(true);

					tKeySpec.setTokenManager(tokenManager_);
					KeyFactory factory = KeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName());
					tokenKey = factory.generatePrivate(tKeySpec);

				} else if (key instanceof java.security.PublicKey) {
					PublicKey tTemplate = new PublicKey();

					tTemplate.getToken().setBooleanValue(Boolean.TRUE);
					tTemplate.getId().setByteArrayValue(newID);
					tTemplate.getLabel().setCharArrayValue(alias.toCharArray());

					KeySpec keySpec;
					algorithm = key.getAlgorithm();

					keySpec = createPublicKeySpec(key);

					if ((keySpec instanceof DSAPublicKeySpec) && isUtimacoToken(tokenManager_)) {
						// Handle the Utimaco exception where you have to set verify to true for a
						// DSA public key!!!
						tTemplate.getVerify().setBooleanValue(Boolean.TRUE);
					} else {
						MechanismInfo mechInfo = getMechanismFeaturesSupport(algorithm);
						setKeyAttributes(tTemplate, signer, mechInfo);
					}
					PKCS11KeySpec tKeySpec = new PKCS11KeySpec(keySpec, tTemplate);
					tKeySpec.setUseUserRole(true);

					tKeySpec.setTokenManager(tokenManager_);
					KeyFactory factory = KeyFactory.getInstance(algorithm, tokenManager_.getProvider().getName());
					tokenKey = factory.generatePublic(tKeySpec);

				} else if (key instanceof javax.crypto.SecretKey) {
					SecretKey tTemplate = new SecretKey();
					tTemplate.getToken().setBooleanValue(Boolean.TRUE);
					tTemplate.getId().setByteArrayValue(newID);
					tTemplate.getLabel().setCharArrayValue(alias.toCharArray());
					tTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
					tTemplate.getSensitive().setBooleanValue(Boolean.TRUE);

					KeySpec keySpec;
					algorithm = key.getAlgorithm();

					keySpec = createSecretKeySpec((javax.crypto.SecretKey) key);
					PKCS11KeySpec tKeySpec = new PKCS11KeySpec(keySpec, tTemplate);
					tKeySpec.setUseUserRole(true);

					tKeySpec.setTokenManager(tokenManager_);

					javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(algorithm, tokenManager_
							.getProvider().getName());
					tokenKey = factory.generateSecret(tKeySpec);
				} else {
					throw new KeyStoreException("Unknown key type: " + key.getClass().getName());
				}
				// The key factory returns a token key object. Its underlying object is stored so
				// deletion and chain ids can reach the token object.
				pkcs11key = ((IAIKPKCS11Key) tokenKey).getKeyObject();
				keyAliasToPkcs11ObjectTable_.put(alias, pkcs11key);
				keys_.put(alias, tokenKey);
				aliases_.add(alias);
			}

			iaik.pkcs.pkcs11.objects.Object[] chainObjects = null;
			if ((internChain != null) && (internChain.length > 0)) {
				// Place the chain in the key store.
				chainObjects = new iaik.pkcs.pkcs11.objects.Object[internChain.length];
				// Only the end-entity certificate carries the key's id, so a reload pairs it with
				// the key. All chain certificates carry the alias label, so
				// deleteChertificateChain removes them later.
				chainObjects[0] = createCertificate(signer, pkcs11key.getId().getByteArrayValue(), alias.toCharArray());
				for (int i = 1; i < internChain.length; i++) {
					chainObjects[i] = createCertificate(internChain[i], null, alias.toCharArray());
				}
				certificateChainAliasToPkcs11ObjectsTable_.put(alias, chainObjects);
				certificateChains_.put(alias, internChain);
			}
		} catch (TokenException ex) {
			throw new KeyStoreException(ex.toString());
		} catch (GeneralSecurityException ex) {
			throw new KeyStoreException(ex.toString());
		} finally {
			releaseSessions();
		}
	}

	/**
	 * Assign the given key (encoded as described in PrivateKeyInfo or EncryptedPrivateKeyInfo in PKCS #8) to the given
	 * alias.
	 * <p>
	 * Since this key store does not support such keys an exception is always thrown!
	 * 
	 * @param alias
	 *            The alias name.
	 * @param protectedKey
	 *            The key (encoded as PrivateKeyInfo or EncryptedPrivateKeyInfo structure following PKCS #8).
	 * @param chain
	 *            The certificate chain for the corresponding public key.
	 * @exception KeyStoreException
	 *                Always.
	 */
	public void engineSetKeyEntry(String alias, byte[] protectedKey, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("TokenKeyStoreSpi does not support storing encrypted keys");
	}

	/**
	 * Get the number of entries in this keystore.
	 * 
	 * @return The number of entries in this keystore.
	 */
	public synchronized int engineSize() {

		ensureSupportProvider();

		try {
			ensureCurrentTables();
		} finally {
			releaseSessions();
		}

		return aliases_.size();
	}

	/**
	 * Set the user PIN of the token to the given password and write the provider name to the given OutputStream, if it is
	 * not null.
	 * 
	 * @param stream
	 *            The OutputStream to write the provider name to.
	 * @param password
	 *            The new user PIN.
	 * @exception IOException
	 *                If the PIN cannot be set or the provider name cannot be written.
	 * @exception NoSuchAlgorithmException
	 *                Declared by KeyStoreSpi.
	 * @exception CertificateException
	 *                Declared by KeyStoreSpi.
	 */
	public synchronized void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
			CertificateException {

		// Handle changed PIN.
		try {
			// This reads the current PIN from userPIN_, which is set only by engineLoad with a
			// non-null password. Without that, the old PIN passed is null.
			ensureWriteSession();
			// Set the new user PIN
			tokenManager_.setUserPIN(writeSession_, userPIN_, password);

			// Write the provider name
			if (stream != null) {
				writeProviderName(tokenManager_.getProvider().getName(), stream);
			}
		} catch (TokenException ex) {
			throw new IOException("Error setting new user PIN: " + ex.toString());
		} finally {
			releaseSessions();
		}
	}

	public TokenManager getTokenManager() {
		return tokenManager_;
	}

	/**
	 * Checks if this keystore type instance is supported by the provided token. Returns always true.
	 * 
	 * @param manager
	 *            The token manager.
	 * @return True if this keystore is supported. false otherwise.
	 */
	public boolean isSupportedBy(final TokenManager manager) {
		// Always supported.
		return true;
	}

	/**
	 * Delete the key with the given alias from this KeyStore. The key object is destroyed on the token if no other alias
	 * refers to it.
	 * 
	 * @param alias
	 *            The alias to be deleted.
	 * @exception TokenException
	 *                If the PKCS # 11 token operation failed.
	 */
	protected synchronized void deleteKey(String alias) throws TokenException {
		if (alias != null) {
			iaik.pkcs.pkcs11.objects.Object keyToDelete = (iaik.pkcs.pkcs11.objects.Object) keyAliasToPkcs11ObjectTable_
					.get(alias);
			if (keyToDelete != null) {
				keyAliasToPkcs11ObjectTable_.remove(alias);
				// Delete from token if it is not referred to anymore.
				if (!keyAliasToPkcs11ObjectTable_.contains(keyToDelete)) {
					writeSession_.destroyObject(keyToDelete);
				}
			}
			keys_.remove(alias);
		}
	}

	/**
	 * Delete the certificate chain with the given alias from this KeyStore. Only certificate objects whose label equals the
	 * alias are destroyed on the token.
	 * 
	 * @param alias
	 *            The alias to be deleted.
	 * @exception TokenException
	 *                If the PKCS # 11 token operation failed.
	 */
	protected synchronized void deleteChertificateChain(String alias) throws TokenException {
		if (alias != null) {
			iaik.pkcs.pkcs11.objects.Object[] toDelete = (iaik.pkcs.pkcs11.objects.Object[]) certificateChainAliasToPkcs11ObjectsTable_
					.get(alias);
			if (toDelete != null) {
				for (int i = 0; i < toDelete.length; i++) {
					if (toDelete[i] != null) {
						// Delete only when the label equals the alias name.
						char[] label = ((Storage) toDelete[i]).getLabel().getCharArrayValue();
						// The label test limits destruction to certificates this alias created or
						// owns. An issuer certificate reused across chains usually has a different
						// label and is kept.
						if ((label != null) && alias.equals(new String(label))) {
							writeSession_.destroyObject(toDelete[i]);
						}
					}
				}
				certificateChainAliasToPkcs11ObjectsTable_.remove(alias);
			}
			certificateChains_.remove(alias);
		}
	}

	/**
	 * Delete the certificate with the given alias from the PKCS # 11 token and from this KeyStore.
	 * 
	 * @param alias
	 *            The alias to be deleted.
	 * @exception TokenException
	 *                If the PKCS # 11 token operation failed.
	 */
	protected synchronized void deleteCertificate(String alias) throws TokenException {
		if (alias != null) {
			iaik.pkcs.pkcs11.objects.Object toDelete = (iaik.pkcs.pkcs11.objects.Object) trustedCertificateAliasToPkcs11ObjectTable_
					.get(alias);
			if (toDelete != null) {
				writeSession_.destroyObject(toDelete);
				trustedCertificateAliasToPkcs11ObjectTable_.remove(alias);
			}
			trustedCertificates_.remove(alias);
		}
	}

	/**
	 * Create a certificate object on the PKCS #11 token, which corresponds to the given certificate.
	 * 
	 * @param certificate
	 *            The certificate for which an object should be created.
	 * @param id
	 *            The id to be assigned to the new certificate or <em>null</em> for no id.
	 * @param label
	 *            The label to be assigned to the new certificate or <em>null</em> for a default label.
	 * @return The object created.
	 * @exception KeyStoreException
	 *                If creating the object failed or any argument is insufficient for this method.
	 * @exception NullPointerException
	 *                If the given certificate is <em>null</em>.
	 */
	protected synchronized iaik.pkcs.pkcs11.objects.Object createCertificate(Certificate certificate, byte[] id, char[] label)
			throws KeyStoreException {
		if (certificate == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}

		try {
			ensureWriteSession();
		} catch (TokenException ex) {
			throw new KeyStoreException(ex.toString());
		}

		iaik.pkcs.pkcs11.objects.Object result = null;
		try {
			if (certificate instanceof X509Certificate) {
				X509Certificate x509Certificate;

				if (certificate instanceof iaik.x509.X509Certificate) {
					x509Certificate = (iaik.x509.X509Certificate) certificate;
				} else {
					x509Certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
				}

				X509PublicKeyCertificate cert = new X509PublicKeyCertificate();
				// The serial number is stored DER-encoded as an INTEGER. The attribute certificate
				// branch stores only the raw two's-complement bytes, without a tag or length.
				byte[] serialNumber = DerCoder.encode(new INTEGER(x509Certificate.getSerialNumber()));
				Name subjectName = (Name) x509Certificate.getSubjectDN();
				Name issuerName = (Name) x509Certificate.getIssuerDN();
				if (label == null) {
					// Default alias.
					String subjectCN = subjectName.getRDN(ObjectID.commonName);
					String issuerCN = issuerName.getRDN(ObjectID.commonName);

					// Default label example: subject CN "Alice" and issuer CN "CA1" give "Alice's
					// CA1 Certificate". Without an issuer CN it is "Alice's Certificate". A
					// subject without a CN yields "null's ...".
					label = (subjectCN + "'s " + ((issuerCN != null) ? (issuerCN + " ") : "") + "Certificate").toCharArray();
				}

				cert.getToken().setBooleanValue(Boolean.TRUE);
				// Certificates are always stored as public token objects, so they are listed even
				// when the session is not logged in.
				cert.getPrivate().setBooleanValue(Boolean.FALSE);
				cert.getLabel().setCharArrayValue(label);
				if (id != null) {
					cert.getId().setByteArrayValue(id);
				}
				byte[] encodedSubject = subjectName.getEncoded();
				cert.getSubject().setByteArrayValue(encodedSubject);
				byte[] encodedIssuer = issuerName.getEncoded();
				cert.getIssuer().setByteArrayValue(encodedIssuer);
				cert.getSerialNumber().setByteArrayValue(serialNumber);
				cert.getValue().setByteArrayValue(x509Certificate.getEncoded());
				result = writeSession_.createObject(cert);
			} else if (certificate instanceof AttributeCertificate) {
				AttributeCertificate attrCertificate = (AttributeCertificate) certificate;
				X509AttributeCertificate cert = new X509AttributeCertificate();
				byte[] serialNumber = attrCertificate.getSerialNumber().toByteArray();
				if (label == null) {
					// Default alias.
					label = "Attribute Certificate".toCharArray();
				}
				byte[] owner = DerCoder.encode(attrCertificate.getHolder().toASN1Object());
				byte[] acIssuer = DerCoder.encode(attrCertificate.getIssuer().toASN1Object());
				SEQUENCE attributeTypeSequence = new SEQUENCE();

				Enumeration attributes = attrCertificate.getAttributes();

				while (attributes.hasMoreElements()) {
					// Only the attribute type identifiers are collected. The DER encoding of this
					// SEQUENCE fills the attribute types field.
					attributeTypeSequence.addComponent(((iaik.asn1.structures.Attribute) attributes.nextElement()).getType());
				}
				byte[] attributeTypes = DerCoder.encode(attributeTypeSequence);

				cert.getToken().setBooleanValue(Boolean.TRUE);
				cert.getPrivate().setBooleanValue(Boolean.FALSE);
				cert.getLabel().setCharArrayValue(label);
				cert.getOwner().setByteArrayValue(owner);
				cert.getAcIssuer().setByteArrayValue(acIssuer);
				cert.getSerialNumber().setByteArrayValue(serialNumber);
				cert.getAttrTypes().setByteArrayValue(attributeTypes);
				cert.getValue().setByteArrayValue(attrCertificate.getEncoded());
				result = writeSession_.createObject(cert);
			} else {
				throw new KeyStoreException("Unsupported certificate type: " + certificate.getClass().getName());
			}
		} catch (TokenException ex) {
			throw new KeyStoreException(ex.toString());
		} catch (GeneralSecurityException ex) {
			throw new KeyStoreException(ex.toString());
		}

		return result;
	}

	/**
	 * Find the public/private key for a given private/public key on the token
	 * 
	 * @param key
	 *            The private/public key for which a public/private key should be found.
	 * @return The corresponding public/private. Null, if no matching key was found on the token.
	 * @exception TokenException
	 *                If the PKCS#11 token operation failed.
	 */
	protected synchronized iaik.pkcs.pkcs11.objects.Key findCoreespondingKey(iaik.pkcs.pkcs11.objects.Key key)
			throws TokenException {
		iaik.pkcs.pkcs11.objects.Key mirrorKey = null;

		// Create mirror key.
		if (key instanceof PrivateKey) {
			if (key instanceof RSAPrivateKey) {
				RSAPublicKey template = new RSAPublicKey();
				template.getModulus().setByteArrayValue(((RSAPrivateKey) key).getModulus().getByteArrayValue());
				mirrorKey = template;
			} else if (key instanceof DSAPrivateKey) {
				DSAPublicKey template = new DSAPublicKey();
				template.getBase().setByteArrayValue(((DSAPrivateKey) key).getBase().getByteArrayValue());
				template.getPrime().setByteArrayValue(((DSAPrivateKey) key).getPrime().getByteArrayValue());
				template.getSubprime().setByteArrayValue(((DSAPrivateKey) key).getSubprime().getByteArrayValue());
				mirrorKey = template;
			} else if (key instanceof ECDSAPrivateKey) {
				ECDSAPublicKey template = new ECDSAPublicKey();
				template.getEcdsaParams().setByteArrayValue(((ECDSAPrivateKey) key).getEcdsaParams().getByteArrayValue());
				mirrorKey = template;
			} else if (key instanceof DHPrivateKey) {
				// incrementByteArray treats the array as a big-endian unsigned counter. A byte
				// that wraps to zero carries into the byte to its left. Example: {0x00, 0xFF}
				// becomes {0x01, 0x00}. When every byte is 0xFF, all of them wrap and the array
				// ends as all zeros without any error.
				DHPublicKey template = new DHPublicKey();
				template.getBase().setByteArrayValue(((DHPrivateKey) key).getBase().getByteArrayValue());
				template.getPrime().setByteArrayValue(((DHPrivateKey) key).getPrime().getByteArrayValue());
				mirrorKey = template;
			}
		} else if (key instanceof PublicKey) {
			if (key instanceof RSAPublicKey) {
				RSAPrivateKey template = new RSAPrivateKey();
				template.getModulus().setByteArrayValue(((RSAPublicKey) key).getModulus().getByteArrayValue());
				mirrorKey = template;
			} else if (key instanceof DSAPublicKey) {
				DSAPrivateKey template = new DSAPrivateKey();
				template.getBase().setByteArrayValue(((DSAPublicKey) key).getBase().getByteArrayValue());
				template.getPrime().setByteArrayValue(((DSAPublicKey) key).getPrime().getByteArrayValue());
				template.getSubprime().setByteArrayValue(((DSAPublicKey) key).getSubprime().getByteArrayValue());
				mirrorKey = template;
			} else if (key instanceof ECDSAPublicKey) {
				ECDSAPrivateKey template = new ECDSAPrivateKey();
				template.getEcdsaParams().setByteArrayValue(((ECDSAPublicKey) key).getEcdsaParams().getByteArrayValue());
				mirrorKey = template;
			} else if (key instanceof DHPublicKey) {
				DHPrivateKey template = new DHPrivateKey();
				template.getBase().setByteArrayValue(((DHPublicKey) key).getBase().getByteArrayValue());
				template.getPrime().setByteArrayValue(((DHPublicKey) key).getPrime().getByteArrayValue());
				mirrorKey = template;
			} else if (key instanceof KEAPublicKey) {
				KEAPrivateKey template = new KEAPrivateKey();
				template.getBase().setByteArrayValue(((KEAPublicKey) key).getBase().getByteArrayValue());
				template.getPrime().setByteArrayValue(((KEAPublicKey) key).getPrime().getByteArrayValue());
				template.getSubprime().setByteArrayValue(((KEAPublicKey) key).getSubprime().getByteArrayValue());
				mirrorKey = template;
			}
		}

		iaik.pkcs.pkcs11.objects.Key result = null;
		if (mirrorKey != null) {
			ensureReadSession();
			readSession_.findObjectsInit(mirrorKey);
			// Only the first match is used. The caller must already hold the read session state
			// that makes the object visible.
			iaik.pkcs.pkcs11.objects.Object[] newObjects = readSession_.findObjects(1);
			if (newObjects.length > 0) {
				result = (iaik.pkcs.pkcs11.objects.Key) newObjects[0];
			}
			readSession_.findObjectsFinal();
		}
		return result;
	}

	/**
	 * Get the mechanism features of the supported mechanisms.
	 * 
	 * @param algorithmName
	 *            The algorithm the feature info is needed for.
	 * @exception TokenException
	 *                If listing mechanisms or getting the MechanismInfo failed.
	 */
	protected MechanismInfo getMechanismFeaturesSupport(String algorithmName) throws TokenException {
		MechanismInfo mechInfo = null;
		Token token = tokenManager_.getToken();
		if (token != null) {
			// A mechanism info is OR-combined over all listed mechanisms the token supports. A
			// flag is therefore set when any one of those mechanisms allows that operation. An
			// algorithm not listed here returns null.
			HashSet mechanisms = new HashSet(Arrays.asList(token.getMechanismList()));

			// When the token is absent, or the name matches none of these branches, the result is
			// null. An empty MechanismInfo means none of the listed mechanisms are supported,
			// which turns every feature off.
			if (algorithmName.equalsIgnoreCase("RSA")) {
				mechInfo = new MechanismInfo();
				if (mechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS)));
				}
				if (mechanisms.contains(Mechanism.get(4L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(4L)));
				}
				if (mechanisms.contains(Mechanism.get(5L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(5L)));
				}
				if (mechanisms.contains(Mechanism.get(6L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(6L)));
				}
				if (mechanisms.contains(Mechanism.get(7L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(7L)));
				}
				if (mechanisms.contains(Mechanism.get(8L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(8L)));
				}
				if (mechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_X_509))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_X_509)));
				}
				if (mechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_9796))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_9796)));
				}
				if (mechanisms.contains(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_OAEP)));
				}
			} else if (algorithmName.equalsIgnoreCase("DSA")) {
				mechInfo = new MechanismInfo();
				if (mechanisms.contains(Mechanism.get(17L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(17L)));
				}
				if (mechanisms.contains(Mechanism.get(18L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(18L)));
				}
			} else if (algorithmName.equalsIgnoreCase("DH")) {
				mechInfo = new MechanismInfo();
				if (mechanisms.contains(Mechanism.get(PKCS11Constants.CKM_DH_PKCS_DERIVE))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_DH_PKCS_DERIVE)));
				}
			} else if (algorithmName.equalsIgnoreCase("ECDSA") || algorithmName.equalsIgnoreCase("EC")) {
				mechInfo = new MechanismInfo();
				if (mechanisms.contains(Mechanism.get(4161L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(4161L)));
				}
				if (mechanisms.contains(Mechanism.get(4162L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(4162L)));
				}
				if (mechanisms.contains(Mechanism.get(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE)));
				}
				if (mechanisms.contains(Mechanism.get(PKCS11Constants.CKM_ECDH1_DERIVE))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(PKCS11Constants.CKM_ECDH1_DERIVE)));
				}
				if (mechanisms.contains(Mechanism.get(4178L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(4178L)));
				}
			} else if (algorithmName.equalsIgnoreCase("KEA")) {
				mechInfo = new MechanismInfo();
				if (mechanisms.contains(Mechanism.get(4113L))) {
					mechInfo = mechInfo.or(token.getMechanismInfo(Mechanism.get(4113L)));
				}
			}
		}
		return mechInfo;
	}

	/**
	 * Set the key attributes of a key.
	 * 
	 * @param keyTemplate
	 *            The template for the key information to create on the token.
	 * @param certificate
	 *            The user certificate of the given key.
	 * @param supportedFeatures
	 *            The supported features map of the corresponding KeyStore support provider or null if not supported by
	 *            default.
	 */
	protected void setKeyAttributes(PrivateKey keyTemplate, X509Certificate certificate, MechanismInfo supportedFeatures)
			throws X509ExtensionException, CertificateException {
		if (keyTemplate == null) {
			throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
		}
		KeyUsage usage = null;
		if (certificate != null) {
			// Need a IAIK certificate object... the following will
			// create copy only when not already the case of a PKCS#11
			// returned object.
			iaik.x509.X509Certificate x509Certificate;
			if (certificate instanceof iaik.x509.X509Certificate) {
				x509Certificate = (iaik.x509.X509Certificate) certificate;
			} else {
				x509Certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
			}
			usage = (KeyUsage) x509Certificate.getExtension(KeyUsage.oid);
		}
		// A usage bit enables an operation only if the token also supports it, when supported
		// features are known. Without key usage and without support info, every operation is
		// enabled.
		if (usage != null) {
			// Bit values as returned by KeyUsage.get()
			int us = usage.get();
			if (supportedFeatures == null) {
				// The bit constants are the values returned by KeyUsage.get(). Decrypt is enabled
				// by either of two bits, and unwrap only by the second of them.
				keyTemplate.getDecrypt().setBooleanValue(new Boolean(((us & 8) != 0) || ((us & 4) != 0)));
				keyTemplate.getSign().setBooleanValue(
						new Boolean(((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0)));
				keyTemplate.getSignRecover().setBooleanValue(
						new Boolean(((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0)));
				keyTemplate.getDerive().setBooleanValue(new Boolean((us & 0x10) != 0));
				keyTemplate.getUnwrap().setBooleanValue(new Boolean((us & 4) != 0));
			} else {
				keyTemplate.getDecrypt().setBooleanValue(
						new Boolean((((us & 8) != 0) || ((us & 4) != 0)) && supportedFeatures.isDecrypt()));
				keyTemplate.getSign().setBooleanValue(
						new Boolean((((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0))
								&& supportedFeatures.isSign()));
				keyTemplate.getSignRecover().setBooleanValue(
						new Boolean((((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0))
								&& supportedFeatures.isSignRecover()));
				keyTemplate.getDerive().setBooleanValue(new Boolean((us & 0x10) != 0 && supportedFeatures.isDerive()));
				keyTemplate.getUnwrap().setBooleanValue(new Boolean((us & 4) != 0 && supportedFeatures.isUnwrap()));
			}
		} else {
			// The certificate contains no key usage information --> use the supported
			// features or set all features to true.
			if (supportedFeatures != null) {
				keyTemplate.getSign().setBooleanValue(new Boolean(supportedFeatures.isSign()));
				keyTemplate.getSignRecover().setBooleanValue(new Boolean(supportedFeatures.isSignRecover()));
				keyTemplate.getDecrypt().setBooleanValue(new Boolean(supportedFeatures.isDecrypt()));
				keyTemplate.getDerive().setBooleanValue(new Boolean(supportedFeatures.isDerive()));
				keyTemplate.getUnwrap().setBooleanValue(new Boolean(supportedFeatures.isUnwrap()));
			} else {
				keyTemplate.getSign().setBooleanValue(Boolean.TRUE);
				keyTemplate.getSignRecover().setBooleanValue(Boolean.TRUE);
				keyTemplate.getDecrypt().setBooleanValue(Boolean.TRUE);
				keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
				keyTemplate.getUnwrap().setBooleanValue(Boolean.TRUE);
			}
		}
	}

	/**
	 * Set the key attributes of a key.
	 * 
	 * @param keyTemplate
	 *            The template for the key information to create on the token.
	 * @param certificate
	 *            The user certificate of the given key.
	 * @param supportedFeatures
	 *            The supported features map of the corresponding KeyStore support provider or null if not supported by
	 *            default.
	 */
	protected void setKeyAttributes(PublicKey keyTemplate, X509Certificate certificate, MechanismInfo supportedFeatures)
			throws X509ExtensionException, CertificateException {
		if (keyTemplate == null) {
			throw new NullPointerException("Argument \"keyTemplate\" must not be null.");
		}
		KeyUsage usage = null;
		if (certificate != null) {
			// Need a IAIK certificate object... the following will
			// create copy only when not already the case of a PKCS#11
			// returned object.
			iaik.x509.X509Certificate x509Certificate;
			if (certificate instanceof iaik.x509.X509Certificate) {
				x509Certificate = (iaik.x509.X509Certificate) certificate;
			} else {
				x509Certificate = new iaik.x509.X509Certificate(certificate.getEncoded());
			}
			usage = (KeyUsage) x509Certificate.getExtension(KeyUsage.oid);
		}
		if (usage != null) {
			// Bit values as returned by KeyUsage.get()
			int us = usage.get();
			if (supportedFeatures == null) {
				// Public key attributes mirror the private ones: encrypt, verify, verify-recover
				// and wrap use the same bits as decrypt, sign, sign-recover and unwrap.
				keyTemplate.getEncrypt().setBooleanValue(new Boolean((us & 8) != 0));
				keyTemplate.getVerify().setBooleanValue(
						new Boolean(((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0)));
				keyTemplate.getVerifyRecover().setBooleanValue(
						new Boolean(((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0)));
				keyTemplate.getDerive().setBooleanValue(new Boolean((us & 0x10) != 0));
				keyTemplate.getWrap().setBooleanValue(new Boolean((us & 4) != 0));
			} else {
				keyTemplate.getEncrypt().setBooleanValue(new Boolean((us & 8) != 0 && supportedFeatures.isEncrypt()));
				keyTemplate.getVerify().setBooleanValue(
						new Boolean((((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0))
								&& supportedFeatures.isVerify()));
				keyTemplate.getVerifyRecover().setBooleanValue(
						new Boolean((((us & 1) != 0) || ((us & 0x20) != 0) || ((us & 0x40) != 0) || ((us & 2) != 0))
								&& supportedFeatures.isVerifyRecover()));
				keyTemplate.getDerive().setBooleanValue(new Boolean((us & 0x10) != 0 && supportedFeatures.isDerive()));
				keyTemplate.getWrap().setBooleanValue(new Boolean((us & 4) != 0 && supportedFeatures.isWrap()));
			}
		} else {
			// The certificate contains no key usage information --> use the supported
			// features or set all features to true.
			if (supportedFeatures != null) {
				keyTemplate.getVerify().setBooleanValue(new Boolean(supportedFeatures.isVerify()));
				keyTemplate.getVerifyRecover().setBooleanValue(new Boolean(supportedFeatures.isVerifyRecover()));
				keyTemplate.getEncrypt().setBooleanValue(new Boolean(supportedFeatures.isEncrypt()));
				keyTemplate.getDerive().setBooleanValue(new Boolean(supportedFeatures.isDerive()));
				keyTemplate.getWrap().setBooleanValue(new Boolean(supportedFeatures.isWrap()));
			} else {
				keyTemplate.getVerify().setBooleanValue(Boolean.TRUE);
				keyTemplate.getVerifyRecover().setBooleanValue(Boolean.TRUE);
				keyTemplate.getEncrypt().setBooleanValue(Boolean.TRUE);
				keyTemplate.getDerive().setBooleanValue(Boolean.TRUE);
				keyTemplate.getWrap().setBooleanValue(Boolean.TRUE);
			}
		}
	}

	/**
	 * Create a suitable key spec from the given key type
	 * <P>
	 * Supported keys are RSA, DSA, EC and DH private keys. For other private keys, just override this method
	 * <P>
	 * 
	 * @param key
	 *            The key instance to create the key spec from.
	 * @return The new key spec created from the given key.
	 */
	protected KeySpec createPrivateKeySpec(Key key) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException,
			KeyStoreException {

		if (key == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		String algorithm = key.getAlgorithm();

		Class clazz = null;
		if (algorithm.equalsIgnoreCase("RSA")) {
			if (key instanceof RSAPrivateCrtKey) {
				// The spec classes are loaded lazily and cached in static fields, so a missing JCE
				// class fails only when that algorithm is actually used. The unsynchronized
				// caching can load a class twice, which gives the same result.
				if (rsaPrivateCrtKeySpecClass == null) {
					rsaPrivateCrtKeySpecClass = loadClass("java.security.spec.RSAPrivateCrtKeySpec");
				}
				clazz = rsaPrivateCrtKeySpecClass;
			} else {
				if (rsaPrivateKeySpecClass == null) {
					rsaPrivateKeySpecClass = loadClass("java.security.spec.RSAPrivateKeySpec");
				}
				clazz = rsaPrivateKeySpecClass;
			}
		} else if (algorithm.equalsIgnoreCase("DSA")) {
			if (dsaPrivateKeySpecClass == null) {
				dsaPrivateKeySpecClass = loadClass("java.security.spec.DSAPrivateKeySpec");
			}
			clazz = dsaPrivateKeySpecClass;
		} else if (algorithm.equalsIgnoreCase("ECDSA") || algorithm.equalsIgnoreCase("EC")) {
			// EC keys are exported as PKCS#8 encoded specs. RSA, DSA and DH use parameter specs
			// instead.
			if (pkcs8EncodedKeySpecClass == null) {
				pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec");
			}
			clazz = pkcs8EncodedKeySpecClass;
		} else if (algorithm.equalsIgnoreCase("DH")) {
			// DH private keys are JCE-specific!
			if (dhPrivateKeySpecClass == null) {
				dhPrivateKeySpecClass = loadClass("javax.crypto.spec.DHPrivateKeySpec");
			}
			clazz = dhPrivateKeySpecClass;
		} else {
			throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
		}

		return createKeySpec(key, clazz);
	}

	/**
	 * Create a suitable key spec from the given key type
	 * <P>
	 * Supported keys are RSA, DSA, EC and DH public keys. For other public keys, just override this method
	 * <P>
	 * 
	 * @param key
	 *            The key instance to create the key spec from.
	 * @return The new key spec created from the given key.
	 */
	protected KeySpec createPublicKeySpec(Key key) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeySpecException,
			KeyStoreException {

		if (key == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		String algorithm = key.getAlgorithm();

		Class clazz = null;
		if (algorithm.equalsIgnoreCase("RSA")) {
			if (rsaPublicKeySpecClass == null) {
				rsaPublicKeySpecClass = loadClass("java.security.spec.RSAPublicKeySpec");
			}
			clazz = rsaPublicKeySpecClass;
		} else if (algorithm.equalsIgnoreCase("DSA")) {
			if (dsaPublicKeySpecClass == null) {
				dsaPublicKeySpecClass = loadClass("java.security.spec.DSAPublicKeySpec");
			}
			clazz = dsaPublicKeySpecClass;
		} else if (algorithm.equalsIgnoreCase("ECDSA") || algorithm.equalsIgnoreCase("EC")) {
			if (x509EncodedKeySpecClass == null) {
				x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec");
			}
			clazz = x509EncodedKeySpecClass;
		} else if (algorithm.equalsIgnoreCase("DH")) {
			// DH public keys are JCE-specific!
			if (dhPublicKeySpecClass == null) {
				dhPublicKeySpecClass = loadClass("javax.crypto.spec.DHPublicKeySpec");
			}
			clazz = dhPublicKeySpecClass;
		} else {
			throw new KeyStoreException("No means to convert key of algorithm: " + algorithm);
		}

		return createKeySpec(key, clazz);
	}

	/**
	 * Create a suitable key spec from the given key type
	 * 
	 * @param key
	 *            The key to create the key spec from.
	 * @param keySpecClass
	 *            The class instance of the wanted key specification.
	 * @return The new key spec created from the given key.
	 */
	protected KeySpec createKeySpec(Key key, Class keySpecClass) throws NoSuchProviderException, NoSuchAlgorithmException,
			InvalidKeySpecException, KeyStoreException {

		if (key == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		if (keySpecClass == null) {
			throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
		}

		KeyFactory factory;
		try {
			factory = (supportProviderName_ != null) ? KeyFactory.getInstance(key.getAlgorithm(), supportProviderName_)
					: KeyFactory.getInstance(key.getAlgorithm());
		} catch (NoSuchAlgorithmException ex) {
			// If the support provider lacks the algorithm or does not exist, any installed
			// provider is used instead. The secret key path below has no such fallback.
			factory = KeyFactory.getInstance(key.getAlgorithm());
		} catch (NoSuchProviderException ex) {
			factory = KeyFactory.getInstance(key.getAlgorithm());
		}

		return factory.getKeySpec(key, keySpecClass);
	}

	/**
	 * Create a suitable key spec from the given key type
	 * <P>
	 * Supported keys are DES, DESede, and generic secret keys, and subclasses of them. For other secret keys, just override
	 * this method
	 * <P>
	 * 
	 * @param key
	 *            The key instance to create the key spec from.
	 * @return The new key spec created from the given key.
	 */
	protected KeySpec createSecretKeySpec(javax.crypto.SecretKey key) throws NoSuchProviderException, NoSuchAlgorithmException,
			InvalidKeySpecException, KeyStoreException {

		if (key == null) {
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		String algorithm = key.getAlgorithm();

		Class clazz = null;
		if (algorithm.equalsIgnoreCase("DESede")) {
			if (desedeKeySpecClass == null) {
				desedeKeySpecClass = loadClass("javax.crypto.spec.DESedeKeySpec");
			}
			clazz = desedeKeySpecClass;
		} else if (algorithm.equalsIgnoreCase("DES")) {
			if (desKeySpecClass == null) {
				desKeySpecClass = loadClass("javax.crypto.spec.DESKeySpec");
			}
			clazz = desKeySpecClass;
		} else {
			// For general secret key, use generic SecretKeySpec:
			if (secretKeySpecClass == null) {
				secretKeySpecClass = loadClass("javax.crypto.spec.SecretKeySpec");
			}
			clazz = secretKeySpecClass;
		}

		javax.crypto.SecretKeyFactory factory;
		factory = (supportProviderName_ != null) ? javax.crypto.SecretKeyFactory.getInstance(algorithm, supportProviderName_)
				: javax.crypto.SecretKeyFactory.getInstance(algorithm);

		return factory.getKeySpec(key, clazz);
	}

	/**
	 * Create a key object for key creation based on the given key template. This methods sets the present flags of
	 * attributes that cannot be set on key creation to false. You may override this method to add further sanity checks
	 * on derived keyinfos.
	 * 
	 * @param baseKey
	 *            The mirror key, to create the key template from.
	 * @return The new key template for key creation.
	 */
	protected iaik.pkcs.pkcs11.objects.Key createKeyCreationTemplate(iaik.pkcs.pkcs11.objects.Key baseKey) {

		if (baseKey == null) {
			throw new NullPointerException("Argument \"baseKey\" must not be null.");
		}

		iaik.pkcs.pkcs11.objects.Key template = (iaik.pkcs.pkcs11.objects.Key) baseKey.clone();
		// Attributes the token sets itself, such as the key generation mechanism and the local
		// flag, are marked not present so the token does not reject the creation template.
		template.getKeyGenMechanism().setPresent(false);
		template.getLocal().setPresent(false);

		if (template instanceof PrivateKey) {
			PrivateKey tTemplate = (PrivateKey) template;
			tTemplate.getAuthPinFlags().setPresent(false);
			tTemplate.getAlwaysSensitive().setPresent(false);
			tTemplate.getNeverExtractable().setPresent(false);

			if (template instanceof DHPrivateKey) {
				DHPrivateKey tDHTemplate = (DHPrivateKey) template;
				tDHTemplate.getValueBits().setPresent(false);
			}
		} else if (template instanceof PublicKey) {
			if (template instanceof RSAPublicKey) {
				RSAPublicKey tRSATemplate = (RSAPublicKey) template;
				tRSATemplate.getModulusBits().setPresent(false);
			}
		} else if (template instanceof SecretKey) {
			SecretKey tTemplate = (SecretKey) template;
			tTemplate.getAlwaysSensitive().setPresent(false);
			tTemplate.getNeverExtractable().setPresent(false);

			// VALUE_LEN may be missing from some secret key types, hence the lookup in the
			// attribute table.
			Attribute attribute = (Attribute) tTemplate.getAttributeTable().get(Attribute.VALUE_LEN);
			if (attribute != null) {
				attribute.setPresent(false);
			}
		}

		return template;
	}

	/**
	 * Create a new ID attribute. This method increments the suggested or last generated id until no object with this id
	 * exists on the token.
	 * 
	 * @param suggestedID
	 *            A new ID value suggested by the user.
	 * @exception TokenException
	 *                If anything with the Token failed.
	 */
	protected synchronized byte[] generateNewID(byte[] suggestedID) throws TokenException {
		byte[] newID;
		if ((suggestedID != null) && (suggestedID.length > 0)) {
			newID = suggestedID;
		} else {
			if (lastNewID_ == null) {
				newID = new byte[20];
			} else {
				// This reuses the same array object as lastNewID_, so the id returned earlier (and
				// possibly stored in a template) is incremented in place on the next call. Callers
				// that keep a returned id must not rely on it staying unchanged after another
				// call.
				newID = lastNewID_;
			}
		}

		GenericTemplate template = new GenericTemplate();
		ByteArrayAttribute idAttr = new ByteArrayAttribute(Attribute.ID);
		idAttr.setByteArrayValue(newID);
		template.addAttribute(idAttr);

		// Brute-Force search for the newID.
		boolean done = false;
		while (!done) {
			iaik.pkcs.pkcs11.objects.Object[] objects;
			// The id is incremented before the first search, so a suggested id is never used as
			// given. The first id ever tried is the 20-byte zero array plus one. The array is
			// modified in place, which means a caller's suggestedID array is also changed.
			incrementByteArray(newID);
			// The template holds a reference to newID, so every increment changes the id searched
			// for without rebuilding the template.
			writeSession_.findObjectsInit(template);
			objects = writeSession_.findObjects(1);
			writeSession_.findObjectsFinal();
			// The loop ends only when no object on the token has this id. The search uses the
			// write session, so the caller must have opened it with ensureWriteSession().
			done = objects.length == 0;
		}
		lastNewID_ = newID;

		return lastNewID_;
	}

	/**
	 * Ensure that the internal tables are up to date.
	 */
	protected synchronized void ensureCurrentTables() throws IAIKPkcs11Exception {
		refreshTables();
	}

	/**
	 * Refresh the internal tables. The tables are cleared if no token is present and reloaded if they are not up to date.
	 */
	synchronized final void refreshTables() throws IAIKPkcs11Exception {
		try {
			if (tokenManager_.isTokenPresent()) {
				// Tables are cleared before reloading so entries from a previous load never mix
				// with the new ones. If updateTables fails, the tables stay empty and the
				// up-to-date flag stays false, so the next call tries again.
				if (!isUpToDate()) {
					clearTables();
					ensureReadSession();
					updateTables();
				}
			} else {
				// With no token present the store reports no entries. Clearing infoOfRecentToken_
				// makes the next inserted token always count as a change.
				clearTables();
				infoOfRecentToken_ = null;
			}
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Ensure that the read session is opened.
	 */
	protected synchronized void ensureReadSession() throws TokenException, IAIKPkcs11Exception {
		if (readSession_ == null) {
			openReadSession();
		}
		// The read session is logged in only when keys are not loaded on demand. Otherwise private
		// objects stay hidden until engineGetKey logs in and reloads.
		if (useUserSession_) {
			loginSession();
		}
	}

	/**
	 * Ensure that the write session is opened.
	 */
	protected synchronized void ensureWriteSession() throws TokenException, IAIKPkcs11Exception {
		if (writeSession_ == null) {
			openWriteSession();
		}
		// A write session is always logged in, regardless of useUserSession_, because objects are
		// created and destroyed through it.
		loginSession();
	}

	/**
	 * Release the (open) read and write sessions.
	 */
	protected synchronized void releaseSessions() {
		if (readSession_ != null) {
			if (readSession_ != writeSession_) {
				tokenManager_.disposeSession(readSession_);
			}
			readSession_ = null;
		}
		if (writeSession_ != null) {
			tokenManager_.disposeSession(writeSession_);
			writeSession_ = null;
		}
	}

	/**
	 * Create an alias name for the given object. Use a numbering scheme to ensure that this alias is unique within the given
	 * aliases set. The set is not modified.
	 * 
	 * @param pkcs11Object
	 *            The object the alias should be created for.
	 * @param usedAliases
	 *            The aliases already in use. The created alias will be unique within this set.
	 * @exception NullPointerException
	 *                If the argument pkcs11Object or <em>usedAliases</em> is <em>null</em>.
	 */
	protected synchronized String createUniqueAlias(final iaik.pkcs.pkcs11.objects.Object pkcs11Object, final Set usedAliases) {
		if (pkcs11Object == null) {
			throw new NullPointerException("Argument \"pkcs11Object\" must not be null.");
		}
		if (usedAliases == null) {
			throw new NullPointerException("Argument \"usedAliases\" must not be null.");
		}

		String baseAlias;
		if (pkcs11Object instanceof Storage) {
			Storage storage = (Storage) pkcs11Object;
			CharArrayAttribute alias = storage.getLabel();
			if (alias != null) {
				char[] aliasChars = alias.getCharArrayValue();
				// A label is preferred, then the object handle, then the object class name.
				// Example: the label "key" already used gives "key(17)" for handle 17, and if that
				// is also used, "key(17)[2]", "key(17)[3]", and so on.
				baseAlias = (aliasChars != null) ? new String(aliasChars) : String.valueOf(pkcs11Object.getObjectHandle());
			} else {
				baseAlias = iaik.pkcs.pkcs11.objects.Object.getObjectClassName((pkcs11Object.getObjectClass().getLongValue()));
			}
		} else {
			baseAlias = iaik.pkcs.pkcs11.objects.Object.getObjectClassName((pkcs11Object.getObjectClass().getLongValue()));
		}

		// Append the object handle if needed.
		if (usedAliases.contains(baseAlias)) {
			// The object class is not unique within this set of aliases.
			StringBuffer tmpAlias = new StringBuffer(baseAlias.length() + 16);
			tmpAlias.append(baseAlias);
			tmpAlias.append('(');
			tmpAlias.append(pkcs11Object.getObjectHandle());
			tmpAlias.append(')');
			baseAlias = tmpAlias.toString();
		}

		// Continue just appending an increasing number. -- Should always be
		// unique then.
		int num = 2;
		String newAlias = baseAlias;
		// The number only grows, so the loop always ends once it reaches an unused name. The set
		// itself is never modified here.
		while (usedAliases.contains(newAlias)) {
			StringBuffer tmpAlias = new StringBuffer(baseAlias.length() + 4);
			tmpAlias.append(baseAlias);
			tmpAlias.append('[');
			tmpAlias.append(num++);
			tmpAlias.append(']');
			newAlias = tmpAlias.toString();
		}

		return newAlias;
	}

	/**
	 * Find all objects on the token.
	 */
	private synchronized List findAllObjects() throws TokenException {
		List allObjects = new ArrayList(2);
		readSession_.findObjectsInit(null);
		try {
			while (true) {
				try {
					iaik.pkcs.pkcs11.objects.Object[] testObjects;
					// Objects are fetched one at a time until an empty batch comes back, which
					// marks the end of the search.
					while ((testObjects = readSession_.findObjects(1)).length != 0) {
						for (int i = 0; i < testObjects.length; i++) {
							allObjects.add(testObjects[i]);
						}
					}
					return allObjects;
				} catch (TokenException ex) {
					// Retry the search as long as the failure wraps an encapsulated exception.
					if (null == ex.getEncapsulatedException()) {
						throw ex;
					}
				}
			}
		} finally {
			readSession_.findObjectsFinal();
		}
	}

	/** checks if the byte array given is already contained in the list. */
	protected boolean contains(List list, byte[] value) {
		for (int i = 0; i < list.size(); i++) {
			if (Arrays.equals((byte[]) list.get(i), value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Find all keys and certificates on the token and fill the internal tables with them. Certificates whose id matches
	 * the id of a private key become certificate chains of that key, the remaining certificates become trusted
	 * certificates.
	 * 
	 * @exception TokenException
	 *                If the PKCS#11 token operation failed.
	 * @exception KeyStoreException
	 *                If a key of unknown type was found.
	 */
	protected synchronized void findKeysAndCertificateTables() throws TokenException, KeyStoreException {
		// Collect all objects.
		List allObjects = findAllObjects();

		// Now find:
		// - All certificate objects
		// - The id's of all private keys
		List privateKeyIDs = new ArrayList();
		IdentityMap installedcertificates = new IdentityMap(8);
		IdentityMap allCertificates = new IdentityMap(8);
		Map subjectToCertificatesMap = new HashMap(8);
		Iterator it = allObjects.iterator();
		while (it.hasNext()) {
			iaik.pkcs.pkcs11.objects.Object tokenObject = (iaik.pkcs.pkcs11.objects.Object) it.next();
			// An attribute certificate is placed in allCertificates but never in
			// subjectToCertificatesMap. Chain building skips it because it is not an
			// X509Certificate, so it always ends up as a trusted certificate entry.
			if (tokenObject instanceof iaik.pkcs.pkcs11.objects.Certificate) {
				if (tokenObject instanceof X509PublicKeyCertificate) {
					X509PublicKeyCertificate cert = (X509PublicKeyCertificate) tokenObject;
					byte[] rawCert = cert.getValue().getByteArrayValue();
					if (rawCert != null) {
						try {
							iaik.x509.X509Certificate x509Cert = new iaik.x509.X509Certificate(new ByteArrayInputStream(rawCert));
							allCertificates.put(x509Cert, cert);
							String subjectRFC2253 = ((Name) x509Cert.getSubjectDN()).getRFC2253String();
							Object oldValue;
							// A subject maps either to a single certificate or to a Vector of
							// certificates. Readers of this map must handle both shapes, as
							// createCertificateChain does.
							if ((oldValue = subjectToCertificatesMap.get(subjectRFC2253)) != null) {
								if (oldValue instanceof iaik.x509.X509Certificate) {
									// just one old certificate existed -> create new value in map
									Vector newVector = new Vector(2);
									newVector.addElement(oldValue);
									newVector.addElement(x509Cert);
									subjectToCertificatesMap.put(subjectRFC2253, newVector);
								} else {
									// vector with more than one value existed
									((Vector) oldValue).addElement(x509Cert);
								}
							} else {
								// first certificate with such a subject
								subjectToCertificatesMap.put(subjectRFC2253, x509Cert);
							}
						} catch (IOException ex) {
							// A certificate that cannot be parsed is reported and skipped. It then
							// appears neither in a chain nor as a trusted certificate, and loading
							// the rest of the token continues.
							IAIKPkcs11.errorStream_.println("Could not create Certificate object: " + ex);
							ex.printStackTrace(IAIKPkcs11.errorStream_);
						} catch (CertificateException ex) {
							IAIKPkcs11.errorStream_.println("Could not create Certificate object: " + ex);
							ex.printStackTrace(IAIKPkcs11.errorStream_);
						} catch (RFC2253NameParserException ex) {
							IAIKPkcs11.errorStream_.println("Could not create Certificate object: " + ex);
							ex.printStackTrace(IAIKPkcs11.errorStream_);
						}
					}
				} else if (tokenObject instanceof X509AttributeCertificate) {
					X509AttributeCertificate attrCert = (X509AttributeCertificate) tokenObject;
					byte[] rawCert = attrCert.getValue().getByteArrayValue();
					// Unlike the public key certificate branch, the raw value is not checked for
					// null here, so a missing value goes straight to the parser.
					try {
						allCertificates.put(new AttributeCertificate(rawCert), attrCert);
					} catch (CertificateException ex) {
						IAIKPkcs11.errorStream_.println("Could not create AttributeCertificate object: " + ex);
						ex.printStackTrace(IAIKPkcs11.errorStream_);
					}
				}
			} else if (tokenObject instanceof PrivateKey) {
				PrivateKey pKey = (PrivateKey) tokenObject;
				privateKeyIDs.add(pKey.getId().getByteArrayValue());
			}
		}
		// The trusted-certificate candidates start as a copy of all parsed certificates. Chain
		// building and key assignment remove entries from this map, and whatever remains
		// afterwards becomes a trusted certificate entry.
		for (Iterator t = allCertificates.values().iterator(); t.hasNext();) {
			Object tmpCert = t.next();
			installedcertificates.put(tmpCert, allCertificates.get(tmpCert));
		}
		// Now fetch all objects by id for installed certificates.
		byte[] id;
		ComparableByteArray comparableID;
		iaik.pkcs.pkcs11.objects.Object certObject;
		iaik.x509.X509Certificate[] certificates;

		// Keep temporary tables in which we will place the chains. This way we do not
		// overwrite a previously set chain of PKCS#11 key objects because the are
		// enumerated in a changing order.
		Hashtable tmpCertificateObjectChains = new Hashtable(allCertificates.size());
		Hashtable tmpCertificateChains = new Hashtable(allCertificates.size());
		Vector certificateVector = new Vector(allCertificates.size());
		certificateVector.addAll(allCertificates.values());
		Hashtable idToChainIndices = new Hashtable();
		int chainCount = 0;
		for (int i = 0, n = certificateVector.size(); i < n; i++) {
			Certificate cert = ((Certificate) certificateVector.elementAt(i));
			if ((cert != null) && ((certObject = (iaik.pkcs.pkcs11.objects.Object) allCertificates.get(cert)) != null)
					&& (cert instanceof iaik.x509.X509Certificate)) {
				iaik.x509.X509Certificate tCert = (iaik.x509.X509Certificate) cert;
				X509PublicKeyCertificate tObject = (X509PublicKeyCertificate) certObject;
				// contains id of giving private key???
				id = tObject.getId().getByteArrayValue();
				if ((id != null) && contains(privateKeyIDs, id)) {
					comparableID = new ComparableByteArray(id);
					// Each matching certificate gets a running index instead of being keyed by id.
					// Several certificates that share one private key id therefore produce
					// separate chains, all collected in the vector for that id.
					Integer chainIndex = new Integer(chainCount++);
					Vector vector;
					// Put is called in both branches, so a new vector is stored the first time an
					// id is seen and an existing vector is simply stored again.
					if ((vector = (Vector) idToChainIndices.get(comparableID)) != null) {
						vector.add(chainIndex);
					} else {
						vector = new Vector(1);
						vector.add(chainIndex);
					}
					idToChainIndices.put(comparableID, vector);
					// Also create and sort chain objects here.
					certificates = createCertificateChain(tCert, subjectToCertificatesMap, tObject.getLabel()
							.getCharArrayValue(), installedcertificates);
					iaik.pkcs.pkcs11.objects.Object[] chainObjects = new iaik.pkcs.pkcs11.objects.Object[certificates.length];
					for (int j = 0; j < certificates.length; j++) {
						chainObjects[j] = (iaik.pkcs.pkcs11.objects.Object) allCertificates.get(certificates[j]);
					}
					// Store in hashtable for further processing.
					tmpCertificateObjectChains.put(chainIndex, chainObjects);
					tmpCertificateChains.put(chainIndex, certificates);
				}
			}
		}

		// Create all keys:
		// Use aliases to keep the order given by the id attributes!
		List publicKeys = new LinkedList();
		List secretKeys = new LinkedList();
		iaik.pkcs.pkcs11.objects.Key key;

		Iterator allObjectsIt = allObjects.iterator();
		while (allObjectsIt.hasNext()) {
			iaik.pkcs.pkcs11.objects.Object nextObject = (iaik.pkcs.pkcs11.objects.Object) allObjectsIt.next();
			if (nextObject instanceof iaik.pkcs.pkcs11.objects.Key) {
				key = (iaik.pkcs.pkcs11.objects.Key) nextObject;
				IAIKPKCS11Key tmpKey;
				Vector keyAliases = null;
				if (key instanceof PrivateKey) {
					PrivateKey pKey = (PrivateKey) key;
					tmpKey = IAIKPKCS11PrivateKey.create(tokenManager_, pKey);
					id = pKey.getId().getByteArrayValue();
					Vector chainIDs;
					// The id entry is removed rather than read, so only the first private key with
					// a given id receives the certificate chains for that id. A second private key
					// with the same id falls through and gets its own alias without a chain.
					if ((id != null) && ((chainIDs = (Vector) idToChainIndices.remove(new ComparableByteArray(id))) != null)) {
						keyAliases = new Vector(1);
						// The private key matched the key id in at least one certificate.
						for (int j = 0, m = chainIDs.size(); j < m; j++) {
							// get certificate chain
							certificates = (iaik.x509.X509Certificate[]) tmpCertificateChains.remove((Integer) chainIDs
									.elementAt(j));
							if ((certificates != null) && (certificates.length > 0)) {
								// build up key-store structure
								iaik.pkcs.pkcs11.objects.Object[] chainObjects = (iaik.pkcs.pkcs11.objects.Object[]) tmpCertificateObjectChains
										.remove((Integer) chainIDs.elementAt(j));
								// The chain alias is derived from the user certificate object's
								// label, not the key's label. The key is then stored under this
								// same alias, which joins the key and its chain into one key
								// entry.
								String certificateChainAlias = createUniqueAlias(chainObjects[0], aliases_);
								keyAliases.add(certificateChainAlias);
								aliases_.add(certificateChainAlias);
								certificateChains_.put(certificateChainAlias, certificates);
								if (chainObjects != null) {
									certificateChainAliasToPkcs11ObjectsTable_.put(certificateChainAlias, chainObjects);
								}
								// Remove user certificate from both certificate maps.
								if (certificates.length > 0) {
									// The user certificate of a chain is removed from both maps,
									// so it is not listed a second time as a trusted certificate.
									// Issuer certificates are removed only when their label
									// matched inside createCertificateChain.
									allCertificates.remove(certificates[0]);
									installedcertificates.remove(certificates[0]);
								}
							}
						}
					}
					// A private key without a matching certificate still gets an alias of its own
					// from its label. A key with chains is stored once under every chain alias, so
					// one token object can sit behind several aliases.
					if (tmpKey != null) {
						if (keyAliases == null) {
							keyAliases = new Vector(1);
							String keyAlias = createUniqueAlias(key, aliases_);
							keyAliases.add(keyAlias);
							aliases_.add(keyAlias);
						}
						for (Iterator aliasesIt = keyAliases.iterator(); aliasesIt.hasNext();) {
							String tAlias = (String) aliasesIt.next();
							keyAliasToPkcs11ObjectTable_.put(tAlias, key);
							keys_.put(tAlias, tmpKey);
						}
					}
				} else if (key instanceof PublicKey) {
					// Public keys are added after all private keys.
					publicKeys.add(key);
				} else if (key instanceof SecretKey) {
					// Secret keys are added after all private keys.
					secretKeys.add(key);
				} else {
					throw new KeyStoreException("Unknown key type: " + key.getClass().getName());
				}
			}
		}

		// Now create all public keys
		for (Iterator pubIt = publicKeys.iterator(); pubIt.hasNext();) {
			PublicKey pKey = (PublicKey) pubIt.next();
			IAIKPKCS11PublicKey tmpKey = IAIKPKCS11PublicKey.create(tokenManager_, pKey);
			String keyAlias = createUniqueAlias(pKey, aliases_);
			keyAliasToPkcs11ObjectTable_.put(keyAlias, pKey);
			keys_.put(keyAlias, tmpKey);
			aliases_.add(keyAlias);
		}

		// Now create all seccret keys
		for (Iterator secIt = secretKeys.iterator(); secIt.hasNext();) {
			SecretKey skey = (SecretKey) secIt.next();
			IAIKPKCS11SecretKey tmpKey = IAIKPKCS11SecretKey.create(tokenManager_, skey);
			String keyAlias = createUniqueAlias(skey, aliases_);
			keyAliasToPkcs11ObjectTable_.put(keyAlias, skey);
			keys_.put(keyAlias, tmpKey);
			aliases_.add(keyAlias);
		}

		Vector installedcertificatesVector = new Vector(installedcertificates.size());
		installedcertificatesVector.addAll(installedcertificates.values());
		// The values are copied into a vector first because the loop removes entries from
		// installedcertificates while walking it.
		for (int i = 0, n = installedcertificatesVector.size(); i < n; i++) {
			final Certificate c = (Certificate) installedcertificatesVector.elementAt(i);
			if (c != null) {
				certObject = (iaik.pkcs.pkcs11.objects.Object) installedcertificates.get(c);
				if (certObject != null) {
					String certificateAlias = createUniqueAlias(certObject, aliases_);
					trustedCertificateAliasToPkcs11ObjectTable_.put(certificateAlias, certObject);
					trustedCertificates_.put(certificateAlias, c);
					aliases_.add(certificateAlias);
				}
				installedcertificates.remove(c);
			}
		}
	}

	/**
	 * Initialize this instance of a TokenKeyStoreSpi object.
	 */
	protected synchronized void initialize() {
		// Setup all tables.
		aliases_ = new HashSet();
		keys_ = new Hashtable();
		certificateChains_ = new Hashtable();
		// All tables are Hashtables or a HashSet guarded by the synchronized methods. Key and
		// chain tables can share aliases, while trusted certificate aliases are separate.
		trustedCertificates_ = new Hashtable();
		keyAliasToPkcs11ObjectTable_ = new Hashtable();
		certificateChainAliasToPkcs11ObjectsTable_ = new Hashtable();
		trustedCertificateAliasToPkcs11ObjectTable_ = new Hashtable();
		// When the provider logs in to the keystore on demand, the read session is not logged in
		// and private objects become visible only after engineGetKey forces a login.
		useUserSession_ = !(tokenManager_.getProvider().isLoginKeystoreOnDemand());
		setUpToDate(false);
		// Registering with the token manager lets it reach this keystore. The tables are loaded
		// lazily on the first access.
		tokenManager_.addKeyStoreReference(this);
	}

	/**
	 * Check if this certificate is an end-user certificate, that is, no basicConstraints extension is present or this
	 * extension states that this is no CA certificate.
	 * 
	 * @param certificate
	 *            The certificate to be checked.
	 * @return True if the given certificate is an end-user certificate, false otherwise.
	 */
	protected boolean isEndUserCertificate(final iaik.x509.X509Certificate certificate) throws CertificateException {
		BasicConstraints basicConstraints;
		try {
			basicConstraints = (BasicConstraints) certificate.getExtension(BasicConstraints.oid);
		} catch (X509ExtensionInitException ex) {
			throw new CertificateException(ex.toString());
		}

		if ((basicConstraints != null) && basicConstraints.ca()) {
			// CA certificate.
			return false;
		}

		return true;
	}

	/**
	 * Create a certification path starting with the given user certificate. Issuer certificates are looked up by subject
	 * name; among several candidates the one whose label matches the given label is preferred. Issuer certificates
	 * selected by label are removed from the given trusted certificates.
	 */
	protected synchronized iaik.x509.X509Certificate[] createCertificateChain(
			final iaik.x509.X509Certificate userCertificate, final Map subjectToCertificatesMap, final char[] label,
			IdentityMap trustedCertificates) {
		if (userCertificate == null) {
			throw new NullPointerException("Argument \"userCertificate\" must not be null.");
		}
		if (subjectToCertificatesMap == null) {
			throw new NullPointerException("Argument \"subjectToCertificatesMap\" must not be null.");
		}

		// Build up the chain as long as proved trustworthy. Stop, when no issuer can
		// be found anymore, or if a root is reached.
		Vector certificateChain = new Vector(4);
		certificateChain.add(userCertificate);

		iaik.x509.X509Certificate actualCertificate = userCertificate;
		iaik.x509.X509Certificate nextCertificate = null;

		// Extend path until out-of trusted roots. However, avoid loops:
		int maxIterations = 100;

		try {
			// Process lower part of the chain. Set correct certificate label on
			// used issuer certificate from the trusted certificates for extending
			// the chain. If not found use anyway...
			Name issuerDN = (Name) actualCertificate.getIssuerDN();

			// The first lookup is made before the loop so the loop condition can test the
			// candidate issuer against the user certificate itself.
			Object issuerCandidates = subjectToCertificatesMap.get(issuerDN.getRFC2253String());
			if (issuerCandidates == null) {
				// No issuer certificate available. Do not extend the chain!
				// nextCertificate == null -> escape while loop
				nextCertificate = null;
			} else {
				if (issuerCandidates instanceof java.util.Vector) {
					boolean foundByLabel = false;
					// select proper trusted certificate by label!
					java.util.Iterator iter = ((java.util.Vector) issuerCandidates).iterator();
					while (iter.hasNext()) {
						iaik.x509.X509Certificate testCert = (iaik.x509.X509Certificate) iter.next();
						X509PublicKeyCertificate tobj = (X509PublicKeyCertificate) trustedCertificates.get(testCert);
						// When several certificates share the issuer subject, the one whose token
						// label equals the user certificate's label is preferred. Otherwise the
						// first one found on the token is used. Arrays.equals treats two null
						// labels as equal.
						if ((tobj != null) && Arrays.equals(label, tobj.getLabel().getCharArrayValue())) {
							// select this certificate
							foundByLabel = true;
							nextCertificate = testCert;
							// remove certificate from trustedCertificates to avoid unecessary calls
							// in further certificate chain lookups.
							trustedCertificates.remove(testCert);
							break;
						}
					}
					if (!foundByLabel) {
						nextCertificate = (iaik.x509.X509Certificate) ((java.util.Vector) issuerCandidates).firstElement();
					}
				} else {
					// A single candidate is used even when its label differs. In that case it
					// stays in trustedCertificates and is also listed as a trusted entry.
					nextCertificate = (iaik.x509.X509Certificate) issuerCandidates;
					X509PublicKeyCertificate tobj = (X509PublicKeyCertificate) trustedCertificates.get(nextCertificate);
					if ((tobj != null) && Arrays.equals(label, tobj.getLabel().getCharArrayValue())) {
						// removeCertificate from trustedCertificates
						trustedCertificates.remove(nextCertificate);
					}
				}
			}

			// The loop ends when no issuer is found, when a certificate is its own issuer (a
			// self-signed root), or after 100 steps. The step limit keeps a cycle of cross-issued
			// certificates from looping forever.
			while ((nextCertificate != null) && !actualCertificate.equals(nextCertificate) // stop at self signed root
					&& (maxIterations-- > 0)) {
				// Validate chain.
				AuthorityKeyIdentifier authKeyID = (AuthorityKeyIdentifier) actualCertificate
						.getExtension(AuthorityKeyIdentifier.oid);
				SubjectKeyIdentifier subKeyID = (SubjectKeyIdentifier) nextCertificate.getExtension(SubjectKeyIdentifier.oid);
				// The issuer is rejected only when both key identifiers are present and differ. If
				// either extension is missing, matching subject and issuer names alone are enough
				// to extend the chain.
				if ((authKeyID != null) && (subKeyID != null)) {
					if (!Arrays.equals(authKeyID.getKeyIdentifier(), subKeyID.get())) {
						// Invalid chain between those two certificates!
						break;
					}
				}
				certificateChain.add(nextCertificate);

				actualCertificate = nextCertificate;

				issuerDN = (Name) actualCertificate.getIssuerDN();

				// Reinit while condition to escape if no other certificate can be chosen.
				nextCertificate = null;

				issuerCandidates = subjectToCertificatesMap.get(issuerDN.getRFC2253String());
				if (issuerCandidates == null) {
					// No issuer certificate available. Do not extend the chain!
					// nextCertificate == null -> escape while loop
					nextCertificate = null;
				} else {
					if (issuerCandidates instanceof java.util.Vector) {

						boolean foundByLabel = false;
						// select proper trusted certificate by label!
						java.util.Iterator iter = ((java.util.Vector) issuerCandidates).iterator();
						while (iter.hasNext()) {
							iaik.x509.X509Certificate testCert = (iaik.x509.X509Certificate) iter.next();
							X509PublicKeyCertificate tobj = (X509PublicKeyCertificate) trustedCertificates.get(testCert);
							if ((tobj != null) && Arrays.equals(label, tobj.getLabel().getCharArrayValue())) {
								// select this certificate
								foundByLabel = true;
								nextCertificate = testCert;
								// remove certificate from trustedCertificates to avoid unecessary
								// calls in further certificate chain lookups.
								trustedCertificates.remove(testCert);
								break;
							}
						}
						if (!foundByLabel) {
							nextCertificate = (iaik.x509.X509Certificate) ((java.util.Vector) issuerCandidates).firstElement();
						}
					} else {
						nextCertificate = (iaik.x509.X509Certificate) issuerCandidates;

						X509PublicKeyCertificate tobj = (X509PublicKeyCertificate) trustedCertificates.get(nextCertificate);
						if ((tobj != null) && Arrays.equals(label, tobj.getLabel().getCharArrayValue())) {
							// removeCertificate from trustedCertificates
							trustedCertificates.remove(nextCertificate);
						}
					}
				}
			}
		} catch (RFC2253NameParserException ex) {
			// A name parse or extension error stops chain building, but whatever chain has been
			// built so far is still returned. The result always contains at least the user
			// certificate.
			ex.printStackTrace(IAIKPkcs11.errorStream_);
		} catch (X509ExtensionException ex) {
			ex.printStackTrace(IAIKPkcs11.errorStream_);
		}

		return (iaik.x509.X509Certificate[]) certificateChain.toArray(new iaik.x509.X509Certificate[certificateChain.size()]);
	}

	/**
	 * Returns true if read protected keys are fetched on demand, that is, the read session is not logged in when loading
	 * the tables.
	 */
	protected synchronized boolean getReadProtectedKeyOnDemand() {
		// "true" is the inverse of useUserSession_.
		if (!useUserSession_) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Set whether read protected keys are fetched on demand. Changing this setting marks the tables as not up to date.
	 */
	protected synchronized void setReadProtectedKeyOnDemand(boolean onDemand) {
		// "true" is the inverse of useUserSession_.
		if (onDemand == useUserSession_) {
			// The flag is stored inverted: on-demand means not using a user session. Tables are
			// invalidated only on an actual change, so unchanged calls do not trigger a reload.
			useUserSession_ = !onDemand;
			setUpToDate(false);
		}
	}

	/**
	 * Open the read session. The write session is reused if it is open.
	 */
	protected synchronized void openReadSession() {
		try {
			// Try to use writeSession for all operations
			readSession_ = (writeSession_ != null) ? writeSession_ : tokenManager_.getSession(false);
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Open a new read-write session.
	 */
	protected synchronized void openWriteSession() {
		try {
			writeSession_ = tokenManager_.getSession(true);
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Read the provider name identifying the best suited token for this key-store.
	 * 
	 * @param input
	 *            The input stream this key-store is loaded from.
	 * @return The provider name read from the stream.
	 * @exception IOException
	 *                If the token name could not be read.
	 */
	protected String readProviderName(InputStream input) throws IOException {

		final int BUFFER_SIZE = 64;
		char[] buffer = new char[BUFFER_SIZE];
		InputStreamReader reader = new InputStreamReader(input, "UTF-8");
		CharArrayWriter writer = new CharArrayWriter(buffer.length);

		int numChars;
		while ((numChars = reader.read(buffer, 0, buffer.length)) >= 0) {
			writer.write(buffer, 0, numChars);
		}
		writer.flush();

		return new String(writer.toCharArray());
	}

	/**
	 * Write the given provider name to the output stream.
	 * 
	 * @param tokenName
	 *            The name of the best suited token.
	 * @param output
	 *            The output stream this key-store is written to.
	 * @exception IOException
	 *                If the token name could not be written.
	 */
	protected void writeProviderName(String tokenName, OutputStream output) throws IOException {

		output.write(tokenName.getBytes("UTF-8"));
	}

	/**
	 * Ensure that the readSession_ is opened and logged in.
	 * 
	 * @return True iff a new authentication was necessary.
	 */
	protected synchronized boolean loginSession() {
		try {
			if (readSession_ == null) {
				openReadSession();
			}

			// Login is always applied to the read session. When the read session is the write
			// session, this also authorizes the writes that ensureWriteSession prepares.
			return tokenManager_.makeAuthorizedSession(readSession_, null);
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Logs out the user from the token via the token manager.
	 */
	protected synchronized void logoutSession() {
		try {
			tokenManager_.logout();
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception(ex.toString());
		}
	}

	/**
	 * Clear all internal tables, including the aliases table.
	 */
	protected synchronized void clearTables() {
		aliases_.clear();
		keys_.clear();
		certificateChains_.clear();
		trustedCertificates_.clear();

		keyAliasToPkcs11ObjectTable_.clear();
		certificateChainAliasToPkcs11ObjectsTable_.clear();
		trustedCertificateAliasToPkcs11ObjectTable_.clear();
	}

	/**
	 * Ensure that the name of the keystore support provider is up to date.
	 */
	protected void ensureSupportProvider() {
		supportProviderName_ = tokenManager_.getProvider().getKeystoreSupportProvider();
	}

	/**
	 * Update all the internal tables from the token.
	 */
	protected synchronized void updateTables() {
		try {
			// Save token information.
			infoOfRecentToken_ = tokenManager_.getToken().getTokenInfo();

			// Find keys and certificates.
			findKeysAndCertificateTables();
			// The flag is set only after a complete, successful scan. Errors are printed instead
			// of thrown, so callers see a partial or empty table rather than an exception.
			setUpToDate(true);
		} catch (KeyStoreException ex) {
			ex.printStackTrace(IAIKPkcs11.errorStream_);
		} catch (TokenException ex) {
			ex.printStackTrace(IAIKPkcs11.errorStream_);
		}
	}

	/**
	 * Checks if the internal tables are still up to date, that is, the flag is set and the token and its free memory have
	 * not changed.
	 * 
	 * @return True iff the internal tables are up to date.
	 */
	protected synchronized boolean isUpToDate() throws TokenException {
		if (isUpToDate_) {
			if (tokenManager_.isTokenPresent()) {
				TokenInfo tokenInfo = tokenManager_.getToken().getTokenInfo();
				// Free memory is compared as well as the token identity, so any object created or
				// destroyed on the same token, even by another application, forces a reload.
				// tokenChanged compares only the identity fields.
				if ((infoOfRecentToken_ == null)
						|| !infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())
						|| !infoOfRecentToken_.getManufacturerID().equals(tokenInfo.getManufacturerID())
						|| !infoOfRecentToken_.getModel().equals(tokenInfo.getModel())
						|| !infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber())
						|| (infoOfRecentToken_.getFreePrivateMemory() != tokenInfo.getFreePrivateMemory())
						|| (infoOfRecentToken_.getFreePublicMemory() != tokenInfo.getFreePublicMemory())) {
					isUpToDate_ = false;
				}
			} else {
				// A table loaded while a token was present is stale once the token is removed.
				if (infoOfRecentToken_ != null) {
					isUpToDate_ = false;
				}
			}
		}

		return isUpToDate_;
	}

	/**
	 * (Re)set the flag that tells if the internal key tables are up to date
	 * 
	 * @param upToDate
	 *            The new up to date flag value.
	 */
	protected void setUpToDate(boolean upToDate) {
		isUpToDate_ = upToDate;
	}

	/**
	 * Checks if the curently available token has changed.
	 * 
	 * @return True iff id of token different from id of recent token.
	 */
	protected synchronized boolean tokenChanged() throws TokenException {
		boolean result = false;

		if (tokenManager_.isTokenPresent()) {
			TokenInfo tokenInfo = tokenManager_.getToken().getTokenInfo();
			if ((infoOfRecentToken_ == null)
					|| !infoOfRecentToken_.getLabel().equals(tokenInfo.getLabel())
					|| !infoOfRecentToken_.getManufacturerID().equals(tokenInfo.getManufacturerID())
					|| !infoOfRecentToken_.getModel().equals(tokenInfo.getModel())
					|| !infoOfRecentToken_.getSerialNumber().equals(tokenInfo.getSerialNumber())) {
				result = true;
			}
		} else {
			if (infoOfRecentToken_ != null) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * This method frees all sessions still opened when no more reference exists to this KeyStoreSpi instance.
	 */
	protected void finalize() throws Throwable {

		if (tokenManager_ != null) {
			// Finalization disposes the sessions in the opposite order from releaseSessions,
			// skipping the write session when it is shared. The sessions may already be null after
			// releaseSessions.
			tokenManager_.disposeSession(readSession_);
			if (readSession_ != writeSession_) {
				tokenManager_.disposeSession(writeSession_);
			}
		}

		super.finalize();
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class rsaPrivateCrtKeySpecClass;
	private static Class rsaPrivateKeySpecClass;
	private static Class dsaPrivateKeySpecClass;
	private static Class pkcs8EncodedKeySpecClass;
	private static Class dhPrivateKeySpecClass;
	private static Class rsaPublicKeySpecClass;
	private static Class dsaPublicKeySpecClass;
	private static Class x509EncodedKeySpecClass;
	private static Class dhPublicKeySpecClass;
	private static Class desedeKeySpecClass;
	private static Class desKeySpecClass;
	private static Class secretKeySpecClass;
}
