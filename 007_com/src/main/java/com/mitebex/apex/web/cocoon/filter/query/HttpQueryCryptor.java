/*
 * Replaces a URL's query string with one parameter (default "_data") whose value is an opaque
 * token, and turns that token back into request parameters. Each session gets a SessionInfo
 * holding a freshly generated key (DESede by default). performEncrypt encrypts the query with that
 * key and stores the ciphertext in the SessionInfo under the hex MD5 of ciphertext plus key; that
 * hex string is the token. Decryption looks the token up in the same session and decrypts it; an
 * unknown token comes back unchanged, which callers read as "not encrypted" and fall back to the
 * raw query string. Entries live in userSessionMap until clearSessionInfo removes them.
 */
package com.mitebex.apex.web.cocoon.filter.query;

import com.mitebex.foundation.utility.StringUtility;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to encrypt/decrypt HTTP query parameters.
 */
public class HttpQueryCryptor {

	private static final String DESEDE_ALGORITHM = "DESede";
	private static final String DEFAULT_QUERY_NAME = "_data";
	private static final String DEFAULT_DELIMITERS = ";&";

	/**
	 * <code>logger</code> - Log instance.
	 */
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * When false, encodeURL returns URLs unchanged. Decryption does not check this flag.
	 */
	private boolean sessionKeyEnabled = true;

	private String queryName = DEFAULT_QUERY_NAME;

	/**
	 * setQueryName keeps this in step with queryName. Calling setQueryNamePrefix directly lets the
	 * two differ, and decryptURL reads the parameter by queryName.
	 */
	private String queryNamePrefix = "?" + DEFAULT_QUERY_NAME + "=";

	/**
	 * Used for both KeyGenerator.getInstance and Cipher.getInstance, so it must name something
	 * both accept.
	 */
	private String algorithm = DESEDE_ALGORITHM;

	// Delimiters Allowed in query string context
	protected String delimiters = DEFAULT_DELIMITERS;

	/**
	 * Maps a session id to its SessionInfo. Every access synchronizes on the map itself.
	 */
	private final HashMap<String, SessionInfo> userSessionMap = new HashMap<>();

	/**
	 * Reads the session.key.enabled system property, if set, to enable or disable session keys.
	 */
	public HttpQueryCryptor() {
		// Read once at construction. An absent or empty property leaves the default true. Any
		// other value except "true" (case-insensitive) gives false, per Boolean.parseBoolean.
		String property = System.getProperty("session.key.enabled");
		if (!StringUtility.isEmptyString(property)) {
			sessionKeyEnabled = Boolean.parseBoolean(property);
		}
	}

	public boolean isSessionKeyEnabled() {
		return sessionKeyEnabled;
	}

	public void setSessionKeyEnabled(boolean sessionKeyEnabled) {
		this.sessionKeyEnabled = sessionKeyEnabled;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Returns the query name
	 * @return queryName The query name
	 */
	public String getQueryName() {
		return queryName;
	}

	public void setQueryName(String queryName) {
		this.queryName = queryName;
		setQueryNamePrefix("?" + queryName + "=");
	}

	/**
	 * Returns the query name prefix (e.g, "?_data=")
	 * @return queryNamePrefix The query name prefix
	 */
	public String getQueryNamePrefix() {
		return queryNamePrefix;
	}

	public void setQueryNamePrefix(String queryNamePrefix) {
		this.queryNamePrefix = queryNamePrefix;
	}

	/**
	 * Gets the delimiters
	 *
	 * @return the delimiters
	 */
	public String getDelimiters() {
		return delimiters;
	}

	/**
	 * Sets the delimiters
	 *
	 * @param theDelimiters
	 *            - the delimiters for the request
	 */
	public void setDelimiters(String theDelimiters) {
		delimiters = theDelimiters;
	}

	/**
	 * Returns true if the given URL is already encoded (i.e., the query string
	 * matches the configured encoding parameter name (queryNamePrefix).
	 *
	 * @param url The fully qualified URL.
	 */
	public boolean isEncoded(String url) {
		// Matches only the "?name=" form, anywhere in the URL. For example, "/p?x=1&_data=abc"
		// does not count as encoded.
		int prefix = url.indexOf(getQueryNamePrefix());
		if (prefix != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Encodes the query string portion of the given URL with the current session-specific encryption key.
	 * The query string portion is returned assigned to the default parameter name (queryNamePrefix).
	 *
	 * @param sessionID
	 *            The current session.
	 * @param url
	 *            The fully qualified URL.
	 * @throws Exception
	 *             If the query string cannot be encoded.
	 */
	public String encodeURL(String sessionID, String url)
			throws Exception {
		if (!isSessionKeyEnabled()) {
			return url;
		} else if (isEncoded(url)) {
			return url;
		}
		// Example: "/app/page?a=1&b=2" splits at '?', "a=1&b=2" is encrypted to token T, and the
		// result is "/app/page?_data=T". Without '?', the text after '#' is encrypted and the '#'
		// is replaced by the prefix. With neither, the URL is returned as is.
		int suffix = url.indexOf('?');
		if (suffix < 0) {
			suffix = url.indexOf('#');
		}
		if (suffix < 0) {
			return url;
		}
		// For a URL ending in '?', the substring is empty. encrypt returns it unchanged, giving
		// "/page?_data=".
		String queryString = encrypt(sessionID, url.substring(suffix + 1));
		return url.substring(0, suffix) + getQueryNamePrefix() + queryString;
	}

	/**
	 * Encodes the query string portion of the given URL with the current session-specific encryption key.
	 * The query string portion is returned assigned to the default parameter name (queryNamePrefix).
	 *
	 * @param sessionID
	 *            The current session.
	 * @param url
	 *            The fully qualified URL.
	 * @throws Exception
	 *             If the query string cannot be encoded.
	 */
	public String encodeRedirectURL(String sessionID, String url)
			throws Exception {
		// Redirect URLs are handled exactly like ordinary URLs.
		return encodeURL(sessionID, url);
	}

	/**
	 * Decrypts a query string and stores parameters in a HashMap. Returns null if there is no query string.
	 *
	 * @param request
	 *            The incoming HTTP request.
	 * @throws Exception
	 *             If the query string cannot be decrypted.
	 */
	public HashMap<String, Object> decryptURL(HttpServletRequest request)
			throws Exception {
		// request.getSession() creates a session if none exists. A token from an earlier session
		// then misses in the new session's store and is returned unchanged.
		String encryptedString = request.getParameter(getQueryName());
		if (encryptedString != null) {
			String sessionID = request.getSession().getId();
			String decodedResult = decrypt(sessionID, encryptedString);
			// Equality is the signal that decryption found nothing, because a token unknown to the
			// session is returned as is.
			if (!encryptedString.equals(decodedResult)) {
				return StringUtility.getRequestMap(decodedResult, delimiters);
			}
		}
		// The fallback parses the raw query string, which in the miss case still contains
		// "_data=T" itself.
		String queryString = request.getQueryString();
		if (queryString != null) {
			return StringUtility.getRequestMap(queryString, delimiters);
		}
		return null;
	}

	/**
	 * Decrypts a query string and returns the decrypted string.
	 * Returns null if there is no query string.
	 *
	 * @param request
	 *            The incoming HTTP request.
	 * @return The decrypted query string.
	 * @throws Exception
	 *             If the query string cannot be decrypted.
	 */
	public String decryptQueryString(HttpServletRequest request) throws Exception {
		// Follows the same miss-detection rule as decryptURL, but returns the string instead of a
		// map.
		String encryptedQueryString = request.getParameter(getQueryName());
		if (encryptedQueryString != null) {
			String decryptedQueryString = decrypt(request.getSession().getId(), encryptedQueryString);
			if (!encryptedQueryString.equals(decryptedQueryString)) {
				return decryptedQueryString;
			}
		}
		return request.getQueryString();
	}

	/**
	 * Returns the encoded string using the encoding algorithm.
	 *
	 * @param sessionID
	 *            the sessionID to encrypt with
	 * @param decryptedString
	 *            the plain text String needing to be encrypted;
	 */
	public String encrypt(String sessionID, String decryptedString) throws Exception {// NOSONAR
		String message = decryptedString;

		if (logger.isDebugEnabled()) {
			logger.debug("======== BEGIN ENCRYPTION ===============");
			logger.debug("encrypt(): Plain String: " + message);
		}

        // Only non-empty input creates a session entry and is encrypted. Empty input is returned
        // as given.
        if (!StringUtility.isEmptyString(message)) {
            // The first encryption for a session also generates that session's key.
            SessionInfo sessionInfo = grabUserFromKeyStore(sessionID);
            SecretKey key = sessionInfo.getSecretKey();

            // If a SessionInfo's key has been set to null, the message passes through unencrypted.
            if (key != null) {
            	message = performEncrypt(message, sessionInfo);
            }
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("encrypt(): Encrypted String: " + message);
        	logger.debug("======== END ENCRYPTION ===============");
        }

        return message;
	}

	/**
	 * Returns the decrypted string using the specified algorithm.
	 *
	 * @param sessionID
	 *            the sessionID to decrypt with
	 * @param encryptedString
	 *            the cipher text String to decrypt
	 */
	public String decrypt(String sessionID, String encryptedString) throws Exception {// NOSONAR
		String message = encryptedString;

		if (logger.isDebugEnabled()) {
			logger.debug("======== BEGIN DECRYPTION ===============");
			logger.debug("decrypt(): Encrypted String: " + message);
		}

        if (!StringUtility.isEmptyString(message)) {
			// Decrypting for a session with no entry yet still creates one with a new key, and the
			// lookup then misses.
			SessionInfo sessionInfo = grabUserFromKeyStore(sessionID);
            SecretKey key = sessionInfo.getSecretKey();

            if (key != null) {
            	message = performDecrypt(message, sessionInfo);
            }
        }

		if (logger.isDebugEnabled()) {
        	logger.debug("decrypt(): Plain String: " + message);
        	logger.debug("======== END DECRYPTION ===============");
        }

        return message;
	}

	/**
	 * Removes user information from internal key store
	 *
	 * @param sessionId - session ID to remove
	 */
	public void clearSessionInfo(String sessionId) {
		// Locks the same map as grabUserFromKeyStore, so removal cannot interleave with key
		// creation for that id.
		synchronized (userSessionMap) {
			userSessionMap.remove(sessionId);
		}

        if (logger.isDebugEnabled()) {
            logger.debug("User Session:" + sessionId + " and all related query string data has been successfully removed.");
        }
	}

	/**
	 * Encrypts the input with the session key and returns the MD5 string under which
	 * the encrypted bytes are stored for the session.
	 */
	private String performEncrypt(String input, SessionInfo sessionInfo) throws Exception {//NOSONAR
        String md5result;

        if (logger.isDebugEnabled()) {
        	logger.debug("Encrypt Input - Plain Message:" + input);
		}

        SecretKey key = sessionInfo.getSecretKey();
        // A new Cipher is created per call, so no Cipher instance is shared between threads.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // getBytes() and the new String(...) in performDecrypt both use the platform default
        // charset, so the round trip matches only under the same charset.
        byte[] inputBytes = input.getBytes();
        byte[] outputBytes = cipher.doFinal(inputBytes);

        if (logger.isDebugEnabled()) {
        	logger.debug("Encrypt Output - Encrypted Message (Before Encoding): " + outputBytes.toString());
        }

        // The token is the digest of ciphertext followed by key bytes. The ciphertext itself stays
        // in the server-side map.
        md5result = putMD5ToHash(outputBytes, key.getEncoded(), sessionInfo);

        if (logger.isDebugEnabled()) {
        	logger.debug("Encrypt Output - MD5 of Encrypted Message: " + md5result);
        }
		// The token is 32 hex characters, two for each of MD5's 16 bytes.
		return md5result;
	}

	/**
	 * Looks up the encrypted bytes stored under the MD5 string and decrypts them with the
	 * session key; returns the MD5 string unchanged if nothing is stored under it.
	 */
	private String performDecrypt(String md5String, SessionInfo sessionInfo) throws Exception {//NOSONAR
		SecretKey key = sessionInfo.getSecretKey();

        if (logger.isDebugEnabled()) {
        	logger.debug("Decrypt Input - MD5 String: " + md5String);
		}

		// The lookup searches only this session's map, so tokens from another session, or from
		// before clearSessionInfo, are not found.
		byte[] encryptedString = getMD5ToHash(md5String, sessionInfo);

		if (encryptedString != null) {
            if (logger.isDebugEnabled()) {
            	logger.debug("Decrypt Input - Encrypted Message (Before Decode): " + encryptedString.toString());
            }

            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);

    		byte[] recoveredBytes = cipher.doFinal(encryptedString);
    		String recovered =  new String(recoveredBytes);

            if (logger.isDebugEnabled()) {
            	logger.debug("Decrypt Output - Decrypted Message: " + recovered);
            }

            return recovered;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("No encrypted Message");
		}

		// On a miss the token is returned unchanged; callers detect this with equals.
		return md5String;
	}

	/**
	 * Returns the session info for the session, creating it with a newly generated key if absent.
	 */
	private SessionInfo grabUserFromKeyStore(String sessionID) throws Exception {//NOSONAR
		SessionInfo sessionInfo;

		// Check and create happen under one lock, so concurrent first calls for the same id share
		// a single key.
		synchronized (userSessionMap) {
			if (userSessionMap.containsKey(sessionID)) {
				sessionInfo = userSessionMap.get(sessionID);
			} else {
		        // KeyGenerator uses its default key size for the configured algorithm.
		        KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
				SecretKey key = keyGen.generateKey();
				sessionInfo = new SessionInfo(sessionID, key);

				userSessionMap.put(sessionID, sessionInfo);

				if (logger.isDebugEnabled()) {
					logger.debug("Created key for session: " + sessionInfo.getSessionID());
				}
			}
		}

		return sessionInfo;
	}

	/**
	 * Returns the encrypted bytes stored under the given MD5 string, or null if there are none.
	 * @param md5
	 *            MD5 string to look up
	 */
	private final byte[] getMD5ToHash(String md5, SessionInfo sessionInfo) {
		// A null result means the token is not stored for this session.
		if (sessionInfo.getByKey(md5) != null ) {
				return sessionInfo.getByKey(md5);
		} else {
			return null;
		}
	}

	/**
	 * Computes the MD5 of the encrypted bytes and the key as a hex string and
	 * stores the encrypted bytes under it in the session's md5 map
	 *
	 * @param encryptedString
	 *            byte[] Encrypted String
	 * @param keyBytes
	 *            Secret Key Byte Array
	 * @throws Exception (NoSuchAlgorithmException problem)
	 */
	private final String putMD5ToHash(byte[] encryptedString, //NOSONAR
			byte[] keyBytes, SessionInfo sessionInfo) throws Exception {
		// update followed by digest(keyBytes) hashes the ciphertext followed by the key as one
		// input.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(encryptedString);
		byte[] digest = md5.digest(keyBytes);

		String md5Result = encode(digest);
		// A repeated digest overwrites the earlier entry. Each new token adds an entry that stays
		// until the session is cleared.
		sessionInfo.addToMD5Map(md5Result, encryptedString);
		return md5Result;
	}


	/**
	 * Encodes a byte array into a lowercase hex string.
	 *
	 * @param convertBytes
	 *            byte array to encode
	 */
	private final String encode(byte[] convertBytes) {
		String outStr;
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < convertBytes.length; i++) {
			int lowfour;
			int highfour;
			int k;
			// Example: byte 0xA5 becomes k = -91 after sign extension. k & 0x0F = 5, and (k &
			// 0xF0) >>> 4 = 10, giving "a5". Masking before the shift drops the sign bits, and
			// each byte always yields two characters (0x0F gives "0f").
			Byte by = new Byte(convertBytes[i]);
			k = by.intValue();
			lowfour = k & 0x0F;
			highfour = k & 0xF0;
			highfour = highfour >>> 4;

			sb.append(Integer.toHexString(highfour));
			sb.append(Integer.toHexString(lowfour));
		}

		outStr = sb.toString();

		return outStr;
	}

	/**
	 * Decodes a hex string into a byte array.
	 *
	 * @param encodedString
	 *            String to decode
	 */
	private final byte[] decode(String encodedString) {
		// Inverse of encode. For example, "a5" gives (10 << 4) ^ 5 = 165, whose byteValue is -91,
		// that is 0xA5. XOR acts as OR here because the nibbles do not overlap. With odd-length
		// input the last character is ignored.
		byte[] b = new byte[encodedString.length() / 2];

		for (int i = 0, iter = encodedString.length() / 2; i < iter; i++) {
			int cnt = i * 2;
			char c = encodedString.charAt(cnt);
			char cnext = encodedString.charAt(cnt + 1);
			int lowfour;
			int highfour;
			int k;

			highfour = Character.digit(c, 16);
			lowfour = Character.digit(cnext, 16);

			highfour = highfour << 4;

			k = highfour ^ lowfour;

			b[i] = new Integer(k).byteValue();
		}

		return b;
	}

	/**
	 * Holds a map of MD5 Strings and the encoded string
	 *
	 */
	public class SessionInfo {
		/**
		 * Maps tokens to ciphertext for one session. addToMD5Map and getByKey lock this instance,
		 * while getMd5Keys hands out the live map.
		 */
		private final HashMap<String, byte[]> md5Keys = new HashMap<>();
		private String sessionID;
		private SecretKey secretKey;

		public SessionInfo(String sessionid, SecretKey key) {
			this.secretKey = key;
			this.sessionID = sessionid;
		}

		public HashMap<String, byte[]> getMd5Keys() {
			return md5Keys;
		}

		public String getSessionID() {
			return sessionID;
		}

		public void setSessionID(String sessionID) {
			this.sessionID = sessionID;
		}

		public synchronized void addToMD5Map(String md5, byte[] encryptedStr) {
			md5Keys.put(md5, encryptedStr);

		}

		public synchronized byte[] getByKey(String md5key) {
			return md5Keys.get(md5key);
		}

		public SecretKey getSecretKey() {
			return secretKey;
		}

		public void setSecretKey(SecretKey secretKey) {
			this.secretKey = secretKey;
		}
	}

}
