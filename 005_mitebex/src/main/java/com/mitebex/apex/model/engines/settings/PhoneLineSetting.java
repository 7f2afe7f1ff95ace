/*
 * Holds one phone line's settings as a serializable bean, checked in two stages. Each setter
 * rejects bad input when it is assigned. checkData then re-checks the whole object, because fields
 * that were never set still hold zero or null and never went through a setter. The country and
 * language defaults, and every exception text, come by index from the static messages array. That
 * array is built when the class loads, before any instance field initializer reads it.
 */
package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

public class PhoneLineSetting implements Serializable {

	private static final long serialVersionUID = 3257567325749065525L;
	/**
	 * Filled once by the static block with 15 entries (indices 0 to 14). Reordering them changes
	 * which text each check throws and which values become the country and language defaults.
	 */
	private static final String[] messages;

	private int lineNumber;
	private boolean calloutLine;
	private int answerOnRing;
	private String callinContactScript;
	private String callinScriptPackage;
	private String initialCountry = messages[3];
	private String initialLanguage = messages[2];
	private String phoneLineClass;
	private String company;

	/**
	 * A line number that has been set is always at least 1, but checkData still tests it because a
	 * field that was never set stays at 0.
	 */
	public void setLineNumber(int lineNumber) {
		if (lineNumber <= 0) {
			throw new TelviRoInvalidArgumentException(messages[14]);
		}
		this.lineNumber = lineNumber;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setCalloutLine(boolean calloutLine) {
		this.calloutLine = calloutLine;
	}

	public boolean isCalloutLine() {
		return calloutLine;
	}

	/**
	 * There is no range check here, so 0 or a negative value is accepted and only rejected later
	 * by checkData.
	 */
	public void setAnswerOnRing(int answerOnRing) {
		this.answerOnRing = answerOnRing;
	}

	public int getAnswerOnRing() {
		return answerOnRing;
	}

	/**
	 * Both null and zero length are rejected, so a script that has been set is never empty.
	 */
	public void setCallinContactScript(String callinContactScript) {
		if (callinContactScript == null || callinContactScript.length() == 0) {
			throw new TelviRoInvalidArgumentException(messages[5]);
		}
		this.callinContactScript = callinContactScript;
	}

	public String getCallinContactScript() {
		return callinContactScript;
	}

	public void setCallinScriptPackage(String callinScriptPackage) {
		if (callinScriptPackage == null || callinScriptPackage.length() == 0) {
			throw new TelviRoInvalidArgumentException(messages[4]);
		}
		this.callinScriptPackage = callinScriptPackage;
	}

	public String getCallinScriptPackage() {
		return callinScriptPackage;
	}

	/**
	 * Only null is rejected here, so an empty string is accepted, unlike the script and class
	 * setters; checkData's empty test catches it afterwards.
	 */
	public void setInitialCountry(String initialCountry) {
		if (initialCountry == null) {
			throw new TelviRoInvalidArgumentException(messages[0]);
		}
		this.initialCountry = initialCountry;
	}

	public String getInitialCountry() {
		return initialCountry;
	}

	public void setInitialLanguage(String initialLanguage) {
		if (initialLanguage == null) {
			throw new TelviRoInvalidArgumentException(messages[1]);
		}
		this.initialLanguage = initialLanguage;
	}

	public String getInitialLanguage() {
		return initialLanguage;
	}

	public void setPhoneLineClass(String value) {
		if (value == null || value.length() == 0) {
			throw new TelviRoInvalidArgumentException(messages[6]);
		}

		this.phoneLineClass = value;
	}

	public String getPhoneLineClass() {
		return this.phoneLineClass;
	}

	public String getCompany() {
		return company;
	}

	/**
	 * There is no check here, and checkData does not look at company, so null is kept as is.
	 */
	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * The checks run in a fixed order and stop at the first failure. For example, with lineNumber
	 * 0 and answerOnRing 0 only messages[8] is thrown. calloutLine and company are never checked.
	 */
	public void checkData() throws TelviRoInvalidDataException {
		if (this.getLineNumber() <= 0) {
			throw new TelviRoInvalidDataException(messages[8]);
		}

		if (this.getAnswerOnRing() <= 0) {
			throw new TelviRoInvalidDataException(messages[9]);
		}

		if (StringUtility.isEmptyString(this.getCallinScriptPackage())) {
			throw new TelviRoInvalidDataException(messages[11]);
		}

		if (StringUtility.isEmptyString(this.getCallinContactScript())) {
			throw new TelviRoInvalidDataException(messages[12]);
		}

		if (StringUtility.isEmptyString(this.getInitialCountry())) {
			throw new TelviRoInvalidDataException(messages[10]);
		}

		if (StringUtility.isEmptyString(this.getInitialLanguage())) {
			throw new TelviRoInvalidDataException(messages[13]);
		}

		if (StringUtility.isEmptyString(this.getPhoneLineClass())) {
			throw new TelviRoInvalidDataException(messages[7]);
		}
	}

	// Decodes the message strings in order.
	static {
		messages = new String[] {
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode(""),
				decode("") };
	}

	/**
	 * Each char is XORed with one of five keys chosen by index % 5: indices 0, 5 and 10 use 112,
	 * and index 1 uses 71. Applying the method twice returns the input, and empty input yields an
	 * empty interned string.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
			case 0:
				key = 112;
				break;
			case 1:
				key = 71;
				break;
			case 2:
				key = 85;
				break;
			case 3:
				key = 49;
				break;
			default:
				key = 44;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}
}
