/*
 * Extends the TAPL serial settings with a dial-up target: a PhoneNumber, a Country, an initial
 * string and a maximum message length. The area code and number setters validate length and
 * pattern and then write into the held PhoneNumber, so they mutate that object rather than replace
 * it. getPhoneNumber fills in the country and dial codes from the Country on demand when the
 * number has no country code yet. checkProtocolData adds a non-empty number requirement on top of
 * the TAPL checks.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.utility.StringUtility;

public class TapServiceProvider extends TaplServiceProvider {
    private static final String[] STRINGS;

    static {
        String[] masked = {"", "", "", "", ""};
        STRINGS = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            STRINGS[i] = unmask(masked[i]);
        }
    }

    /**
     * Created eagerly so the area code and number setters can write into it; setPhoneNumber
     * refuses null, so this field stays non-null.
     */
    private PhoneNumber phoneNumber = new PhoneNumber();
    private Country country;

    private String initialString;

    /**
     * 160 by default; -1 means no limit, and both setters map their empty input (0 or null) to -1.
     */
    private int maxMessageLength = 160;

    public TapServiceProvider() {
        super();
        setProtocolCategory(MessageProtocol.TAP);
    }

    // Reverses the XOR masking applied to the entries of STRINGS.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    // A length of 0 is stored as -1, meaning unlimited.
    @Override
    public void setMaxMessageLength(int maxMessageLength) {
        this.maxMessageLength = maxMessageLength;

        if (maxMessageLength == 0) {
            this.maxMessageLength = -1;
        }
    }

    @Override
    public void setWebMaxMessageLength(Integer maxMessageLength) {
        if (maxMessageLength == null) {
            this.maxMessageLength = -1;
            return;
        }

        // Integer compared with an int literal is unboxed, so this is a value comparison and not a
        // reference check.
        if (maxMessageLength != -1) {
            checkRange(STRINGS[0], maxMessageLength, 10, null);
        }

        this.maxMessageLength = maxMessageLength;
    }

    @Override
    public Integer getWebMaxMessageLength() {
        // Inverse of the form setter: -1 reads back as null, and so does a 0 given to
        // setMaxMessageLength, since that was stored as -1.
        return (maxMessageLength == -1) ? null : maxMessageLength;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getCountryCode() {
        // Reads the dial code straight from country, so setCountry must have been called first.
        return country.getDialCode();
    }

    public String getAreaCode() {
        return phoneNumber.getAreaCode();
    }

    public void setAreaCode(String areaCode) {
        int i = 4;
        checkLength(STRINGS[i], areaCode, null, 10);
        // STRINGS[i - 1] is STRINGS[3], the pattern argument; the area code must pass the
        // 10-character length check and then the pattern before it reaches phoneNumber.
        checkRegex(STRINGS[i], areaCode, STRINGS[i - 1]);
        phoneNumber.setAreaCode(areaCode);
    }

    public PhoneNumber getPhoneNumber() {
        // Copies the codes only while the number's country code is empty; once it holds a
        // non-empty code, later calls leave it, even if setCountry has since changed the country.
        if ((this.getCountry() != null) &&
                (phoneNumber != null) &&
                StringUtility.isEmptyString(phoneNumber.getCountryCode())) {
            phoneNumber.setCountryCode(this.getCountry().getCountryCode());
            phoneNumber.setCountryDialCode(this.getCountry().getDialCode());
        }


        return phoneNumber;
    }

    public String getNumber() {
        return phoneNumber.getNumber();
    }

    public void setNumber(String number) {
        int maxValue = 30;
        // Length limit 30 and then the pattern, with STRINGS[1] as label and STRINGS[2] as
        // pattern; the null test follows both checks.
        checkLength(STRINGS[1], number, null, maxValue);
        checkRegex(STRINGS[1], number, STRINGS[2]);
        if (number == null) {
            throw new NullPointerException();
        }
        phoneNumber.setNumber(number);
    }

    public void setPhoneNumber(PhoneNumber phoneNumber) {
        if (phoneNumber == null) {
            throw new NullPointerException();
        }
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void checkProtocolData() {
        super.checkProtocolData();

        // Goes through getPhoneNumber, so the country codes are filled in as a side effect before
        // the number is tested.
        if (StringUtility.isEmptyString(getPhoneNumber().getNumber())) {
            throw new TelviRoInvalidDataException(logString(LogMessages.TAP_EMPTY_PHONE_NUMBER));
        }
    }

    public String getInitialString() {
        return initialString;
    }

    public void setInitialString(String initialString) {
        this.initialString = initialString;
    }
}
