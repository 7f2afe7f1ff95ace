/*
 * Service for URL aliases that builds them, stores and looks them up through a URLAliasDAO, and
 * deletes expired ones. It also builds encrypted keys that carry a notification id and a response
 * choice. Both createURLAlias variants save the alias before returning it, while
 * createURLAliasForREB only builds it. The DAO and, for encrypted keys, a SymmetricCipher are
 * injected through setters.
 */
package com.mitebex.apex.services.alias;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.URLAliasDAO;
import com.mitebex.apex.model.alias.URLAlias;
import com.mitebex.apex.model.alias.URLAliasImpl;
import com.mitebex.apex.services.LogMessages;
import com.mitebex.foundation.security.SymmetricCipher;
import com.mitebex.foundation.security.SymmetricCipherException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class URLAliasServiceImpl extends TelviRoObject implements URLAliasService
{
	private URLAliasDAO urlAliasDAO;

	/**
	 * @return the urlAliasDAO
	 */
	public URLAliasDAO getUrlAliasDAO() {
		return urlAliasDAO;
	}
	/**
	 * @param urlAliasDAO the urlAliasDAO to set
	 */
	public void setUrlAliasDAO(final URLAliasDAO urlAliasDAO) {
		this.urlAliasDAO = urlAliasDAO;
	}
	@Override
	public URLAlias createURLAlias(final String keyObject, final String urlObject, final int validTimeForAlias)
	{
		final URLAlias urlAlias = new URLAliasImpl(keyObject, urlObject, validTimeForAlias);
		saveOrUpdateURLAlias(urlAlias);
		return urlAlias;
	}
	@Override
	public URLAlias createURLAlias(String targetUrl, String host, int timeoutInSeconds,
			String urlContext, Map<String, String> parameters) {
		URLAliasImpl alias = new URLAliasImpl(targetUrl, host, timeoutInSeconds);
		alias.setUrlAliasContext(urlContext);
		if (parameters != null) {
			for (Map.Entry<String, String> param : parameters.entrySet()) {
				// Entries whose key StringUtility.isEmptyString reports as empty are skipped;
				// values are added as they are.
				if (!StringUtility.isEmptyString(param.getKey()))
					alias.addParameter(param.getKey(), param.getValue());
			}
		}
		saveOrUpdateURLAlias(alias);
		return alias;
	}
	@Override
	public URLAlias getURLAlias(final Long id)
	{
		return getUrlAliasDAO().getURLAlias(id);
	}
	@Override
	public URLAlias getURLAliasByKey(final String alias)
	{
		return getUrlAliasDAO().getURLAlias(alias);
	}
	@Override
	public void saveOrUpdateURLAlias(final URLAlias urlAlias)
	{
		getUrlAliasDAO().saveOrUpdate(urlAlias);
	}

	@Override
	public boolean isURLAliasKeyUnique(final String theKey, final Long theID)
	{
		return getUrlAliasDAO().isURLAliasKeyUnique(theKey, theID);
	}
	@Override
	public void deleteExpiredAliases() {
		logDebug(LogMessages.DELETE_EXPIRED_ALIAS);
		getUrlAliasDAO().deleteExpiredAliases();
	}

	/**
	 * Separates the id from the response choice before encryption, and the encoded key from its
	 * checksum afterwards.
	 */
	private static char REB_PARAMETER_DELIMITER = ';';
	private static String CHECKSUM_ENCODING = "UTF-8";
	private static String URL_ENCODING = "UTF-8";

	private SymmetricCipher cipher;

	/**
	 * Defaults to true, so checksums are appended unless setAddChecksum(false) is called.
	 */
	private boolean addChecksum = true;

	@Override
	public URLAlias createURLAliasForREB(String host, long notificationId, String responseChoice) {
		URLAliasImpl alias = new URLAliasImpl();
		alias.setHost(host);

		// Parameterize the URLAlias, encrypt the result, and url-encode it
		try {
			// For notification 42 and choice "yes", the plain text is "42;yes"; it is encrypted
			// and then URL-encoded as UTF-8 so it can sit in a URL.
			String unEncryptedParams = String.valueOf(notificationId) + REB_PARAMETER_DELIMITER + responseChoice;
			String encryptedParams = getCipher().encrypt(unEncryptedParams);
			String encodedParams = URLEncoder.encode(encryptedParams, URL_ENCODING);

			if (isAddChecksum()) {
				// The checksum is computed over the URL-encoded text. Because URLEncoder escapes
				// ';', the appended ';' is the only raw one in the key.
				String checksum = StringUtility.getChecksum(encodedParams, CHECKSUM_ENCODING);
				encodedParams = encodedParams + REB_PARAMETER_DELIMITER + checksum;
			}
			alias.setKey(encodedParams);
			return alias;
		} catch (SymmetricCipherException ex) {
			// Cipher and encoding failures are rethrown unchecked, wrapping the original cause.
			throw new RuntimeException(ex);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	public void setCipher(SymmetricCipher cipher) {
		this.cipher = cipher;
	}

	private SymmetricCipher getCipher() {
		// The assert runs only with assertions enabled; otherwise a missing cipher fails with a
		// NullPointerException when encrypt is called.
		assert cipher != null;
		return cipher;
	}

	public void setAddChecksum(boolean addChecksum) {
		this.addChecksum = addChecksum;
	}

	private boolean isAddChecksum() {
		return addChecksum;
	}
}
