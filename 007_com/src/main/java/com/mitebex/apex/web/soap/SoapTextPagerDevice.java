/*
 * Pager variant of the SOAP device, adding a PIN and a two-way flag to the base device fields and
 * extending the base validation with a PIN check.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

/**
 * Contains methods that deal with tasks related to TextPagerDevice soap operations
 */
public class SoapTextPagerDevice extends SoapDevice {
    // Parameters
    String pin;
    boolean two_way;

    public SoapTextPagerDevice() {
    }

    public SoapTextPagerDevice(String name, boolean active, boolean isDefault, SoapUserServiceProvider userServiceProvider, int delay, String priorityThreshold, String pin, boolean two_way, String isExternallyOwned) {
        super(name, active, isDefault, userServiceProvider, delay, priorityThreshold, isExternallyOwned);
        this.pin = pin;
        this.two_way = two_way;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isTwo_way() {
        return two_way;
    }

    public void setTwo_way(boolean two_way) {
        this.two_way = two_way;
    }

    @Override
    public SoapReturnStatus validate() {
        SoapReturnStatus isValid = super.validate();
        // The base result wins, so a PIN error is only reported when base validation passed. A PIN
        // must be non-empty, at most 100 characters and digits only: "0042" passes, "12a" fails.
        if ((StringUtility.isEmptyString(getPin()) || getPin().length() > 100 || !getPin().matches("[0-9]+")) && isValid == null) {
            isValid = SoapReturnStatus.DEVICE_INVALID_PIN;
        }
        return isValid;
    }
}
