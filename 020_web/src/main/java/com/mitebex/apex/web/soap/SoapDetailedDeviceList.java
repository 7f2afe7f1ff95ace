/*
 * Carries the detailed devices of a SOAP reply as one array per device kind, each read and written
 * on its own, with no checks or copying between them.
 */
package com.mitebex.apex.web.soap;

public class SoapDetailedDeviceList {
    /**
     * Each array may be null, which is the state left by the no-argument constructor until a
     * setter fills it.
     */
    private SoapDetailedBlackBerryDevice[] blackberryDevice;
    private SoapDetailedEmailDevice[] emailDevice;
    private SoapDetailedIMDevice[] imDevice;
    private SoapDetailedNumericPagerDevice[] numericPagerDevice;
    private SoapDetailedTextPagerDevice[] textPagerDevice;
    private SoapDetailedTextPhoneDevice[] textPhoneDevice;
    private SoapDetailedVoiceDevice[] voiceDevice;
    private SoapDetailedGenDevice[] genericDevice;

    /**
     * Leaves all eight arrays null, so the object can be filled field by field through the
     * setters.
     */
    public SoapDetailedDeviceList() {
        //default constructor
    }

    /**
     * Stores the eight arrays as the same references the caller passed, null included, in the
     * order blackberry, email, IM, numeric pager, text pager, text phone, voice, generic.
     */
    public SoapDetailedDeviceList(final SoapDetailedBlackBerryDevice[] blackberryDevice, final SoapDetailedEmailDevice[] emailDevice, final SoapDetailedIMDevice[] imDevice, final SoapDetailedNumericPagerDevice[] numericPagerDevice, final SoapDetailedTextPagerDevice[] textPagerDevice, final SoapDetailedTextPhoneDevice[] textPhoneDevice, final SoapDetailedVoiceDevice[] voiceDevice, final SoapDetailedGenDevice[] genericDevice) {
        this.blackberryDevice = blackberryDevice;
        this.emailDevice = emailDevice;
        this.imDevice = imDevice;
        this.numericPagerDevice = numericPagerDevice;
        this.textPagerDevice = textPagerDevice;
        this.textPhoneDevice = textPhoneDevice;
        this.voiceDevice = voiceDevice;
        this.genericDevice = genericDevice;
    }

    public SoapDetailedBlackBerryDevice[] getBlackberryDevice() {
        return blackberryDevice;
    }

    public void setBlackberryDevice(SoapDetailedBlackBerryDevice[] blackberryDevice) {
        this.blackberryDevice = blackberryDevice;
    }

    public SoapDetailedEmailDevice[] getEmailDevice() {
        return emailDevice;
    }

    public void setEmailDevice(SoapDetailedEmailDevice[] emailDevice) {
        this.emailDevice = emailDevice;
    }

    public SoapDetailedGenDevice[] getGenericDevice() {
        return genericDevice;
    }

    public void setGenericDevice(SoapDetailedGenDevice[] genericDevice) {
        this.genericDevice = genericDevice;
    }

    public SoapDetailedIMDevice[] getImDevice() {
        return imDevice;
    }

    public void setImDevice(SoapDetailedIMDevice[] imDevice) {
        this.imDevice = imDevice;
    }

    public SoapDetailedNumericPagerDevice[] getNumericPagerDevice() {
        return numericPagerDevice;
    }

    public void setNumericPagerDevice(SoapDetailedNumericPagerDevice[] numericPagerDevice) {
        this.numericPagerDevice = numericPagerDevice;
    }

    public SoapDetailedTextPagerDevice[] getTextPagerDevice() {
        return textPagerDevice;
    }

    public void setTextPagerDevice(SoapDetailedTextPagerDevice[] textPagerDevice) {
        this.textPagerDevice = textPagerDevice;
    }

    public SoapDetailedTextPhoneDevice[] getTextPhoneDevice() {
        return textPhoneDevice;
    }

    public void setTextPhoneDevice(SoapDetailedTextPhoneDevice[] textPhoneDevices) {
        this.textPhoneDevice = textPhoneDevices;
    }

    public SoapDetailedVoiceDevice[] getVoiceDevice() {
        return voiceDevice;
    }

    public void setVoiceDevice(SoapDetailedVoiceDevice[] voiceDevice) {
        this.voiceDevice = voiceDevice;
    }
}
