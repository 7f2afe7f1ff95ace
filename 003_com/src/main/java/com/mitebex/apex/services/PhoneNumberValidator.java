/*
 * Validates phone-number text against two compiled patterns. matches() requires the whole string
 * to fit, so "12a" fails both.
 */
package com.mitebex.apex.services;

import java.util.regex.Pattern;

public class PhoneNumberValidator
{
    public static final String WITHOUT_COUNTRY_CODE_REGEX = "[+]?[0-9\\(\\). -]+";
    /**
     * One to twenty digits, the first not zero, with no plus sign or separators: "4412345678"
     * passes, while "044" and "+44" fail.
     */
    public static final String WITH_COUNTRY_CODE_REGEX = "[1-9][0-9]{0,19}";
    
    private static final Pattern WITHOUT_COUNTRY_CODE_PATTERN = Pattern.compile(WITHOUT_COUNTRY_CODE_REGEX);
    private static final Pattern WITH_COUNTRY_CODE_PATTERN = Pattern.compile(WITH_COUNTRY_CODE_REGEX);
    
    public boolean validateTextPhoneNumberWithCountryCode(String phoneNumber)
    {
        return WITH_COUNTRY_CODE_PATTERN.matcher(phoneNumber).matches();
    }
    
    public boolean validateTextPhoneNumberWithoutCountryCode(String phoneNumber)
    {
        return WITHOUT_COUNTRY_CODE_PATTERN.matcher(phoneNumber).matches();
    }

}
