/*
 * A numeric pager device whose validation accepts either a PIN alone, or an area code plus a
 * number, optionally with a two-letter country code override. It runs the SoapDevice checks first
 * and returns the first failing status, or null when all checks pass.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

public class SoapNumericPagerDevice extends SoapDevice {
    String countryCodeOverride;
    String areaCode;
    String number;
    String pin;

    public SoapNumericPagerDevice() {
    }

    public SoapNumericPagerDevice(String name, boolean active, boolean isDefault, SoapUserServiceProvider userServiceProvider, int delay, String priorityThreshold, String countryCodeOverride, String areaCode, String number, String pin, String isExternallyOwned) {
        super(name, active, isDefault, userServiceProvider, delay, priorityThreshold, isExternallyOwned);
        this.countryCodeOverride = countryCodeOverride;
        this.areaCode = areaCode;
        this.number = number;
        this.pin = pin;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    /**
     * An empty override is reported as null, so callers see one value for both not set and empty.
     */
    public String getCountryCodeOverride() {
        if (StringUtility.isEmptyString(countryCodeOverride)) {
            return null;
        } else {
            return countryCodeOverride;
        }
    }

    public void setCountryCodeOverride(String countryCodeOverride) {
        this.countryCodeOverride = countryCodeOverride;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public SoapReturnStatus validate() {
        // A non-null status from the superclass ends validation before any pager checks.
        SoapReturnStatus soapReturnStatus = super.validate();
        if (null != soapReturnStatus) {
            return soapReturnStatus;
        }

        boolean pinPresent = !StringUtility.isEmptyString(getPin());
        boolean areaCodePresent = !StringUtility.isEmptyString(getAreaCode());
        boolean numberPresent = !StringUtility.isEmptyString(getNumber());
        boolean countryCodePresent = !StringUtility.isEmptyString(countryCodeOverride);

        if (pinPresent) {
            // A PIN together with any of area code, number or country code fails, even if each
            // value is well formed.
            if (areaCodePresent || numberPresent || countryCodePresent) {
                return SoapReturnStatus.DEVICE_PIN_AND_NUMBER_MUTUALLY_EXCLUSIVE;
            } else {
                // The PIN must be all digits and at most 100 characters, so 0123 passes and 12a
                // fails.
                if (getPin().length() > 100 || !getPin().matches("[0-9]+")) {//Digits only, up to 100
                    return SoapReturnStatus.DEVICE_INVALID_PIN;
                }
            }
        } else {
            // Without a PIN, the area code is required and must be 1 to 30 digits.
            if (!areaCodePresent || getAreaCode().length() > 30 || !getAreaCode().matches("[0-9]+")) {//Digit string
                return SoapReturnStatus.DEVICE_INVALID_AREA_CODE;
            } else {
                // The pattern needs at least two characters: a single digit 5 fails, while
                // 555-0100 passes. The length cap is 30.
                if (!numberPresent || getNumber().length() > 30 || !getNumber().matches("[0-9]{1}[0-9()., -]+")) {
                    //Must start with a digit, followed by digits, parentheses, dots, commas, spaces or dashes.
                    return SoapReturnStatus.DEVICE_INVALID_NUMBER;
                }
            }

        }

        // This check runs only after the PIN or number checks pass, so a malformed number is
        // reported before a bad override.
        if (countryCodePresent) {
            // Exactly two ASCII letters pass, in either case.
            if (!countryCodeOverride.matches("[a-zA-Z]{2}")) {
                return SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
            }
        }

        return null;
    }
}
