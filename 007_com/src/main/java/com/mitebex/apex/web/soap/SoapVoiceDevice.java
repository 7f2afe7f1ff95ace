/*
 * Represents a voice device in a SOAP request, adding phone-number parts to the common device data
 * of SoapDevice. validate runs the base validation first, then checks area code, number, extension
 * and country code override in that order. It returns the status for the first part that fails, or
 * null when all pass.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

public class SoapVoiceDevice extends SoapDevice	{

	String areaCode;
	String number;
	String extension;
	String countryCodeOverride;
	
	public SoapVoiceDevice() {}
	
	public SoapVoiceDevice(String name, boolean active, boolean defaultDevice, SoapUserServiceProvider userServiceProvider, int delay, String priorityThreshold, String  areaCode, String number, String extension, String countryCodeOverride, String isExternallyOwned)
	{
		super(name, active, defaultDevice, userServiceProvider, delay, priorityThreshold, isExternallyOwned);
		this.areaCode = areaCode;
		this.number = number;
		this.extension = extension;
		this.countryCodeOverride = countryCodeOverride;
	}


	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	/**
	 * An empty extension is returned as null.
	 */
	public String getExtension() {
		if(StringUtility.isEmptyString(extension))
			return null;
		else
			return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getCountryCodeOverride() {
		if(StringUtility.isEmptyString(countryCodeOverride))
			return null;
		else
			return countryCodeOverride;
	}

	public void setCountryCodeOverride(String countryCodeOverride) {
		this.countryCodeOverride = countryCodeOverride;
	}
	
	@Override
	public SoapReturnStatus validate()	{
		
		SoapReturnStatus isValid = super.validate();
		// A non-null status from the base check is returned as is, before any phone field is
		// looked at.
		if(isValid != null)
			return isValid;
		
		// The area code is optional, but if given it must be 1 to 10 digits. The number is
		// required, at most 30 characters, and must be a digit followed by one or more digits or
		// the characters ( ) . , space and dash, so "555-1234" passes and "5" fails.
		if(StringUtility.isEmptyString(this.getAreaCode()) ||
				(this.getAreaCode().length() <= 10 && this.getAreaCode().matches("[0-9]+")))	{
			// a number is required
			if(!StringUtility.isEmptyString(this.getNumber()) && 
					(this.getNumber().length() <= 30 && this.getNumber().matches("[0-9]{1}[0-9()., -]+")))	{
				// The extension is optional; if present it must be 1 to 10 digits.
				if(StringUtility.isEmptyString(this.getExtension()) ||
						(this.getExtension().length() <= 10 && this.getExtension().matches("[0-9]+")))	{
					// A country code override, when given, must be exactly two letters; the empty
					// branch leaves isValid null, which means success.
					if(StringUtility.isEmptyString(countryCodeOverride) ||
							(countryCodeOverride.matches("[a-zA-Z]{2}"))){
						
					} else
						isValid = SoapReturnStatus.INVALID_COUNTRY_CODE_OVERRIDE;
				} else
					isValid = SoapReturnStatus.DEVICE_INVALID_EXTENSION;
			} else 
				isValid = SoapReturnStatus.DEVICE_INVALID_NUMBER;
		} else
			isValid = SoapReturnStatus.DEVICE_INVALID_AREA_CODE;
		
		return isValid;
	}
}
