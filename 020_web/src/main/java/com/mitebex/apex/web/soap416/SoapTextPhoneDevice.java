/*
 * Extends the base text phone device with one extra country-code string; the eight shared values
 * go to the superclass constructor unchanged, and only the country code is stored here.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.web.soap.SoapUserServiceProvider;

/**
 * Text phone device parameters of interface version 4.1.6: the earlier text phone device with
 * the country code of its number. The number and the country code are checked by the device
 * service (see SoapDeviceUtil) before the shared device checks of validate() run.
 */
public class SoapTextPhoneDevice extends com.mitebex.apex.web.soap.SoapTextPhoneDevice {
    String countryCode;

    public SoapTextPhoneDevice() {
    }

    /**
     * The country code is the eighth argument, between number and isExternallyOwned, and all three
     * are strings, so swapping any two of them still compiles but mixes up the values.
     */
    public SoapTextPhoneDevice(String name, boolean active, boolean isDefault, SoapUserServiceProvider userServiceProvider,
            int delay, String priorityThreshold, String number, String countryCode, String isExternallyOwned) {
        super(name, active, isDefault, userServiceProvider, delay, priorityThreshold, number, isExternallyOwned);
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
