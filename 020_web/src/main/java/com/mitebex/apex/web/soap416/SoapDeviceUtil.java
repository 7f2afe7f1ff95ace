/*
 * Checks that a DeviceParameters request names exactly one device, then validates that device.
 * countDeviceNotNull, getTheUniqueDeviceNotNull and getDeviceType test the eight device slots in
 * the same fixed order (BlackBerry, email, IM, numeric pager, text pager, text phone, voice,
 * generic). Because of that shared order, once the count is exactly 1, the device returned and the
 * type reported come from the same slot. validateDeviceParams relies on that order of calls: it
 * counts first, then branches on the type, then delegates to the device. A slot counts as present
 * whenever it is non-null; its contents are never inspected.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapReturnStatus;

public class SoapDeviceUtil {

    /**
     * The parameters under inspection. setDeviceParameter can swap them, and every later call
     * reads the new set.
     */
    DeviceParameters deviceParameter;
    DeviceService deviceService;
    
    public SoapDeviceUtil(DeviceParameters deviceParameter, DeviceService deviceService) {
        this.deviceParameter = deviceParameter;
        this.deviceService = deviceService;
    }

    public DeviceParameters getDeviceParameter() {
        return deviceParameter;
    }

    public void setDeviceParameter(DeviceParameters deviceParameter) {
        this.deviceParameter = deviceParameter;
    }

    /**
     * Validates the device parameters. Exactly one device must be specified;
     * that device then runs its own validation. Text phone devices also get
     * their number and country code checked first.
     * 
     * @return the validation status of the specified device
     */
    public SoapReturnStatus validateDeviceParams() {
        // The count must be checked before getDeviceType is used. With no device set,
        // getDeviceType returns null, and the equals call below would throw a
        // NullPointerException.
        int deviceCount = countDeviceNotNull();
        if (deviceCount < 1)
            return SoapReturnStatus.NO_DEVICES_SPECIFIED;
        // For example, with both an email and a voice device set, the count is 2. The method
        // returns MULTIPLE_DEVICES_SPECIFIED before any text phone or device-specific checks run.
        if (deviceCount > 1)
                return SoapReturnStatus.MULTIPLE_DEVICES_SPECIFIED;
        
        // validate phone number and country code of a text phone device
        if (getDeviceType().equals(DeviceType.TEXT_PHONE)) {               
            // The number is checked before the country code, so a request where both are invalid
            // reports DEVICE_INVALID_NUMBER.
            if(!deviceService.validateTextPhoneNumber(deviceParameter.getTextPhoneDevice().getNumber()))
                return SoapReturnStatus.DEVICE_INVALID_NUMBER;
            if(!deviceService.validateTextPhoneCountryCode(deviceParameter.getTextPhoneDevice().getCountryCode()))
                return SoapReturnStatus.DEVICE_INVALID_COUNTRY;
        }

        // device specific validation
        return getTheUniqueDeviceNotNull().validate();
    }
    
    /**
     * Counts the non-null slots, giving a value from 0 to 8.
     */
    public int countDeviceNotNull() {
        int count = 0;
        if (!isDeviceEmpty(deviceParameter.getBlackberryDevice()))
            count++;
        if (!isDeviceEmpty(deviceParameter.getEmailDevice()))
            count++;
        if (!isDeviceEmpty(deviceParameter.getImDevice()))
            count++;
        if (!isDeviceEmpty(deviceParameter.getNumericPagerDevice()))
            count++;
        if (!isDeviceEmpty(deviceParameter.getTextPagerDevice()))
            count++;
        if (!isDeviceEmpty(deviceParameter.getTextPhoneDevice()))
            count++;
        if (!isDeviceEmpty(deviceParameter.getVoiceDevice()))
            count++;
        if (!isDeviceEmpty(deviceParameter.getGenericDevice()))
            count++;
        return count;
    }
    
    /**
     * Returns the first non-null slot in the fixed order, or null when none is set. If several are
     * set, only the first is returned; with email and voice set, email wins. The presence test
     * goes through the getters, but the returned value is read from the DeviceParameters field
     * directly.
     */
    public SoapDevice getTheUniqueDeviceNotNull() {
        if (!isDeviceEmpty(deviceParameter.getBlackberryDevice()))
            return deviceParameter.blackberryDevice;
        if (!isDeviceEmpty(deviceParameter.getEmailDevice()))
            return deviceParameter.emailDevice;
        if (!isDeviceEmpty(deviceParameter.getImDevice()))
            return deviceParameter.imDevice;
        if (!isDeviceEmpty(deviceParameter.getNumericPagerDevice()))
            return deviceParameter.numericPagerDevice;
        if (!isDeviceEmpty(deviceParameter.getTextPagerDevice()))
            return deviceParameter.textPagerDevice;
        if (!isDeviceEmpty(deviceParameter.getTextPhoneDevice()))
            return deviceParameter.textPhoneDevice;
        if (!isDeviceEmpty(deviceParameter.getVoiceDevice()))
            return deviceParameter.voiceDevice;
        if (!isDeviceEmpty(deviceParameter.getGenericDevice()))
            return deviceParameter.genericDevice;
        return null;
    }
    
    /**
     * Maps the first non-null slot to its DeviceType, using the same order as
     * getTheUniqueDeviceNotNull. The BlackBerry slot maps to BES, and the method returns null when
     * no slot is set.
     */
    public DeviceType getDeviceType() {
        if (!isDeviceEmpty(deviceParameter.getBlackberryDevice()))
            return DeviceType.BES;
        if (!isDeviceEmpty(deviceParameter.getEmailDevice()))
            return DeviceType.EMAIL;
        if (!isDeviceEmpty(deviceParameter.getImDevice()))
            return DeviceType.IM;
        if (!isDeviceEmpty(deviceParameter.getNumericPagerDevice()))
            return DeviceType.NUMERIC_PAGER;
        if (!isDeviceEmpty(deviceParameter.getTextPagerDevice()))
            return DeviceType.TEXT_PAGER;
        if (!isDeviceEmpty(deviceParameter.getTextPhoneDevice()))
            return DeviceType.TEXT_PHONE;
        if (!isDeviceEmpty(deviceParameter.getVoiceDevice()))
            return DeviceType.VOICE;
        if (!isDeviceEmpty(deviceParameter.getGenericDevice()))
            return DeviceType.GENERIC;
        return null;
    }
    
    /**
     * Only null counts as empty; a device object with blank fields still counts as specified.
     */
    public boolean isDeviceEmpty(SoapDevice device) {
        if (device != null)
            return false;
        return true;
    }
    
    /**
     * Because && binds tighter than ||, this is true when the parameters object is null or all
     * eight slots are null. The short-circuit || keeps a null argument from being dereferenced.
     */
    public boolean isDeviceParamEmpty(DeviceParameters device) {  
        if (device == null ||
                isDeviceEmpty(device.getBlackberryDevice()) &&
                isDeviceEmpty(device.getEmailDevice()) &&
                isDeviceEmpty(device.getImDevice()) &&
                isDeviceEmpty(device.getNumericPagerDevice()) &&
                isDeviceEmpty(device.getTextPagerDevice()) &&
                isDeviceEmpty(device.getTextPhoneDevice()) &&
                isDeviceEmpty(device.getVoiceDevice()) &&
                isDeviceEmpty(device.getGenericDevice()))
                return true;
        return false;
    }
}
