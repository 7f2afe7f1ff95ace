/*
 * Finds the value of one named parameter in a delimited string of name=value pairs such as a
 * request query string. The delimiter passed to the constructor or setter is used as given, and a
 * null one falls back to fallbackDelimiter.
 */
package com.mitebex.foundation.utility;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;

import java.util.StringTokenizer;

public class HttpRequestParser extends FoundationObject {
	public static final String DEFAULT_DELIMITER = ";";

	private String queryString;
	private String delimiter;

	private static final String fallbackDelimiter = decode("");

	public HttpRequestParser(String queryString, String delimiter) {
		this.delimiter = DEFAULT_DELIMITER;
		this.queryString = queryString;
		this.delimiter = delimiter;
	}

	/**
	 * A null name throws, while a null query string or no match returns null; the first pair whose
	 * name equals parameterID exactly is taken, e.g. with ";" and "a=1;b=x=y" the name "b" yields
	 * "x=y".
	 */
	public String getParameter(String parameterID) {
		if (parameterID == null) {
			throw new RuntimeException(logString(LogMessages.INVALID_PARA));
		}

		if (getQueryString() == null)
			return null;
		// StringTokenizer treats every character of the delimiter string as a separator on its
		// own.
		StringTokenizer queryStringTokenizer = new StringTokenizer(
				getQueryString(), getDelimiter());
		while (queryStringTokenizer.hasMoreTokens()) {
			String token = queryStringTokenizer.nextToken();
			String id = token.trim();
			// parameters without a value (nothing after the first '=') are skipped
			if (id.indexOf('=') == id.length() - 1)
				continue;
			// The name is compared untrimmed, unlike the trimmed token used in the check above.
			StringTokenizer tokens = new StringTokenizer(token, "=");
			if (tokens.hasMoreTokens() && tokens.nextToken().equals(parameterID)
					&& tokens.hasMoreTokens()) {
				// a value may itself contain '=', also at its end: take all after the first
				String value = token.substring(token.indexOf('=') + 1);
				return value;
			}
		}
		return null;
	}

	public String getQueryString() {
		return queryString;
	}

	public void setQueryString(String queryString) {
		this.queryString = queryString;
	}

	public String getDelimiter() {

		if (delimiter == null) {
			return fallbackDelimiter;
		}
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String encoded) {
		char[] array = encoded.toCharArray();

		for (int i = 0; i < array.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 49;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 95;
				break;
			case 3:
				key = 37;
				break;
			default:
				key = 85;
				break;
			}
			array[i] = (char) (array[i] ^ key);
		}

		return new String(array).intern();
	}
}
