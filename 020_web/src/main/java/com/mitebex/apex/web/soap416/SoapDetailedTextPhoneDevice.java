/*
 * Carries one text phone device's details in a SOAP response, adding a phone number and a country
 * code to the shared device fields held by SoapDetailedDevice. The constructor lets the superclass
 * copy the common device data, then reads the number and country from the TextPhoneDevice. Most
 * accessors here read and write inherited fields such as active, delay, name and
 * priorityThreshold. Only number and countryCode are declared in this class.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.web.soap.SoapDetailedDevice;
import com.mitebex.apex.web.soap.SoapUserServiceProvider;

public class SoapDetailedTextPhoneDevice extends SoapDetailedDevice {

    /**
     * Filled from TextPhoneDevice.getPhoneNumber(). SoapDeviceUtil passes this value to
     * DeviceService.validateTextPhoneNumber.
     */
    private String number;
    /**
     * Holds what the model calls the device's country. It is read from getCountry(), and
     * SoapDeviceUtil validates it as a country code.
     */
    private String countryCode;
    
    /**
     * super(device) must run first, so the inherited fields are set before the phone-specific ones
     * are copied.
     */
    public SoapDetailedTextPhoneDevice(TextPhoneDevice device) {
        super(device);
        number = device.getPhoneNumber();
        countryCode = device.getCountry();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isExternallyOwned() {
        return isExternallyOwned;
    }

    public void setExternallyOwned(boolean isExternallyOwned) {
        this.isExternallyOwned = isExternallyOwned;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Replaces only this object's copy of the number. The device passed to the constructor is not
     * referenced after construction.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getPriorityThreshold() {
        return priorityThreshold;
    }

    public void setPriorityThreshold(String priorityThreshold) {
        this.priorityThreshold = priorityThreshold;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public SoapUserServiceProvider getUserServiceProvider() {
        return userServiceProvider;
    }

    public void setUserServiceProvider(SoapUserServiceProvider userServiceProvider) {
        this.userServiceProvider = userServiceProvider;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
