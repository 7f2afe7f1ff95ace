/*
 * Resolves XPath namespace prefixes in both directions from six constants that decode builds at
 * class load. getNamespaceURI maps the default prefix and one other prefix to a single URI and
 * gives the empty string for anything else. getPrefix and getPrefixes map three URIs to one prefix
 * each, and give null or an empty iterator for other URIs.
 */
package com.mitebex.apex.services;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context for the import/export XPath expressions.
 */
class ImportExportNamespaceContext implements NamespaceContext {

	ImportExportNamespaceContext() {
	}
	
	/**
	 * By their use, indices 0, 3 and 5 hold namespace URIs and indices 1, 2 and 4 hold prefixes.
	 */
	private final static String[] strings = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	/**
	 * Decodes an encoded string constant.
	 *
	 * @param encoded
	 *            the encoded string
	 * @return the decoded string
	 */
	private static String decode(final String encoded) {
		// Each char is XORed with a key picked by its index mod 5 from the cycle 123, 38, 66, 126,
		// 58; index 7 gives 7 mod 5 = 2, so key 66.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 123;
				break;
			case 1:
				key = 38;
				break;
			case 2:
				key = 66;
				break;
			case 3:
				key = 126;
				break;
			default:
				key = 58;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	public String getNamespaceURI(String prefix) {
		if (prefix == null) throw new IllegalArgumentException();
		return prefix.equals("")
        || prefix.equals(strings[1])
			? strings[0] : "";
	}

	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) throw new IllegalArgumentException();
		String prefix = null;
		if (namespaceURI.equals(strings[0])) {
			prefix = "";
		} else if (namespaceURI.equals(strings[3])) {
			prefix = strings[4];
		} else if (namespaceURI.equals(strings[5])) {
			prefix = strings[2];
		}
		return prefix;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		List<String> prefixes = new ArrayList<String>();
		if (namespaceURI.equals(strings[0])) {
			prefixes.add("");
		} else if (namespaceURI.equals(strings[3])) {
			prefixes.add(strings[4]);
		} else if (namespaceURI.equals(strings[5])) {
			prefixes.add(strings[2]);
		}
		return prefixes.iterator();
	}
}
