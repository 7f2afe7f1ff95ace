package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

public class SoapEmailDevice extends SoapDevice {
    String         address;
    
    public SoapEmailDevice() {
        super();
    }

    /**
     * @param name
     * @param active
     * @param Default
     * @param userServiceProvider
     * @param delay
     * @param priorityThreshold
     * @param address
     * @param isExternallyOwned
     */
    public SoapEmailDevice(String name, boolean active, boolean Default, SoapUserServiceProvider userServiceProvider, int delay, String priorityThreshold, String address, String isExternallyOwned) {
        super(name, active, Default, userServiceProvider, delay, priorityThreshold, isExternallyOwned);
        this.address = address;
    }

    /**
     * @return the address
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address the address to set
     */
    public void setAddress( String address ) {
        this.address = address;
    }

    @Override
    public SoapReturnStatus validate(){
        SoapReturnStatus isValid = super.validate();
        // The address is checked only when the base checks passed, so an earlier failure wins.
        // Empty addresses and addresses longer than 100 characters are rejected, while exactly 100
        // is accepted.
        if ((StringUtility.isEmptyString(this.getAddress()) || this.getAddress().length() > 100) && isValid == null) {
            isValid = SoapReturnStatus.DEVICE_INVALID_ADDRESS;
        }
        return isValid;
    }

}
