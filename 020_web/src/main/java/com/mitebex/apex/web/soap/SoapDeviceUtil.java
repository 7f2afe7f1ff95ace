/*
 * Checks that a DeviceParameters request names exactly one device and that the device is valid.
 * Presence means a non-null field. countDeviceNotNull counts the present fields, while
 * getTheUniqueDeviceNotNull and getDeviceType scan the same eight fields in the same fixed order
 * and pick the first present one. validateDeviceParams combines them: it checks the count first,
 * then a text phone number through DeviceService, then the device's own validate.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.services.view.DeviceService;

public class SoapDeviceUtil {
    /**
     * It must be non-null before any method but isDeviceParamEmpty is called, since the others
     * call its getters directly.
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
     * The order matters: getDeviceType and getTheUniqueDeviceNotNull are only meaningful once the
     * count is exactly one, so with two devices set MULTIPLE_DEVICES_SPECIFIED is returned rather
     * than a check of whichever comes first.
     */
    public SoapReturnStatus validateDeviceParams() {

        int deviceCount = countDeviceNotNull();

        if (deviceCount < 1) {
            return SoapReturnStatus.NO_DEVICES_SPECIFIED;
        }

        if (deviceCount > 1) {
            return SoapReturnStatus.MULTIPLE_DEVICES_SPECIFIED;
        }

        // Only a text phone gets this extra number check from DeviceService, and it runs before
        // the device's own validate.
        if (getDeviceType().equals(DeviceType.TEXT_PHONE) &&
                !deviceService.validateTextPhoneNumber(deviceParameter.getTextPhoneDevice().getNumber())) {
            return SoapReturnStatus.DEVICE_INVALID_NUMBER;
        }

        // Returns whatever the device's validate returns. The numeric pager override shown here
        // returns null when every check passes.
        return getTheUniqueDeviceNotNull().validate();
    }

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
     * With several devices set, the first in the order blackberry, email, IM, numeric pager, text
     * pager, text phone, voice, generic wins.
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

        //Reached only when no device is set
        return null;
    }

    /**
     * Scans the same order as getTheUniqueDeviceNotNull, so the type always matches the device
     * that method picks.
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

        //Reached only when no device is set
        return null;
    }

    public boolean isDeviceEmpty(SoapDevice device) {
        if (device == null) {
            return true;
        }
        return false;
    }

    /**
     * A null DeviceParameters counts as empty, as does one whose eight device fields are all null.
     */
    public boolean isDeviceParamEmpty(DeviceParameters device) {
        if (device == null || (isDeviceEmpty(device.getBlackberryDevice())
                &&
                isDeviceEmpty(device.getEmailDevice())
                &&
                isDeviceEmpty(device.getImDevice())
                &&
                isDeviceEmpty(device.getNumericPagerDevice())
                &&
                isDeviceEmpty(device.getTextPagerDevice())
                &&
                isDeviceEmpty(device.getTextPhoneDevice())
                &&
                isDeviceEmpty(device.getVoiceDevice())
                &&
                isDeviceEmpty(device.getGenericDevice())
        )) {
            return true;
        }

        return false;
    }

}
