/*
 * Adds a PIN-or-email value to a device and extends the device's validation to check that value.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

public class SoapBlackBerryDevice extends SoapDevice {
	String pinOrEmail;
	
	public SoapBlackBerryDevice() {
	}

	public SoapBlackBerryDevice(String title, boolean enabled,
			boolean defaultDevice, SoapUserServiceProvider provider,
			int numFailures, String threshold, String pinoremail, String externallyOwned) {
		super(title, enabled, defaultDevice, provider, numFailures, threshold, externallyOwned);
        this.pinOrEmail = pinoremail;
	}

	public String getPinOrEmail() {
		return pinOrEmail;
	}

	public void setPinOrEmail(String pinOrEmail) {
		this.pinOrEmail = pinOrEmail;
	}

	@Override
	public SoapReturnStatus validate() {
		SoapReturnStatus isValid = super.validate();
		// The value is checked only when the inherited validation returned null, meaning no error
		// so far. An empty value or one longer than 100 characters then gives
		// DEVICE_INVALID_PIN_OR_EMAIL, and an earlier error is returned unchanged.
		if ((StringUtility.isEmptyString(this.getPinOrEmail()) || this.getPinOrEmail().length()>100) && isValid == null) {
			isValid = SoapReturnStatus.DEVICE_INVALID_PIN_OR_EMAIL;
		}
		return isValid;
	}
}
