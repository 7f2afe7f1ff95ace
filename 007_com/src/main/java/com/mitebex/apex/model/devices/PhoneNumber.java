/*
 * Holds the parts of a phone number as independent, nullable strings and renders them two ways.
 * toString joins country dial code, area code, number and, when present, LITERAL followed by the
 * extension, skipping each null part. getDialNumberAsString joins only dial code, area code and
 * number, leaving out the extension. countryCode and category are stored but used by neither
 * rendering.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.TelviRoObject;

public class PhoneNumber extends TelviRoObject{
	private long id;
	private String countryDialCode;
	private String countryCode;
	private String areaCode;
	private String number;
	private String extension;
	private String category;

	private static final int[] KEY = {101, 12, 4, 37, 125};
	/**
	 * Computed once at class load and written just before the extension in toString.
	 */
	private static final String LITERAL = unscramble("");

	// Strings are stored XOR-scrambled with a repeating five-value key.
	private static String unscramble(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
		}
		return new String(chars).intern();
	}
	
	public String toString() {
		// Starts empty, so an object with every part null renders as an empty string.
		String phoneNumber = "";
		if (getCountryDialCode() != null) {
			phoneNumber += "" + getCountryDialCode();
		}

		if (getAreaCode() != null) {
			phoneNumber += "" + getAreaCode() + "";
		}

		if (getNumber() != null) {
			phoneNumber += getNumber();
		}

		if (getExtension() != null) {
			// Appended only with a non-null extension, so LITERAL never appears on its own.
			phoneNumber += LITERAL
					+ getExtension();
		}
		return phoneNumber;
	}
	
	/**
	 * Example: dial code "1", area code "555", number "1234567" and extension "89" give
	 * "15551234567"; the extension is dropped.
	 */
	public String getDialNumberAsString(){
		String phoneNumber = "";
		
		if(getCountryDialCode() != null){
			phoneNumber += getCountryDialCode();
		}
		
		if (getAreaCode() != null) {
			phoneNumber += getAreaCode();
		}

		if (getNumber() != null) {
			phoneNumber += getNumber();
		}
		
		return phoneNumber;
	}
	
// --------------------------------------------------------------- GETTERS AND SETTERS
	public String getAreaCode() {
		return this.areaCode;
	}
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}
	public String getNumber() {
		return this.number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getExtension() {
		return this.extension;
	}
	public void setExtension(String extension) {
		this.extension = extension;
	}
	public String getCategory() {
		return this.category;
	}
	public void setCategory(String category) {
		this.category = category;
	}

	public long getId() {
		return this.id;
	}
	public void setId(long id) {
		this.id = id;
	}

  public String getCountryCode() {
    return this.countryCode;
  }

  /**
   * VoiceDevice.setCountry and getCountry store and read the country through this field.
   */
  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public String getCountryDialCode() {
    return this.countryDialCode;
  }

  public void setCountryDialCode(String countryDialCode) {
    this.countryDialCode = countryDialCode;
  }

}
