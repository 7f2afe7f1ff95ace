/*
 * Checks whether a string is a phone number in one of two text forms; each check uses a
 * precompiled pattern and `matches()`, so the whole string must fit.
 */
package com.mitebex.apex.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberValidator {

	/**
	 * Optional leading plus, then one or more digits, parentheses, dots, commas, spaces or
	 * hyphens, so "+(555) 123-45" matches.
	 */
	public static final String WITHOUT_COUNTRY_CODE_REGEX = "[+]?[0-9\\(\\)., -]+";
	/**
	 * Digits only, with no leading zero, 1 to 20 digits long: "4915112345" matches, but "0151"
	 * does not.
	 */
	public static final String WITH_COUNTRY_CODE_REGEX = "[1-9][0-9]{0,19}";
	private static final Pattern WITHOUT_COUNTRY_CODE_PATTERN = Pattern.compile(WITHOUT_COUNTRY_CODE_REGEX);
	private static final Pattern WITH_COUNTRY_CODE_PATTERN = Pattern.compile(WITH_COUNTRY_CODE_REGEX);
	
	public boolean validateTextPhoneNumberWithCountryCode(String number) {
		return WITH_COUNTRY_CODE_PATTERN.matcher(number).matches();
	}

	public boolean validateTextPhoneNumberWithoutCountryCode(String number) {
		return WITHOUT_COUNTRY_CODE_PATTERN.matcher(number).matches();
	}
}
