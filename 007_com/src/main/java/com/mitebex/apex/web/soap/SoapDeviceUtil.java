/*
 * Checks that a DeviceParameters request fills exactly one of eight device slots, then hands
 * validation to that one device. countDeviceNotNull, getTheUniqueDeviceNotNull and getDeviceType
 * walk the slots in the same order: BlackBerry, email, IM, numeric pager, text pager, text phone,
 * voice, generic. Because of this, the device returned and the type reported always refer to the
 * same slot. Those methods read the deviceParameter field, so it must be non-null before any of
 * them runs. Only isDeviceParamEmpty takes its own argument and copes with null.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.DeviceType;

public class SoapDeviceUtil {
    DeviceParameters      deviceParameter;

    public SoapDeviceUtil(DeviceParameters deviceParameter) {
        this.deviceParameter = deviceParameter;
    }

    /**
     * @return the deviceParameter
     */
    public DeviceParameters getDeviceParameter() {
        return deviceParameter;
    }

    /**
     * @param deviceParameter
     *            the deviceParameter to set
     */
    public void setDeviceParameter(DeviceParameters deviceParameter) {
        this.deviceParameter = deviceParameter;
    }
   
    /**
     * Example: with email and voice both set, the count is 2 and the result is
     * MULTIPLE_DEVICES_SPECIFIED without either device being validated. With one slot set, the
     * result is that device's own validate result, which is null when every check passes.
     */
    public SoapReturnStatus validateDeviceParams(){
        int deviceCount = countDeviceNotNull();
        if (deviceCount < 1) { // no device specified
            return SoapReturnStatus.NO_DEVICES_SPECIFIED;
        } else if (deviceCount > 1) { // multiple devices specified
            return SoapReturnStatus.MULTIPLE_DEVICES_SPECIFIED;
        } else {
            return getTheUniqueDeviceNotNull().validate();
        }
    }
    
    /**
     * Adds one for each non-null slot, so the result ranges from 0 to 8.
     */
    public int countDeviceNotNull(){
        int count = 0;
        if (!isDeviceEmpty(deviceParameter.getBlackberryDevice())) {
            count++;
        }
        if (!isDeviceEmpty(deviceParameter.getEmailDevice())) {
            count++;
        }
        if (!isDeviceEmpty(deviceParameter.getImDevice())) {
            count++;
        }
        if (!isDeviceEmpty(deviceParameter.getNumericPagerDevice())) {
            count++;
        }
        if (!isDeviceEmpty(deviceParameter.getTextPagerDevice())) {
            count++;
        }
        if (!isDeviceEmpty(deviceParameter.getTextPhoneDevice())) {
            count++;
        }
        if (!isDeviceEmpty(deviceParameter.getVoiceDevice())) {
            count++;
        }
        if (!isDeviceEmpty(deviceParameter.getGenericDevice())) {
            count++;
        }
        return count;
    }

    
    /**
     * Returns the first non-null slot in the fixed order, so if several are set the earlier one
     * wins: for example, BlackBerry is chosen over email. It returns null when no slot is set.
     */
    public SoapDevice getTheUniqueDeviceNotNull() {
        if (!isDeviceEmpty(deviceParameter.getBlackberryDevice())) {
            return deviceParameter.blackberryDevice;
        } else if (!isDeviceEmpty(deviceParameter.getEmailDevice())) {
            return deviceParameter.emailDevice;
        } else if (!isDeviceEmpty(deviceParameter.getImDevice())) {
            return deviceParameter.imDevice;
        } else if (!isDeviceEmpty(deviceParameter.getNumericPagerDevice())) {
            return deviceParameter.numericPagerDevice;
        } else if (!isDeviceEmpty(deviceParameter.getTextPagerDevice())) {
            return deviceParameter.textPagerDevice;
        } else if (!isDeviceEmpty(deviceParameter.getTextPhoneDevice())) {
            return deviceParameter.textPhoneDevice;
        } else if (!isDeviceEmpty(deviceParameter.getVoiceDevice())) {
            return deviceParameter.voiceDevice;
        } else if (!isDeviceEmpty(deviceParameter.getGenericDevice())) {
            return deviceParameter.genericDevice;
        } else {
            return null;
        }
    }
    
    
    /**
     * Uses the same slot order as getTheUniqueDeviceNotNull, so the BlackBerry slot maps to BES,
     * voice to VOICE, and so on. It returns null when every slot is empty.
     */
    public DeviceType getDeviceType() {
        if (!isDeviceEmpty(deviceParameter.getBlackberryDevice())) {
            return DeviceType.BES;
        } else if (!isDeviceEmpty(deviceParameter.getEmailDevice())) {
            return DeviceType.EMAIL;
        } else if (!isDeviceEmpty(deviceParameter.getImDevice())) {
            return DeviceType.IM;
        } else if (!isDeviceEmpty(deviceParameter.getNumericPagerDevice())) {
            return DeviceType.NUMERIC_PAGER;
        } else if (!isDeviceEmpty(deviceParameter.getTextPagerDevice())) {
            return DeviceType.TEXT_PAGER;
        } else if (!isDeviceEmpty(deviceParameter.getTextPhoneDevice())) {
            return DeviceType.TEXT_PHONE;
        } else if (!isDeviceEmpty(deviceParameter.getVoiceDevice())) {
            return DeviceType.VOICE;
        } else if (!isDeviceEmpty(deviceParameter.getGenericDevice())) {
            return DeviceType.GENERIC;
        } else {
            return null;
        }
    }


    /**
     * Only null counts as empty; a device with a blank name still counts as given and is left for
     * its validate method to reject.
     */
    public boolean isDeviceEmpty(SoapDevice device){
        if (device == null)
            return true;
        
        return false;
    }
    
    /**
     * Returns true for a null argument, or when all eight slots of the given parameters are null.
     * It ignores the deviceParameter field held by this object.
     */
    public boolean isDeviceParamEmpty(DeviceParameters device){
        if ( device == null || 
                (isDeviceEmpty(device.getBlackberryDevice())
                        && isDeviceEmpty(device.getEmailDevice())
                        && isDeviceEmpty(device.getImDevice())
                        && isDeviceEmpty(device.getNumericPagerDevice())
                        && isDeviceEmpty(device.getTextPagerDevice())
                        && isDeviceEmpty(device.getTextPhoneDevice())
                        && isDeviceEmpty(device.getVoiceDevice())
                        && isDeviceEmpty(device.getGenericDevice()))){
            return true;
         }

        return false;
    }

}
