/*
 * Maps each script package version status to a localized label and back, so display text can
 * become a status and a status its display text. Both tables are filled once in the static block,
 * each label fetched through Localization.getLabel. getStatus and getString read these tables and
 * throw IllegalArgumentException with the shared errorMessage when a value has no entry.
 * getStatuses and getStrings expose the label table's values and keys, so their order follows
 * Hashtable, not enum order.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Hashtable;

public class VersionStatusEnum {

	/**
	 * Status to label; EnumMap iterates in enum declaration order and cannot hold a null key.
	 */
	private static EnumMap<ScriptPackageVersionStatus, String> statusToString = new EnumMap<ScriptPackageVersionStatus, String>(
			ScriptPackageVersionStatus.class);

	/**
	 * Label to status, the inverse of statusToString; Hashtable rejects null keys and values, so a
	 * null label here would fail class initialization.
	 */
	private static Hashtable<String, ScriptPackageVersionStatus> stringToStatus = new Hashtable<String, ScriptPackageVersionStatus>();

	private static final String errorMessage = decode(toChars(""));

	static {

		statusToString.put(ScriptPackageVersionStatus.PRODUCTION,
				Localization.getLabel(decode(toChars(""))));
		statusToString.put(ScriptPackageVersionStatus.DEVELOPMENT,
				Localization
						.getLabel(decode(toChars(""))));
		statusToString.put(ScriptPackageVersionStatus.ARCHIVE,
				Localization.getLabel(decode(toChars(""))));

		// If two statuses got equal labels, the later put would overwrite the earlier one and
		// getStatus could never return the first.
		stringToStatus.put(Localization.getLabel(decode(toChars(""))),
				ScriptPackageVersionStatus.PRODUCTION);
		stringToStatus.put(Localization.getLabel(decode(toChars(""))),
				ScriptPackageVersionStatus.DEVELOPMENT);
		stringToStatus.put(Localization.getLabel(decode(toChars(""))),
				ScriptPackageVersionStatus.ARCHIVE);

	}

	public static ScriptPackageVersionStatus getStatus(String string) {
		Validator.nonempty(string);
		ScriptPackageVersionStatus status = stringToStatus.get(string);
		// Any label not registered in the static block ends here instead of returning null.
		if (status == null) {
			throw StandardExceptions.newInstance(
					IllegalArgumentException.class, errorMessage, string);
		}
		return status;
	}

	public static String getString(ScriptPackageVersionStatus status) {
		Validator.nonnull(status);
		String string = statusToString.get(status);
		// Reached for a status constant that the static block did not map.
		if (string == null) {
			throw StandardExceptions.newInstance(
					IllegalArgumentException.class, errorMessage, status);
		}
		return string;
	}

	public static Enumeration<ScriptPackageVersionStatus> getStatuses() {
		// Yields one status per registered label.
		return stringToStatus.elements();
	}

	public static Enumeration<String> getStrings() {
		return stringToStatus.keys();
	}

	// First step of unmasking a string constant: single-character values get an extra mask.
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x31;
		}
		return chars;
	}

	// Second step of unmasking a string constant: applies a repeating five-value mask.
	private static String decode(char[] chars) {
		// Position i uses key number i % 5, so the sixth character (i = 5) reuses the first key,
		// 2.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 2;
				break;
			case 1:
				key = 55;
				break;
			case 2:
				key = 46;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 49;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern() returns the pooled instance, so equal results share one object.
		return new String(chars).intern();
	}

}
