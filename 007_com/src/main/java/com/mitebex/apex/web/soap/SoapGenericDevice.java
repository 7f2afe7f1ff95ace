package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

public class SoapGenericDevice extends SoapDevice {

	String pin;
	
	/**
	 * Leaves pin null. If the base checks pass, validate then reports an invalid pin until one is
	 * set.
	 */
	public SoapGenericDevice(){
		
	}
	
	public SoapGenericDevice(String name, boolean active, boolean isDefault, SoapUserServiceProvider serviceProvider, int delay, String priorityThreshold, String pin, String isExternallOwned) {
		super(name, active, isDefault, serviceProvider, delay, priorityThreshold, isExternallOwned);
		this.pin = pin;
	}

	/**
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}

	/**
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}
	
	/**
	 * Checks that all of the properties for this device are valid according to 
	 * Apex business rules.
	 * @return null if all the properties are valid; otherwise, a SoapReturnStatus indicating the error.
	 */
	@Override
	public SoapReturnStatus validate() {
		SoapReturnStatus status = super.validate();
		
		// The pin check applies only when the base validation passed, so a superclass error is the
		// one returned. A pin must be non-empty and at most 100 characters, so a 101-character pin
		// fails.
		if ((StringUtility.isEmptyString(getPin()) || getPin().length() > 100) && status == null) {
			status = SoapReturnStatus.DEVICE_INVALID_PIN;
		}
		
		
		return status;
	}
}
