/*
 * Groups one slot per device kind: BlackBerry, email, IM, numeric pager, text pager, text phone,
 * voice and generic. Each slot holds its own Soap device object. Nothing here checks how many
 * slots are filled: the empty constructor leaves all eight null, and the full constructor stores
 * whatever it receives, nulls included.
 */
package com.mitebex.apex.web.soap;

public class DeviceParameters {
    
    /**
     * The slots are independent, and any mix of them may be set, so readers need to null-check
     * each getter.
     */
    SoapBlackBerryDevice blackberryDevice;
    SoapEmailDevice emailDevice;
    SoapIMDevice imDevice;
    SoapNumericPagerDevice numericPagerDevice;
    SoapTextPagerDevice textPagerDevice;
    SoapTextPhoneDevice textPhoneDevice;
    SoapVoiceDevice voiceDevice;
    SoapGenericDevice genericDevice;

    /**
     * Leaves every slot null so the object can be filled through its setters one device kind at a
     * time.
     */
    public DeviceParameters() {

    }

    public DeviceParameters(SoapBlackBerryDevice blackberryDevice,
            SoapEmailDevice emailDevice, SoapIMDevice imDevice,
            SoapNumericPagerDevice numericPagerDevice,
            SoapTextPagerDevice textPagerDevice,
            SoapTextPhoneDevice textPhoneDevice, SoapVoiceDevice voiceDevice,
            SoapGenericDevice genericDevice) {
        // The super() call adds nothing beyond Object's default construction.
        super();
        // References are stored without copying or checks. Because all eight parameter types
        // differ, passing arguments in the wrong order fails to compile.
        this.blackberryDevice = blackberryDevice;
        this.emailDevice = emailDevice;
        this.imDevice = imDevice;
        this.numericPagerDevice = numericPagerDevice;
        this.textPagerDevice = textPagerDevice;
        this.textPhoneDevice = textPhoneDevice;
        this.voiceDevice = voiceDevice;
        this.genericDevice = genericDevice;
    }

    public SoapBlackBerryDevice getBlackberryDevice() {
        return blackberryDevice;
    }

    public void setBlackberryDevice(SoapBlackBerryDevice blackberryDevice) {
        this.blackberryDevice = blackberryDevice;
    }

    public SoapEmailDevice getEmailDevice() {
        return emailDevice;
    }

    public void setEmailDevice(SoapEmailDevice emailDevice) {
        this.emailDevice = emailDevice;
    }

    public SoapIMDevice getImDevice() {
        return imDevice;
    }

    public void setImDevice(SoapIMDevice imDevice) {
        this.imDevice = imDevice;
    }

    public SoapNumericPagerDevice getNumericPagerDevice() {
        return numericPagerDevice;
    }

    public void setNumericPagerDevice(SoapNumericPagerDevice numericPagerDevice) {
        this.numericPagerDevice = numericPagerDevice;
    }

    public SoapTextPagerDevice getTextPagerDevice() {
        return textPagerDevice;
    }

    public void setTextPagerDevice(SoapTextPagerDevice textPagerDevice) {
        this.textPagerDevice = textPagerDevice;
    }

    public SoapTextPhoneDevice getTextPhoneDevice() {
        return textPhoneDevice;
    }

    public void setTextPhoneDevice(SoapTextPhoneDevice textPhoneDevice) {
        this.textPhoneDevice = textPhoneDevice;
    }

    public SoapVoiceDevice getVoiceDevice() {
        return voiceDevice;
    }

    public void setVoiceDevice(SoapVoiceDevice voiceDevice) {
        this.voiceDevice = voiceDevice;
    }

    public SoapGenericDevice getGenericDevice() {
        return genericDevice;
    }

    public void setGenericDevice(SoapGenericDevice genericDevice) {
        this.genericDevice = genericDevice;
    }

    
}
