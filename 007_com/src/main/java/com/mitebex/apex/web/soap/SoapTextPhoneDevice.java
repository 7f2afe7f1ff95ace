/*
 * Phone variant of the SOAP device, adding a number and extending the base validation with a
 * number format check.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

/**
 * Contains various methods that deal with TextPhoneDevice soap endpoints
 */
public class SoapTextPhoneDevice extends SoapDevice {
    String number;

    public SoapTextPhoneDevice() {
    }

    public SoapTextPhoneDevice(String name, boolean active, boolean isDefault, SoapUserServiceProvider userServiceProvider, int delay, String priorityThreshold, String number, String isExternallyOwned) {
        super(name, active, isDefault, userServiceProvider, delay, priorityThreshold, isExternallyOwned);
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public SoapReturnStatus validate() {
        SoapReturnStatus isValid = super.validate();
        // Base errors take precedence. matches needs the whole string to fit: a leading digit,
        // then at least one digit, bracket, period, comma, space or hyphen, within 30 characters.
        // "555-0100" passes; "(555)" fails on its first character and "5" is too short.
        if ((StringUtility.isEmptyString(getNumber()) || getNumber().length() > 30 || !getNumber().matches("[0-9]{1}[0-9()., -]+")) && isValid == null) {
            isValid = SoapReturnStatus.DEVICE_INVALID_NUMBER;
        }
        return isValid;
    }
}
