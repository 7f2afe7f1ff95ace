/*
 * Accepts file names that match a regular expression in full, for File.listFiles. The one Matcher
 * is reused through reset, so an instance must not be shared across threads.
 */
package com.mitebex.foundation.utility;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RegexFilter implements FilenameFilter {
	private Matcher matcher;

	RegexFilter(String regex) {
		assert regex != null;

		Pattern pattern = Pattern.compile(regex);
		matcher = pattern.matcher("");
	}

	public boolean accept(File dir, String name) {
		assert dir != null;
		assert name != null;

		// matches() needs the whole name to match: pattern "txt" rejects "a.txt".
		matcher.reset(name);
		return matcher.matches();
	}
}
