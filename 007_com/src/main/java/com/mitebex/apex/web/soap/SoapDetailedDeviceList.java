package com.mitebex.apex.web.soap;

/**
 * Holds one array per device type, so each kind of device appears under its own element. Any type
 * never set stays null rather than an empty array.
 */
public class SoapDetailedDeviceList {
	private SoapDetailedBlackBerryDevice[] blackberryDevice;
	private SoapDetailedEmailDevice[] emailDevice;
	private SoapDetailedIMDevice[] imDevice;
	private SoapDetailedNumericPagerDevice[] numericPagerDevice;
	private SoapDetailedTextPagerDevice[] textPagerDevice;
	private SoapDetailedTextPhoneDevice[] textPhoneDevice;
	private SoapDetailedVoiceDevice[] voiceDevice;
	private SoapDetailedGenDevice[] genericDevice;

	/**
	 * Leaves every array null. The setters then fill in one device type at a time.
	 */
	public SoapDetailedDeviceList() {

	}

	/**
	 * Stores each array reference as given, in parameter order, without copying. Later changes to
	 * a caller's array show through here, and passing null leaves that type null.
	 */
	public SoapDetailedDeviceList(SoapDetailedBlackBerryDevice[] blackberryDevice,
			SoapDetailedEmailDevice[] emailDevice, SoapDetailedIMDevice[] imDevice,
			SoapDetailedNumericPagerDevice[] numericPagerDevice, SoapDetailedTextPagerDevice[] textPagerDevice,
			SoapDetailedTextPhoneDevice[] textPhoneDevice, SoapDetailedVoiceDevice[] voiceDevice,
			SoapDetailedGenDevice[] genericDevice) {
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
	 * @return the blackberryDevice
	 */
	public SoapDetailedBlackBerryDevice[] getBlackberryDevice() {
		// Returns the stored array itself, so changes by the caller alter this list. The same
		// holds for every getter below.
		return blackberryDevice;
	}

	/**
	 * @param blackberryDevice the blackberryDevice to set
	 */
	public void setBlackberryDevice(SoapDetailedBlackBerryDevice[] blackberryDevice) {
		// Replaces only the reference. The previous array is not cleared, and null is accepted.
		this.blackberryDevice = blackberryDevice;
	}

	/**
	 * @return the emailDevice
	 */
	public SoapDetailedEmailDevice[] getEmailDevice() {
		return emailDevice;
	}

	/**
	 * @param emailDevice the emailDevice to set
	 */
	public void setEmailDevice(SoapDetailedEmailDevice[] emailDevice) {
		this.emailDevice = emailDevice;
	}

	/**
	 * @return the genericDevice
	 */
	public SoapDetailedGenDevice[] getGenericDevice() {
		return genericDevice;
	}

	/**
	 * @param genericDevice the genericDevice to set
	 */
	public void setGenericDevice(SoapDetailedGenDevice[] genericDevice) {
		this.genericDevice = genericDevice;
	}

	/**
	 * @return the imDevice
	 */
	public SoapDetailedIMDevice[] getImDevice() {
		return imDevice;
	}

	/**
	 * @param imDevice the imDevice to set
	 */
	public void setImDevice(SoapDetailedIMDevice[] imDevice) {
		this.imDevice = imDevice;
	}

	/**
	 * @return the numericPagerDevice
	 */
	public SoapDetailedNumericPagerDevice[] getNumericPagerDevice() {
		return numericPagerDevice;
	}

	/**
	 * @param numericPagerDevice the numericPagerDevice to set
	 */
	public void setNumericPagerDevice(SoapDetailedNumericPagerDevice[] numericPagerDevice) {
		this.numericPagerDevice = numericPagerDevice;
	}

	/**
	 * @return the textPagerDevice
	 */
	public SoapDetailedTextPagerDevice[] getTextPagerDevice() {
		return textPagerDevice;
	}

	/**
	 * @param textPagerDevice the textPagerDevice to set
	 */
	public void setTextPagerDevice(SoapDetailedTextPagerDevice[] textPagerDevice) {
		this.textPagerDevice = textPagerDevice;
	}

	/**
	 * @return the textPhoneDevice
	 */
	public SoapDetailedTextPhoneDevice[] getTextPhoneDevice() {
		return textPhoneDevice;
	}

	/**
	 * @param textPhoneDevice the textPhoneDevice to set
	 */
	public void setTextPhoneDevice(SoapDetailedTextPhoneDevice[] textPhoneDevice) {
		this.textPhoneDevice = textPhoneDevice;
	}

	/**
	 * @return the voiceDevice
	 */
	public SoapDetailedVoiceDevice[] getVoiceDevice() {
		return voiceDevice;
	}

	/**
	 * @param voiceDevice the voiceDevice to set
	 */
	public void setVoiceDevice(SoapDetailedVoiceDevice[] voiceDevice) {
		this.voiceDevice = voiceDevice;
	}
}
