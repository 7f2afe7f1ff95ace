/*
 * Holds one URL alias: a target URL, a host, a key, an expiry timestamp, an ordered map of
 * parameters and a context that is not serialized. The setters normalize the target, the host and
 * the context as they store them. The constructor also sets the expiry relative to the current
 * time. getAliasUrl joins host, context and key, so the host and key must be set, and
 * setUrlAliasContext must be called, before getAliasUrl. getQueryString renders the parameter map
 * as one string of key/value pairs.
 */
package com.mitebex.apex.model.alias;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLAliasImpl extends TelviRoModelObject implements URLAlias {

	private static final long serialVersionUID = 8121513314327763397L;

	private String targetUrl;

	private String host;

	private String key;

	private Timestamp expiryDate;

	/**
	 * Created lazily by getParameters as a LinkedHashMap, so the query string keeps the order in
	 * which parameters were added.
	 */
	private Map<String, String> parameters;

	/**
	 * Java serialization does not write transient fields, so a deserialized alias has this as null
	 * until setUrlAliasContext is called again.
	 */
	private transient String urlAliasContext;

	public static boolean z;
	/**
	 * Filled once in the static block: entries 0, 2 and 1 are the messages getAliasUrl throws for
	 * a missing host, context and key, and entry 3 is appended by getTargetUrl(boolean).
	 */
	private static final String[] MESSAGES;
	static {
		String[] messages = new String[4];
		messages[0] = decode("");
		messages[1] = decode("");
		messages[2] = decode("");
		messages[3] = decode("");
		MESSAGES = messages;
	}

	/**
	 * Reverses the XOR masking applied to the stored strings.
	 */
	private static String decode(String masked) {
		// XORs each character with one of five masks chosen by position modulo 5, so index 7 uses
		// the same mask as index 2; XOR is self-inverse, so the same routine both masks and
		// unmasks.
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 64;
				break;
			case 1:
				mask = 9;
				break;
			case 2:
				mask = 33;
				break;
			case 3:
				mask = 86;
				break;
			default:
				mask = 74;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Blank constructor.
	 */
	public URLAliasImpl() {

	}

	/**
	 * Constructor.
	 * 
	 * @param targetUrl
	 * @param host
	 * @param expiryInterval
	 */
	public URLAliasImpl(final String targetUrl, final String host, final int expiryInterval) {
		// The setters call startsWith and endsWith on their arguments, so a null target or host
		// throws NullPointerException here.
		setTargetUrl(targetUrl);
		setHost(host);
		// The expiry is fixed relative to the moment of construction, not to the moment the alias
		// is stored.
		setExpiryInterval(expiryInterval);
	}

	/**
	 * @return the targetUrl
	 */
	@Override
	public String getTargetUrl() {
		return targetUrl;
	}

	/**
	 * @param targetUrl
	 *            the targetUrl to set
	 */
	@Override
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;

		// The field already holds the raw value, and exactly one leading character is dropped only
		// when this test passes.
		if (targetUrl.startsWith("")) {
			this.targetUrl = targetUrl.substring(1);
		}
	}

	/**
	 * @return the host
	 */
	@Override
	public String getHost() {
		return host;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	@Override
	public void setHost(String host) {
		this.host = host;

		// Drops only the final character, so a 10-character host that passes the test is stored
		// with 9 characters.
		if (host.endsWith("")) {
			this.host = host.substring(0, host.length() - 1);
		}
	}

	/**
	 * @return the key
	 */
	@Override
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the expiryDate
	 */
	@Override
	public Timestamp getExpiryDate() {
		return expiryDate;
	}

	/**
	 * @param expiryDate
	 *            the expiryDate to set
	 */
	public void setExpiryDate(Timestamp expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * @see com.mitebex.apex.model.alias.URLAlias#setExpiryInterval(int)
	 */
	@Override
	public void setExpiryInterval(final int seconds) {
		// Uses the current time in the default time zone; 3600 gives one hour from now and a
		// negative value gives a time already past.
		Calendar expiryCal = Calendar.getInstance();
		expiryCal.add(Calendar.SECOND, seconds);

		expiryDate = new Timestamp(expiryCal.getTime().getTime());
		if (TelviRoObject.z)
			z = !z;
	}

	/**
	 * @return the parameters
	 */
	public Map<String, String> getParameters() {
		// setParameters stores the caller's map by reference, and setting it to null makes the
		// next call start a new empty map.
		if (parameters == null) {
			parameters = new LinkedHashMap<String, String>();
		}
		return parameters;
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @param key
	 * @param value
	 * @see com.mitebex.apex.model.alias.URLAlias#addParameter(java.lang.String, java.lang.String)
	 */
	@Override
	public void addParameter(String key, String value) {
		// With the default LinkedHashMap, a duplicate key replaces the value but keeps the key's
		// first position.
		getParameters().put(key, value);
	}

	/**
	 * @param key
	 * @see com.mitebex.apex.model.alias.URLAlias#removeParameter(java.lang.String)
	 */
	@Override
	public String removeParameter(String key) {
		// Returns the removed value, or null if the key was absent.
		return getParameters().remove(key);
	}

	/**
	 * @param key
	 * @see com.mitebex.apex.model.alias.URLAlias#getParameter(java.lang.String)
	 */
	@Override
	public String getParameter(String key) {
		return getParameters().get(key);
	}

	/**
	 * @see com.mitebex.apex.model.alias.URLAlias#hasParameters()
	 */
	@Override
	public boolean hasParameters() {
		return !getParameters().isEmpty();
	}

	/**
	 * @see com.mitebex.apex.model.alias.URLAlias#getTargetUrl(boolean)
	 */
	@Override
	public String getTargetUrl(final boolean withParameters) {
		StringBuffer buf = new StringBuffer(getTargetUrl());

		// When parameters are not wanted or the map is empty, the stored target is returned
		// unchanged; otherwise the key, not the parameter values, is appended after a separator.
		if (withParameters && !getParameters().isEmpty()) {
			// The separator depends on whether the target already contains the searched text.
			if (buf.indexOf("") > -1) {
				buf.append("");
				if (URLAliasImpl.z) {
					buf.append("");
				}
			} else {
				buf.append("");
			}
			buf.append(MESSAGES[3]);
			buf.append("");
			buf.append(getKey());
		}
		return buf.toString();
	}

	/**
	 * Returns the host followed by the alias context and the key.
	 */
	@Override
	public String getAliasUrl() {
		boolean z = URLAliasImpl.z;
		// The checks run in the order host, context, key, and the first empty one throws its own
		// message.
		if (StringUtility.isEmptyString(getHost())) {
			throw new TelviRoIncompleteInitializationException(MESSAGES[0]);
		}

		if (StringUtility.isEmptyString(getUrlAliasContext())) {
			throw new TelviRoIncompleteInitializationException(MESSAGES[2]);
		}

		if (StringUtility.isEmptyString(getKey())) {
			throw new TelviRoIncompleteInitializationException(MESSAGES[1]);
		}

		// Nothing is inserted between the parts, so any separators must already come from the
		// normalized context.
		StringBuffer buf = new StringBuffer(getHost());
		buf.append(getUrlAliasContext());
		buf.append(getKey());
		String aliasUrl = buf.toString();
		if (z) {
			TelviRoObject.z = !TelviRoObject.z;
		}
		return aliasUrl;
	}

	/**
	 * @return the urlAliasContext
	 */
	public String getUrlAliasContext() {
		return urlAliasContext;
	}

	/**
	 * @param urlAliasContext
	 *            the urlAliasContext to set
	 */
	@Override
	public void setUrlAliasContext(String urlAliasContext) {
		this.urlAliasContext = urlAliasContext;

		// Both checks test the original argument rather than the updated field, so the suffix test
		// ignores any prefix added just before it.
		if (!urlAliasContext.startsWith("")) {
			this.urlAliasContext = "" + this.urlAliasContext;
		}

		if (!urlAliasContext.endsWith("")) {
			this.urlAliasContext = this.urlAliasContext + "";
		}
	}

	/**
	 * @see com.mitebex.apex.model.alias.URLAlias#getQueryString()
	 */
	@Override
	public String getQueryString() {
		// An empty parameter map yields an empty string.
		StringBuffer query = new StringBuffer();
		getQueryParameters(query);
		return query.toString();
	}

	/**
	 * Get query _parameters from _parameters Map.
	 * 
	 * @param query
	 */
	private void getQueryParameters(final StringBuffer query) {
		boolean z = URLAliasImpl.z;
		// Follows the map's iteration order and writes key, separator and value for each entry;
		// the entry separator is added only while more entries remain, so there is none after the
		// last.
		Iterator<Map.Entry<String, String>> e = getParameters().entrySet().iterator();

		while (e.hasNext()) {
			Map.Entry<String, String> entry = e.next();
			query.append(entry.getKey());
			query.append("");
			query.append(entry.getValue());

			if (e.hasNext()) {
				query.append("");
			}
			if (z) {
				break;
			}
		}
	}
}
