/*
 * A package-private helper used by ErrorMessageServiceImpl. The bundle is looked up again on every
 * call, and ResourceBundle keeps its own cache of loaded bundles.
 */
package com.mitebex.apex.web.services;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up message texts by key in a resource bundle of the given locale and fills in their
 * parameters ({0}, {1}, ... in MessageFormat syntax). A key the bundle lacks, or a bundle that
 * cannot be found, gives the key followed by the parameters, so a message is never lost.
 */
class ResourceBundleMessages {

	private final String baseName;

	ResourceBundleMessages(String baseName) {
		this.baseName = baseName;
	}

	String getMessage(Locale locale, String key, Object... params) {
		String pattern;
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale);
			pattern = bundle.getString(key);
		} catch (MissingResourceException e) {
			StringBuilder text = new StringBuilder(key);
			// For example, key X with parameters 3 and "a" gives "X 3 a".
			for (Object param : params) {
				text.append(' ').append(param);
			}
			return text.toString();
		}
		// Without parameters the pattern is returned as written, so its quotes and braces are not
		// processed. With parameters, MessageFormat rules apply, for example '' stands for one
		// apostrophe.
		return params.length == 0 ? pattern : new MessageFormat(pattern, locale).format(params);
	}
}
