/*
 * Checks phone-number text against precompiled regular expressions, with one public method for
 * each pattern and each method matching the whole string.
 */
package com.mitebex.apex.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberValidator {
    /**
     * An optional leading plus, then at least one digit, parenthesis, period, comma, space or
     * hyphen; "+1 (555) 123-4567" passes, "555x12" fails.
     */
    public static final String WITHOUT_COUNTRY_CODE_REGEX = "[+]?[0-9\\(\\)., -]+";

    public static final String WITH_COUNTRY_CODE_REGEX = "";

    private static final Pattern WITHOUT_COUNTRY_CODE_PATTERN = Pattern.compile(WITHOUT_COUNTRY_CODE_REGEX);

    private static final Pattern WITH_COUNTRY_CODE_PATTERN = Pattern.compile(WITH_COUNTRY_CODE_REGEX);

    public boolean validateTextPhoneNumberWithCountryCode(final String phoneNumber) {
        final Matcher matcher = WITH_COUNTRY_CODE_PATTERN.matcher(phoneNumber);
        return matcher.matches();
    }

    public boolean validateTextPhoneNumberWithoutCountryCode(final String phoneNumber) {
        // matches() requires the entire input to fit, so a plus anywhere but first fails.
        final Matcher matcher = WITHOUT_COUNTRY_CODE_PATTERN.matcher(phoneNumber);
        return matcher.matches();
    }
}
