/*
 * Groups a user's devices by type for a SOAP response, with one array for each of the eight device
 * kinds. It holds no logic of its own. The full constructor stores the given arrays by reference
 * without copying them, and each getter returns the stored array itself. Changes made to an array
 * obtained from a getter are therefore seen by this object.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.web.soap.SoapFindBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapFindEmailDevice;
import com.mitebex.apex.web.soap.SoapFindGenDevice;
import com.mitebex.apex.web.soap.SoapFindIMDevice;
import com.mitebex.apex.web.soap.SoapFindNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapFindTextPagerDevice;
import com.mitebex.apex.web.soap.SoapFindVoiceDevice;

public class SoapFindDevice {

    private SoapFindBlackBerryDevice[] blackberryDevice;
    private SoapFindEmailDevice[] emailDevice;
    private SoapFindIMDevice[] imDevice;
    private SoapFindNumericPagerDevice[] numericPagerDevice;
    private SoapFindTextPagerDevice[] textPagerDevice;
    /**
     * SoapFindTextPhoneDevice is taken from this package, while the other seven element types are
     * imported from the soap package.
     */
    private SoapFindTextPhoneDevice[] textPhoneDevice;
    private SoapFindVoiceDevice[] voiceDevice;
    private SoapFindGenDevice[] genericDevice;
    
    /**
     * Leaves every array null. Callers reading this form must handle null as well as empty arrays.
     */
    public SoapFindDevice() {}
    
    /**
     * The parameter order must match the field order exactly. All eight arrays share compatible
     * positions only by convention, so swapping two arguments of the same shape would not be
     * caught. SoapUser passes zero-length arrays, never null, for kinds the person has none of.
     */
    public SoapFindDevice(SoapFindBlackBerryDevice[] blackberryDevice, SoapFindEmailDevice[] emailDevice,
            SoapFindIMDevice[] imDevice, SoapFindNumericPagerDevice[] numericPagerDevice,
            SoapFindTextPagerDevice[] textPagerDevice, SoapFindTextPhoneDevice[] textPhoneDevice,
            SoapFindVoiceDevice[] voiceDevice, SoapFindGenDevice[] genericDevice) {
        this.blackberryDevice = blackberryDevice;
        this.emailDevice = emailDevice;
        this.imDevice = imDevice;
        this.numericPagerDevice = numericPagerDevice;
        this.textPagerDevice = textPagerDevice;
        this.textPhoneDevice = textPhoneDevice;
        this.voiceDevice = voiceDevice;
        this.genericDevice = genericDevice;
    }
    
    public SoapFindEmailDevice[] getEmailDevice() {
        return emailDevice;
    }
    public void setEmailDevice(SoapFindEmailDevice[] emailDevice) {
        this.emailDevice = emailDevice;
    }

    public SoapFindIMDevice[] getImDevice() {
        return imDevice;
    }
    public void setImDevice(SoapFindIMDevice[] imDevice) {
        this.imDevice = imDevice;
    }

    public SoapFindNumericPagerDevice[] getNumericPagerDevice() {
        return numericPagerDevice;
    }
    public void setNumericPagerDevice(SoapFindNumericPagerDevice[] numericPagerDevice) {
        this.numericPagerDevice = numericPagerDevice;
    }

    public SoapFindBlackBerryDevice[] getBlackberryDevice() {
        return blackberryDevice;
    }
    /**
     * The parameter is named besDevice but sets blackberryDevice, the slot that SoapUser fills
     * from BES devices.
     */
    public void setBlackberryDevice(SoapFindBlackBerryDevice[] besDevice) {
        this.blackberryDevice = besDevice;
    }

    public SoapFindVoiceDevice[] getVoiceDevice() {
        return voiceDevice;
    }
    public void setVoiceDevice(SoapFindVoiceDevice[] voiceDevice) {
        this.voiceDevice = voiceDevice;
    }

    public SoapFindTextPagerDevice[] getTextPagerDevice() {
        return textPagerDevice;
    }
    public void setTextPagerDevice(SoapFindTextPagerDevice[] textPagerDevice) {
        this.textPagerDevice = textPagerDevice;
    }
    
    public SoapFindTextPhoneDevice[] getTextPhoneDevice() {
        return textPhoneDevice;
    }
    public void setTextPhoneDevice(SoapFindTextPhoneDevice[] textPhoneDevice) {
        this.textPhoneDevice = textPhoneDevice;
    }

    public SoapFindGenDevice[] getGenericDevice() {
        return genericDevice;
    }
    /**
     * Sets the array of SoapFindGenDevice entries, the slot that SoapUser fills from devices of
     * type GENERIC.
     */
    public void setGenericDevice(SoapFindGenDevice[] genDevice) {
        this.genericDevice = genDevice;
    }
    
}
