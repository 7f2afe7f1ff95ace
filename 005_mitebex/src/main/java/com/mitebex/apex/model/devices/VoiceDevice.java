/*
 * Models a voice phone device as an active recipient of the DEVICE category, built around one
 * PhoneNumber. The whole-number setter and the per-part setters run the inherited checkRegex and
 * checkLength before they store anything, and the per-part setters edit the held PhoneNumber in
 * place. getDetails and getGlobalPIN read that same object, so a change made either way shows in
 * both.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

public class VoiceDevice extends DeviceImpl {

	private PhoneNumber phoneNumber = new PhoneNumber();

	public VoiceDevice() {
		setCategory(RecipientCategory.DEVICE);
		setStatus(DeviceStatus.ACTIVE);
	}

	@Override
	public GlobalPIN getGlobalPIN() {
		// A new GlobalPIN is built on every call and carries only the phone number.
		GlobalPIN gpin = new GlobalPIN();
		gpin.setPhoneNumber(getPhoneNumber());
		return gpin;
	}
	
	public PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(PhoneNumber phoneNumber) {
		// Every check runs before the assignment, so the field changes only after all of them
		// return. A null argument throws NullPointerException at the first getter call.
		checkRegex("Phone Number", phoneNumber.getNumber(), "[0-9\\(\\)., -]+");
		checkLength("Area Code", phoneNumber.getAreaCode(), 0,10);
		checkRegex("Area Code", phoneNumber.getAreaCode(), "[0-9]*");
		checkRegex("Extension", phoneNumber.getExtension(), "[0-9\\(\\)., -]+");
		checkLength("Extension", phoneNumber.getExtension(), 0,10);
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String getDetails() {
		String areaCode = getPhoneNumber().getAreaCode();
		String ext = getPhoneNumber().getExtension();
		
		if (areaCode == null) {
			areaCode = "";
		} else {
			// Example: area code "555", number "123-4567" and extension "12" give "(555)123-4567
			// ext: 12". A null area code or extension is left out entirely.
			areaCode = "(" + areaCode + ")";
		}
		
		if (ext == null) {
			ext = "";
		} else {
			ext = " ext: " + ext;
		}
		
		return areaCode + getPhoneNumber().getNumber() + ext;
	}
	
	//-----------------------------------------------------------
	// Property interface
	//-----------------------------------------------------------
	public void setAreaCode(String areaCode) {
		checkLength("Area Code", areaCode, 0, 10);
		checkRegex("Area Code", areaCode, "[0-9]*");
		// Changes the PhoneNumber the device already holds, so a caller that got that object from
		// getPhoneNumber sees the new value.
		PhoneNumber pn = getPhoneNumber();
		if (pn == null) {
			pn = new PhoneNumber();
		}
		pn.setAreaCode(areaCode);
	}

	public String getAreaCode() {
		if (getPhoneNumber() != null) {
			return getPhoneNumber().getAreaCode();
		}
		return null;
	}
	
	public void setCountry(String country) {
		PhoneNumber pn = getPhoneNumber();
		if (pn == null) {
			pn = new PhoneNumber();
		}
		pn.setCountryCode(country);
	}
	
	public String getCountry() {
		if (getPhoneNumber() != null) {
			return getPhoneNumber().getCountryCode();
		}
		return null;
	}
	
	public void setExtension(String extension) {
		checkRegex("Extension", extension, "[0-9\\(\\)., -]+");
		checkLength("Extension", extension, 0, 10);
		PhoneNumber pn = getPhoneNumber();
		if (pn == null) {
			pn = new PhoneNumber();
		}
		pn.setExtension(extension);
	}

	public String getExtension() {
		if (getPhoneNumber() != null) {
			return getPhoneNumber().getExtension();
		}
		return null;
	}
	
	public void setNumber(String number) {
		checkRegex("Phone Number", number, "[0-9\\(\\)., -]+");
		PhoneNumber pn = getPhoneNumber();
		if (pn == null) {
			pn = new PhoneNumber();
		}
		pn.setNumber(number);
	}

	public String getNumber() {
		if (getPhoneNumber() != null) {
			return getPhoneNumber().getNumber();
		}
		return null;
	}

}
