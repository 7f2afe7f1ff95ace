/*
 * Gives a reply view of a text phone device whose only state of its own is the number taken from
 * getPhoneNumber; everything else is state of SoapDetailedDevice, which the base constructor fills
 * and these accessors expose.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.TextPhoneDevice;

/**
 * SOAP view of a text phone device. It adds the phone number to the fields inherited from
 * SoapDetailedDevice (the country code came with interface version 4.1.6). The other accessors
 * here read and write inherited fields.
 */
public class SoapDetailedTextPhoneDevice extends SoapDetailedDevice {

    /**
     * Exposed as number, though filled from the device's getPhoneNumber, so the reply property
     * name differs from the device's.
     */
    private String number;
    
    /**
     * The number is copied once, at construction. Reassigning it on the device afterwards does not
     * change this object.
     */
    public SoapDetailedTextPhoneDevice(TextPhoneDevice device) {
        super(device);
        // A null phone number on the device is stored as null; nothing here substitutes or checks
        // a value.
        number = device.getPhoneNumber();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * isDefault together with setDefault forms one bean property named default over the inherited
     * isDefault field.
     */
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

    /**
     * isExternallyOwned together with setExternallyOwned gives a boolean bean property,
     * externallyOwned, backed by the inherited field that has the same name as the getter.
     */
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
}
