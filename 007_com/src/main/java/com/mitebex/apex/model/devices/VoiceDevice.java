/*
 * Models a voice device whose address is a held PhoneNumber. The constructor marks it as a DEVICE
 * recipient and ACTIVE. setPhoneNumber checks the number, area code and extension before replacing
 * the held object, while the per-part setters and getters delegate to it. getGlobalPIN hands the
 * PhoneNumber to a new GlobalPIN, and getDetails formats area code, number and extension.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

public class VoiceDevice extends DeviceImpl implements CountrySpecificDevice {
	/**
	 * Created with the device, so the getters' null checks pass unless setPhoneNumber is given
	 * null.
	 */
	private PhoneNumber phoneNumber = new PhoneNumber();

	private static final int[] KEY = {49, 113, 21, 82, 83};
	/**
	 * Index 3 labels the number, 4 the area code and 1 the extension; index 0 is the area-code
	 * pattern, 2 the pattern for number and extension, 5 the prefix before the extension in
	 * details.
	 */
	private static final String[] looper = { unscramble(""), unscramble(""), unscramble(""),
			unscramble(""), unscramble(""), unscramble("") };

	// Strings are stored XOR-scrambled with a repeating five-value key.
	private static String unscramble(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
		}
		return new String(chars).intern();
	}

	public VoiceDevice() {
		setCategory(RecipientCategory.DEVICE);
		setStatus(DeviceStatus.ACTIVE);
	}

	public GlobalPIN getGlobalPIN() {
		GlobalPIN gPin = new GlobalPIN();
		gPin.setPhoneNumber(this.getPhoneNumber());
		return gPin;
	}

	public PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(PhoneNumber phoneNumber) {
		// Every check runs before the held PhoneNumber is replaced; area code and extension both
		// have a length range of 0 to 10.
		checkRegex(looper[3], phoneNumber.getNumber(), looper[2]);
		checkLength(looper[4], phoneNumber.getAreaCode(), 0, 10);
		checkRegex(looper[4], phoneNumber.getAreaCode(), looper[0]);

		checkRegex(looper[1], phoneNumber.getExtension(), looper[2]);
		checkLength(looper[1], phoneNumber.getExtension(), 0, 10);
		this.phoneNumber = phoneNumber;
	}

	public String getDetails() {
		String areaCode = getPhoneNumber().getAreaCode();
		String extension = getPhoneNumber().getExtension();
		if(areaCode == null){
			areaCode = "";
		}else{
			areaCode = "" + areaCode + "";
		}
		if(extension == null){
			extension = "";
		}else{
			// The looper[5] prefix is added only when an extension exists.
			extension = looper[5] + extension;
		}
		// number has no null guard, so a missing number appears as "null" by string concatenation.
		return areaCode + getPhoneNumber().getNumber() + extension;
	}

	public void setAreaCode(String areaCode) {
		checkLength(looper[4], phoneNumber.getAreaCode(), 0, 10);
		checkRegex(looper[4], phoneNumber.getAreaCode(), looper[0]);
		PhoneNumber pn = getPhoneNumber();
		if (pn == null)
			pn = new PhoneNumber();
		pn.setAreaCode(areaCode);
	}

	public String getAreaCode() {
		if (getPhoneNumber() != null)
			return getPhoneNumber().getAreaCode();
		return null;
	}

  public void setCountry(String country) {
    PhoneNumber pn = getPhoneNumber();
    if (pn == null)
      pn = new PhoneNumber();
    // The country is the held PhoneNumber's countryCode, so setPhoneNumber also replaces it.
    pn.setCountryCode(country);
  }

  public String getCountry() {
    if(getPhoneNumber() != null)
      return getPhoneNumber().getCountryCode();
    return null;
  }

	public void setExtension(String extension) {
		// Same pattern and 0 to 10 length checks that setPhoneNumber applies to the extension.
		checkRegex(looper[1], extension, looper[2]);
		checkLength(looper[1], extension, 0, 10);
		PhoneNumber pn = getPhoneNumber();
		if (pn == null)
			pn = new PhoneNumber();
		pn.setExtension(extension);
	}

	public String getExtension() {
		if (getPhoneNumber() != null)
			return getPhoneNumber().getExtension();
		return null;
	}

	public void setNumber(String number) {
		// Pattern check only; the number has no length check.
		checkRegex(looper[3], number, looper[2]);
		PhoneNumber pn = getPhoneNumber();
		if (pn == null)
			pn = new PhoneNumber();
		pn.setNumber(number);
	}

	public String getNumber() {
		if (getPhoneNumber() != null)
			return getPhoneNumber().getNumber();
		return null;
	}
}
