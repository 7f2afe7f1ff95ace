/*
 * Extends SoapDevice with an address and adds an address check on top of the base validation.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

public class SoapIMDevice extends SoapDevice {
    String address;

    public SoapIMDevice() {

    }
    public SoapIMDevice(String name, boolean active, boolean isDefault,
                        SoapUserServiceProvider userServiceProvider, int delay,
                        String priorityThreshold, String address, String isExternallyOwned) {
        super(name, active, isDefault, userServiceProvider, delay,
              priorityThreshold, isExternallyOwned);
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    
    /**
     * Runs the base check first and keeps its status if it reported a problem. Only when it
     * returned null does an empty address, or one over 100 characters, yield
     * DEVICE_INVALID_ADDRESS, so a 101-character address on an otherwise valid device fails.
     */
    public SoapReturnStatus validate()
    {
        SoapReturnStatus isValid = super.validate();
        if (StringUtility.isEmptyString(getAddress()) || (getAddress().length() > 100)) {
            if (isValid == null) isValid = SoapReturnStatus.DEVICE_INVALID_ADDRESS;
        }
        return isValid;
    }
}
