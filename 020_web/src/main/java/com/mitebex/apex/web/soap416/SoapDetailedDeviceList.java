/*
 * Carries a group's detailed devices for a SOAP answer as eight typed arrays, one per device kind.
 * The eight-argument constructor stores the arrays as given in a fixed order. Each getter and
 * setter reads or replaces one array by reference, so changes made to a returned array show in
 * this object. The no-argument constructor leaves all eight arrays null.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.web.soap.SoapDetailedBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDetailedEmailDevice;
import com.mitebex.apex.web.soap.SoapDetailedGenDevice;
import com.mitebex.apex.web.soap.SoapDetailedIMDevice;
import com.mitebex.apex.web.soap.SoapDetailedNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedTextPagerDevice;
import com.mitebex.apex.web.soap.SoapDetailedVoiceDevice;

public class SoapDetailedDeviceList {

    /**
     * Arrays are held by reference, and no copy is made when they are set or read.
     */
    private SoapDetailedBlackBerryDevice[] blackberryDevice;
    private SoapDetailedEmailDevice[] emailDevice;
    private SoapDetailedIMDevice[] imDevice;
    private SoapDetailedNumericPagerDevice[] numericPagerDevice;
    private SoapDetailedTextPagerDevice[] textPagerDevice;
    /**
     * The element type is unqualified and not imported, so it resolves from this same package,
     * unlike the other seven device types.
     */
    private SoapDetailedTextPhoneDevice[] textPhoneDevice;
    private SoapDetailedVoiceDevice[] voiceDevice;
    private SoapDetailedGenDevice[] genericDevice;

    /**
     * All eight arrays stay null until their setters are called. A caller that wants empty lists
     * sent instead of null must set each array.
     */
    public SoapDetailedDeviceList() {
        super();
    }

    /**
     * Each parameter has a distinct array type, so swapping two arguments fails to compile.
     * FindWhoIsOnDutyReturn passes toArray results, which are never null but may be empty.
     */
    public SoapDetailedDeviceList(SoapDetailedBlackBerryDevice[] blackberryDevice, SoapDetailedEmailDevice[] emailDevice, SoapDetailedIMDevice[] imDevice,
            SoapDetailedNumericPagerDevice[] numericPagerDevice, SoapDetailedTextPagerDevice[] textPagerDevice, SoapDetailedTextPhoneDevice[] textPhoneDevice,
            SoapDetailedVoiceDevice[] voiceDevice, SoapDetailedGenDevice[] genericDevice) {
        super();
        this.blackberryDevice = blackberryDevice;
        this.emailDevice = emailDevice;
        this.imDevice = imDevice;
        this.numericPagerDevice = numericPagerDevice;
        this.textPagerDevice = textPagerDevice;
        this.textPhoneDevice = textPhoneDevice;
        this.voiceDevice = voiceDevice;
        this.genericDevice = genericDevice;
    }

    /**
     * @return Returns the blackberryDevice.
     */
    public SoapDetailedBlackBerryDevice[] getBlackberryDevice() {
        // Returns null when the array was never set.
        return blackberryDevice;
    }

    /**
     * @param blackberryDevice
     *            The blackberryDevice to set.
     */
    public void setBlackberryDevice(SoapDetailedBlackBerryDevice[] blackberryDevice) {
        this.blackberryDevice = blackberryDevice;
    }

    /**
     * @return Returns the emailDevice.
     */
    public SoapDetailedEmailDevice[] getEmailDevice() {
        return emailDevice;
    }

    /**
     * @param emailDevice
     *            The emailDevice to set.
     */
    public void setEmailDevice(SoapDetailedEmailDevice[] emailDevice) {
        this.emailDevice = emailDevice;
    }

    /**
     * @return Returns the genericDevice.
     */
    public SoapDetailedGenDevice[] getGenericDevice() {
        // Returns null when the array was never set.
        return genericDevice;
    }

    /**
     * @param genericDevice
     *            The genericDevice to set.
     */
    public void setGenericDevice(SoapDetailedGenDevice[] genericDevice) {
        this.genericDevice = genericDevice;
    }

    /**
     * @return Returns the imDevice.
     */
    public SoapDetailedIMDevice[] getImDevice() {
        return imDevice;
    }

    /**
     * @param imDevice
     *            The imDevice to set.
     */
    public void setImDevice(SoapDetailedIMDevice[] imDevice) {
        this.imDevice = imDevice;
    }

    /**
     * @return Returns the numericPagerDevice.
     */
    public SoapDetailedNumericPagerDevice[] getNumericPagerDevice() {
        return numericPagerDevice;
    }

    /**
     * @param numericPagerDevice
     *            The numericPagerDevice to set.
     */
    public void setNumericPagerDevice(SoapDetailedNumericPagerDevice[] numericPagerDevice) {
        this.numericPagerDevice = numericPagerDevice;
    }

    /**
     * @return Returns the textPagerDevice.
     */
    public SoapDetailedTextPagerDevice[] getTextPagerDevice() {
        return textPagerDevice;
    }

    /**
     * @param textPagerDevice
     *            The textPagerDevice to set.
     */
    public void setTextPagerDevice(SoapDetailedTextPagerDevice[] textPagerDevice) {
        this.textPagerDevice = textPagerDevice;
    }

    /**
     * @return Returns the textPhoneDevice.
     */
    public SoapDetailedTextPhoneDevice[] getTextPhoneDevice() {
        return textPhoneDevice;
    }

    /**
     * @param textPhoneDevices
     *            The textPhoneDevices to set.
     */
    public void setTextPhoneDevice(SoapDetailedTextPhoneDevice[] textPhoneDevices) {
        // The parameter name is plural, but it replaces the single textPhoneDevice array.
        this.textPhoneDevice = textPhoneDevices;
    }

    /**
     * @return Returns the voiceDevice.
     */
    public SoapDetailedVoiceDevice[] getVoiceDevice() {
        return voiceDevice;
    }

    /**
     * @param voiceDevice
     *            The voiceDevice to set.
     */
    public void setVoiceDevice(SoapDetailedVoiceDevice[] voiceDevice) {
        // Passing null clears the voice devices.
        this.voiceDevice = voiceDevice;
    }

  
}
