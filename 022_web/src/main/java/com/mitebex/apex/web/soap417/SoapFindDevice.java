package com.mitebex.apex.web.soap417;

/**
 * Container for search results with one array per device type. Any array may be null when this is
 * built with the no-argument constructor or given null.
 */
public class SoapFindDevice {
	
	private SoapFindBlackBerryDevice blackberryDevice[];
	private SoapFindEmailDevice emailDevice[];
	private SoapFindIMDevice imDevice[];
	private SoapFindNumericPagerDevice numericPagerDevice[];
	private SoapFindTextPagerDevice textPagerDevice[];
	private SoapFindTextPhoneDevice textPhoneDevice[];
	private SoapFindVoiceDevice voiceDevice[];
	private SoapFindGenDevice genericDevice[];
	
	/**
	 * Leaves every array null until its setter is called.
	 */
	public SoapFindDevice(){
	}
	
	/**
	 * @param blackberryDevice
	 * @param emailDevice
	 * @param imDevice
	 * @param numericPagerDevice
	 * @param textPagerDevice
	 * @param textPhoneDevice
	 * @param voiceDevice
	 * @param genericDevice
	 */
	public SoapFindDevice(
			SoapFindBlackBerryDevice[] blackberryDevice,
			SoapFindEmailDevice[] emailDevice,
			SoapFindIMDevice[] imDevice,
			SoapFindNumericPagerDevice[] numericPagerDevice,
			SoapFindTextPagerDevice[] textPagerDevice,
			SoapFindTextPhoneDevice[] textPhoneDevice,
			SoapFindVoiceDevice[] voiceDevice,
			SoapFindGenDevice[] genericDevice) {
		super();
		// The arrays are kept by reference, not copied, so later changes by the caller show
		// through here.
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
	 * @return the emailDevice
	 */
	public SoapFindEmailDevice[] getEmailDevice() {
		return this.emailDevice;
	}
	/**
	 * @param emailDevice the emailDevice to set
	 */
	public void setEmailDevice(SoapFindEmailDevice[] emailDevice) {
		this.emailDevice = emailDevice;
	}
	/**
	 * @return the imDevice
	 */
	public SoapFindIMDevice[] getImDevice() {
		return this.imDevice;
	}
	/**
	 * @param imDevice the imDevice to set
	 */
	public void setImDevice(SoapFindIMDevice[] imDevice) {
		this.imDevice = imDevice;
	}
	/**
	 * @return the numericPagerDevice
	 */
	public SoapFindNumericPagerDevice[] getNumericPagerDevice() {
		return this.numericPagerDevice;
	}
	/**
	 * @param numericPagerDevice the numericPagerDevice to set
	 */
	public void setNumericPagerDevice(SoapFindNumericPagerDevice[] numericPagerDevice) {
		this.numericPagerDevice = numericPagerDevice;
	}
	/**
	 * @return the blackberryDevice
	 */
	public SoapFindBlackBerryDevice[] getBlackberryDevice() {
		// Returns the stored array itself; changing its elements changes this object.
		return this.blackberryDevice;
	}
	/**
	 * @param besDevice the blackberryDevice to set
	 */
	public void setBlackberryDevice(SoapFindBlackBerryDevice[] besDevice) {
		// The parameter is named besDevice, but it fills the blackberryDevice array.
		this.blackberryDevice = besDevice;
	}
	/**
	 * @return the voiceDevice
	 */
	public SoapFindVoiceDevice[] getVoiceDevice() {
		return this.voiceDevice;
	}
	/**
	 * @param voiceDevice the voiceDevice to set
	 */
	public void setVoiceDevice(SoapFindVoiceDevice[] voiceDevice) {
		this.voiceDevice = voiceDevice;
	}
	/**
	 * @return the textPagerDevice
	 */
	public SoapFindTextPagerDevice[] getTextPagerDevice() {
		return this.textPagerDevice;
	}
	/**
	 * @param textPagerDevice the textPagerDevice to set
	 */
	public void setTextPagerDevice(SoapFindTextPagerDevice[] textPagerDevice) {
		this.textPagerDevice = textPagerDevice;
	}
	/**
	 * @return the textPhoneDevice
	 */
	public SoapFindTextPhoneDevice[] getTextPhoneDevice() {
		return this.textPhoneDevice;
	}
	/**
	 * @param textPhoneDevice the textPhoneDevice to set
	 */
	public void setTextPhoneDevice(SoapFindTextPhoneDevice[] textPhoneDevice) {
		this.textPhoneDevice = textPhoneDevice;
	}
	
	/**
	 * @return the genericDevice
	 */
	public SoapFindGenDevice[] getGenericDevice() {
		return this.genericDevice;
	}

	/**
	 * @param genDevice the genericDevice to set
	 */
	public void setGenericDevice(SoapFindGenDevice[] genDevice) {
		// The parameter is named genDevice, but it fills the genericDevice array.
		this.genericDevice = genDevice;
	}
	
	
	
}
