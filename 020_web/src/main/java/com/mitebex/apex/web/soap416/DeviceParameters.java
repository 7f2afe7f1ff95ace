/*
 * Groups the SOAP parameters for one device of each of eight kinds, from BlackBerry to generic,
 * into a single object. Any field may be null, and each value is read or replaced through its
 * getter and setter. The text phone type resolves from this package, while the other seven are
 * imported from the soap package.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.web.soap.SoapBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapEmailDevice;
import com.mitebex.apex.web.soap.SoapGenericDevice;
import com.mitebex.apex.web.soap.SoapIMDevice;
import com.mitebex.apex.web.soap.SoapNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapTextPagerDevice;
import com.mitebex.apex.web.soap.SoapVoiceDevice;

public class DeviceParameters {

	SoapBlackBerryDevice blackberryDevice;
	SoapEmailDevice emailDevice;
	SoapIMDevice imDevice;
	SoapNumericPagerDevice numericPagerDevice;
	SoapTextPagerDevice textPagerDevice;
	SoapTextPhoneDevice textPhoneDevice;
	SoapVoiceDevice voiceDevice;
	SoapGenericDevice genericDevice;
	
	/**
	 * Leaves every device field null; values are then supplied through the setters.
	 */
	public DeviceParameters() {
	}

	/**
	 * Stores each argument unchanged in its matching field; textPhoneWithCountryCodeDevice becomes
	 * textPhoneDevice.
	 */
	public DeviceParameters(SoapBlackBerryDevice blackberryDevice,
			SoapEmailDevice emailDevice, SoapIMDevice imDevice,
			SoapNumericPagerDevice numericPagerDevice,
			SoapTextPagerDevice textPagerDevice,
			SoapTextPhoneDevice textPhoneWithCountryCodeDevice,
			SoapVoiceDevice voiceDevice,
			SoapGenericDevice genericDevice) {
		this.blackberryDevice = blackberryDevice;
		this.emailDevice = emailDevice;
		this.imDevice = imDevice;
		this.numericPagerDevice = numericPagerDevice;
		this.textPagerDevice = textPagerDevice;
		// The text phone argument is the only one whose parameter name differs from the field it
		// fills.
		this.textPhoneDevice = textPhoneWithCountryCodeDevice;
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
