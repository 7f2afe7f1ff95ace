/*
 * Extends SoapDevice with the dialing details of a numeric pager: area code, number, PIN and an
 * optional two-letter country override. These are validated after the base checks. validate
 * returns the first failing status, or null when every check passes.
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

    public SoapNumericPagerDevice(String name, boolean active, boolean default1,
                                  SoapUserServiceProvider userServiceProvider, int delay,
                                  String priorityThreshold, String countryCodeOverride,
                                  String areaCode, String number, String pin, String isExternallyOwned) {
        super(name, active, default1, userServiceProvider, delay, priorityThreshold, isExternallyOwned);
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
     * When StringUtility.isEmptyString reports the stored override empty, callers get null instead
     * of the stored value.
     */
    public String getCountryCodeOverride() {
        if (StringUtility.isEmptyString(this.countryCodeOverride)) {
            return null;
        }

        return this.countryCodeOverride;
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

    /**
     * Checks run in a fixed order and stop at the first failure: base device, area code, number,
     * PIN, then country override. Each emptiness test comes first in its || chain, so the length
     * and pattern tests are skipped for values it reports empty.
     */
    public SoapReturnStatus validate()
    {
        SoapReturnStatus isValid = super.validate();
        if (isValid != null)
            return isValid;
        else
        {
            if (StringUtility.isEmptyString(getAreaCode()) || (getAreaCode().length() > 30)
                        || (!getAreaCode().matches("[0-9]+")))
            {
                // Area code rule: digits only, 1 to 30 characters; "0" passes and "12a" fails.
                isValid = SoapReturnStatus.DEVICE_INVALID_AREA_CODE;
            }

            else if (StringUtility.isEmptyString(getNumber()) || (getNumber().length() > 30)
                        || (!getNumber().matches("[0-9]{1}[0-9()., -]+")))
            {
                // Number rule: a leading digit followed by at least one digit, parenthesis,
                // period, comma, space or hyphen, with at most 30 characters. "5" fails because
                // the pattern needs two characters, while "555-1234" passes.
                isValid = SoapReturnStatus.DEVICE_INVALID_NUMBER;
            }

            else if (StringUtility.isEmptyString(getPin()) || (getPin().length() > 100)
                        || (!getPin().matches("[0-9]+")))
            {
                // PIN rule: digits only, 1 to 100 characters.
                isValid = SoapReturnStatus.DEVICE_INVALID_PIN;
            }

            else if (!StringUtility.isEmptyString(countryCodeOverride)
                        && !countryCodeOverride.matches("[a-zA-Z]{2}"))
            {
                // The override is optional, but when present it must be exactly two ASCII letters,
                // so "us" passes and "USA" fails. This check reads the field directly, not through
                // the getter.
                isValid = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
            }
        }

        return isValid;
    }
}
