/*
 * Groups find-device results by device kind into eight arrays, one for each SOAP device type,
 * whose entries are built elsewhere from model devices. The class only holds references. The full
 * constructor stores the arrays exactly as passed, with no copy, and each getter returns the same
 * array. An element changed through a getter therefore shows up in this object too.
 */
package com.mitebex.apex.web.soap;

public class SoapFindDevice {
        
    private SoapFindBlackBerryDevice[] blackberryDevice;
    private SoapFindEmailDevice[] emailDevice;
    private SoapFindIMDevice[] imDevice;
    private SoapFindNumericPagerDevice[] numericPagerDevice;
    private SoapFindTextPagerDevice[] textPagerDevice;
    private SoapFindTextPhoneDevice[] textPhoneDevice;
    private SoapFindVoiceDevice[] voiceDevice;
    private SoapFindGenDevice[] genericDevice;
    
   
    /**
     * Leaves all eight arrays null, not empty, so a caller using this form must set each array or
     * be ready for null.
     */
    public SoapFindDevice(){
    	
    }
    
    /**
     * Every parameter has its own array type, so passing arrays in the wrong order fails to
     * compile rather than mixing device kinds.
     */
    public SoapFindDevice(SoapFindBlackBerryDevice[] blackberryDevice,
    		SoapFindEmailDevice[] emailDevice,
    		SoapFindIMDevice[] imDevice,
    		SoapFindNumericPagerDevice[] numericPagerDevice,
    		SoapFindTextPagerDevice[] textPagerDevice,
    		SoapFindTextPhoneDevice[] textPhoneDevice,
    		SoapFindVoiceDevice[] voiceDevice,
    		SoapFindGenDevice[] genericDevice){
    	this.blackberryDevice=blackberryDevice;
    	this.emailDevice=emailDevice;
    	this.imDevice=imDevice;
    	this.numericPagerDevice=numericPagerDevice;
    	this.textPagerDevice=textPagerDevice;
    	this.textPhoneDevice=textPhoneDevice;
    	this.voiceDevice=voiceDevice;
    	this.genericDevice=genericDevice;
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
     * The parameter is named besDevice, but it is stored in the blackberryDevice field.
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
     * The parameter genDevice is stored in the genericDevice field.
     */
    public void setGenericDevice(SoapFindGenDevice[] genDevice) {
        this.genericDevice = genDevice;
    }

    
    
}
