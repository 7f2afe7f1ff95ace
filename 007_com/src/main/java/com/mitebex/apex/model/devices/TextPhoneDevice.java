/*
 * Models a text-capable phone device addressed by a phone number string. The constructor marks it
 * as a DEVICE recipient and ACTIVE. The same number is used as the GlobalPIN's PIN and as the
 * details text, and setPhoneNumber checks it against a pattern before storing. The country is kept
 * in its own field without checks.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

public class TextPhoneDevice extends DeviceImpl implements CountrySpecificDevice {

	/**
	 * Starts empty, so getDetails and getGlobalPIN return a non-null value before any
	 * setPhoneNumber call.
	 */
	private String phoneNumber = "";

	private String country;

	private static final int[] KEY = {101, 112, 68, 102, 92};
	private static final String[] looper = { unscramble(""), unscramble("") };

	// Strings are stored XOR-scrambled with a repeating five-value key.
	private static String unscramble(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
		}
		return new String(chars).intern();
	}

	public TextPhoneDevice() {
		setCategory(RecipientCategory.DEVICE);
		setStatus(DeviceStatus.ACTIVE);
	}

	public GlobalPIN getGlobalPIN() {
		GlobalPIN gpin = new GlobalPIN();
		gpin.setPin(this.getPhoneNumber());
		return gpin;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		// Only a pattern check, unlike the pager PIN, which also has a length cap.
		checkRegex(looper[0], phoneNumber, looper[1]);
		this.phoneNumber = phoneNumber;
	}

	public String getDetails() {
		return getPhoneNumber();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		// Not validated; stored in this class's own field, unlike VoiceDevice, which keeps it
		// inside its PhoneNumber.
		this.country = country;
	}

}
