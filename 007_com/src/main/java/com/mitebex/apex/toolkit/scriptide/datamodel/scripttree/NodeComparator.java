/*
 * Orders script tree nodes by name so that nodes can be kept in sorted positions, as Node's
 * binary-search insertion does. Null names come first. Next comes the name equal to a localized
 * label. Two names that both start with the revision prefix are ordered by their revision numbers,
 * newest first. All other names are ordered alphabetically, ignoring case.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.Comparator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class NodeComparator implements Comparator {
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	private static final String[] STRINGS;
	
	static {
		try {
			String[] strings = new String[3];
			strings[0] = decode(prepare(""));
			strings[1] = decode(prepare(""));
			strings[2] = decode(prepare(""));
			STRINGS = strings;
			
			// join point passed to the exception logging aspect
			Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[2]));
			ajc$tjp_0 = factory.makeESJP(decode(prepare("")),
					factory.makeMethodSig("", decode(prepare("")), STRINGS[2], decode(prepare("")),
							decode(prepare("")), "", decode(prepare(""))), 10);
		}
		catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public int compare(Object o1, Object o2) {
		String s1 = ((Node)o1).getName();
		String s2 = ((Node)o2).getName();
		
		boolean n1 = s1 == null;
		boolean n2 = s2 == null;
		
		// Both names null count as equal, and a null name sorts before any non-null name.
		if (n1 && n2) return 0;
		else if (!n1 && n2) return 1;
		else if ((n1 && !n2) || s1.equalsIgnoreCase(Localization.getLabel(STRINGS[0]))) return -1;
		else if (s2.equalsIgnoreCase(Localization.getLabel(STRINGS[0]))) return 1;
		else if (s1.startsWith(Settings.getRevisionPrefix()) && s2.startsWith(Settings.getRevisionPrefix())) {
			// if these are revision nodes, compare by revision number instead
			int i1 = s1.indexOf(" ");
			int i2 = s2.indexOf(" ");
			// Numeric ordering needs a space after the first character in both names. Otherwise,
			// or if parsing fails, the names fall through to the alphabetical comparison.
			if (i1 > 0 && i2 > 0) {
				try {
					// The number is taken from index 1 up to the first space, so exactly one
					// character is skipped whatever the prefix length.
					Integer r1 = Integer.valueOf(s1.substring(1,i1));
					Integer r2 = Integer.valueOf(s2.substring(1,i2));
					// The operands are reversed to give a descending order. For example, "r12 a"
					// against "r9 b" gives 9.compareTo(12) < 0, so revision 12 sorts first.
					return r2.compareTo(r1);
				}
				catch (NumberFormatException e) {
					ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
				}
			}
		}
		// Case-insensitive fallback, so "Abc" and "abc" compare as equal.
		return s1.compareToIgnoreCase(s2);
	}

	/**
	 * Only this same instance counts as equal, even though every instance orders names the same
	 * way.
	 */
	public boolean equals(Object o) { return o == this; }
	
	// first step of decoding the stored string constants
	private static char[] prepare(String s) {
		char[] chars = s.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) return chars;
		}
		while (length == 0);
		chars[0] ^= 0xd;
		return chars;
	}
	
	// second step of decoding the stored string constants
	private static String decode(char[] chars) {
		int length = chars.length;
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 44;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 13;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
			i++;
		}
		while (i < length);
		return new String(chars).intern();
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
