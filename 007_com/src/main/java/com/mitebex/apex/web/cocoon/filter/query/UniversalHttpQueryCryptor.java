/*
 * A variant of HttpQueryCryptor that encrypts query strings with an injected SymmetricCipher
 * instead of per-session keys. The token is the URL-encoded cipher output, so nothing is stored
 * per session and the session id is ignored. decryptURL and decryptQueryString fetch the session
 * without creating one. encodeURL is inherited, so the sessionKeyEnabled flag still decides
 * whether URLs are encoded at all.
 */
package com.mitebex.apex.web.cocoon.filter.query;

import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.utility.StringUtility;

import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class encrypts and decrypts HTTP query parameters with SymmetricCipher.
 *
 */
public final class UniversalHttpQueryCryptor  //NOPMD
									extends HttpQueryCryptor {

	/**
	 * Must be set before use. While it is null, encrypting or decrypting non-empty input fails
	 * with a NullPointerException.
	 */
	private SymmetricCipher cipher = null;

	public SymmetricCipher getCipher() {
		return cipher;
	}

	public void setCipher(SymmetricCipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public String encrypt(String sessionID, String decryptedString) throws Exception {// NOSONAR
		String message = decryptedString;

		if (logger.isDebugEnabled()) {
			logger.debug("======== BEGIN ENCRYPTION ===============");
			logger.debug("encrypt(): Plain String: " + message);
		}

        if (!StringUtility.isEmptyString(message)) {
            // The cipher output is URL-encoded as UTF-8 so it fits in a query string.
            // request.getParameter decodes it again before decrypt receives it.
            message = URLEncoder.encode(getCipher().encrypt(message), "UTF-8");
        }

        if (logger.isDebugEnabled()) {
        	logger.debug("encrypt(): Encrypted String: " + message);
        	logger.debug("======== END ENCRYPTION ===============");
        }

        return message;
	}

	@Override
	public String decrypt(String sessionID, String encryptedString) throws Exception {// NOSONAR
		String message = encryptedString;

		if (logger.isDebugEnabled()) {
			logger.debug("======== BEGIN DECRYPTION ===============");
			logger.debug("decrypt(): Encrypted String: " + message);
		}

        if (!StringUtility.isEmptyString(message)) {
            // The session id plays no part here; the same token decrypts in any session.
            message = getCipher().decrypt(message);
        }

		if (logger.isDebugEnabled()) {
        	logger.debug("decrypt(): Plain String: " + message);
        	logger.debug("======== END DECRYPTION ===============");
        }

        return message;
	}

	@Override
	public HashMap<String, Object> decryptURL(HttpServletRequest request) throws Exception {
		String encryptedString = request.getParameter(getQueryName());
		if (encryptedString != null) {
			// getSession(false) avoids creating a session just to decrypt, since the id goes
			// unused anyway.
			HttpSession session = request.getSession(false);
			String sessionID  = null;
			if (session != null) {
				sessionID = session.getId();
			}
			String decodedResult = decrypt(sessionID, encryptedString);
			// Output equal to the input is treated as not encrypted and falls through to the raw
			// query string.
			if (!encryptedString.equals(decodedResult)) {
				return StringUtility.getRequestMap(decodedResult, delimiters);
			}
		}
		String queryString = request.getQueryString();
		if (queryString != null) {
			return StringUtility.getRequestMap(queryString, delimiters);
		}
		return null;
	}

	@Override
	public String decryptQueryString(HttpServletRequest request) throws Exception {
		String encryptedQueryString = request.getParameter(getQueryName());
		if (encryptedQueryString != null) {
			// Like decryptURL, this leaves no new session behind; a missing session simply passes
			// a null id.
			HttpSession session = request.getSession(false);
			String sessionID  = null;
			if (session != null) {
				sessionID = session.getId();
			}
			String decryptedQueryString = decrypt(sessionID, encryptedQueryString);
			// An unchanged result falls back to the request's raw query string.
			if (!encryptedQueryString.equals(decryptedQueryString)) {
				return decryptedQueryString;
			}
		}
		return request.getQueryString();
	}

}
