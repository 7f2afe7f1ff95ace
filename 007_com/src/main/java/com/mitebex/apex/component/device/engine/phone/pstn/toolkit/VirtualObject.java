/*
 * Wraps a COM virtual phone object so the phone engine can start it, show key labels, ask whoIs
 * and shut it down. initialize must run first, and every other public method checks that the phone
 * object exists, throwing PhoneHalException otherwise. COM failures are rethrown as
 * PhoneHalException with an operation-specific entry from MESSAGES, followed by the cause text
 * except in whoIs. The message entries are built once at class load by toChars and unmask.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.inzoom.comjni.ComJniException;

import jacozoom.APVirtualPhone.clsVirtualPhone;

/**
 * This class acts as a bridge between PhoneHAL Engine and the Toolkit
 * Component.
 */
public class VirtualObject extends TelviRoObject {
	private clsVirtualPhone virtualPhone = null;

	// Message texts are stored masked and unmasked when the class loads.
	private static final String[] MESSAGES = {
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")),
			unmask(toChars("")) };

	public void initialize() throws PhoneHalException {
		try {
			// The object is stored before its initialize call, so if that call fails the field
			// stays set and later validation passes.
			setVirtualPhone(new clsVirtualPhone());
			getVirtualPhone().initialize();
		} catch (Exception exception) {
			throw new PhoneHalException(MESSAGES[3] + exception.toString());
		}
	}

	public void terminate() throws PhoneHalException {
		validateVirtualPhone();
		try {
			getVirtualPhone().terminate();
		} catch (Exception exception) {
			throw new PhoneHalException(MESSAGES[0] + exception.toString());
		}
	}

	public void setKeyDisplay(String[] keyDescriptions) throws PhoneHalException {
		validateVirtualPhone();
		try {
			getVirtualPhone().setKeyDisplay(keyDescriptions);
		} catch (ComJniException exception) {
			throw new PhoneHalException(MESSAGES[4] + exception.toString());
		}
	}

	public short whoIs() throws PhoneHalException {
		// This initial value is never returned, because a failure throws instead.
		short index = -1;
		validateVirtualPhone();
		try {
			index = getVirtualPhone().whoIs();
		} catch (ComJniException exception) {
			throw new PhoneHalException(MESSAGES[1]);
		}
		return index;
	}

	private void validateVirtualPhone() throws PhoneHalException {
		if (getVirtualPhone() == null) {
			throw new PhoneHalException(MESSAGES[2]);
		}
	}

	private clsVirtualPhone getVirtualPhone() {
		return this.virtualPhone;
	}

	private void setVirtualPhone(clsVirtualPhone virtualPhone) {
		this.virtualPhone = virtualPhone;
	}

	/**
	 * Only a one-character string gets this extra XOR; empty or longer strings pass through
	 * unchanged before unmask.
	 */
	private static char[] toChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x55;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key picked by position modulo 5, so position 7 uses the third
	 * key, 10; intern returns the pooled instance, and the passed array is modified.
	 */
	private static String unmask(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 106;
				break;
			case 1:
				key = 24;
				break;
			case 2:
				key = 10;
				break;
			case 3:
				key = 25;
				break;
			default:
				key = 85;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
