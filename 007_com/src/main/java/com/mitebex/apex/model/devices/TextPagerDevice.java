/*
 * Models a pager device reached by a PIN. The constructor marks it as a DEVICE recipient and
 * ACTIVE. setPin checks length up to 100 and a pattern before storing, getGlobalPIN wraps the PIN
 * in a new GlobalPIN on each call, and getDetails joins the provider name, a fixed string and the
 * PIN.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

public class TextPagerDevice extends DeviceImpl {

	private String pin;
  /**
   * Defaults to false until setTwoWay is called.
   */
  private boolean twoWay;

	private static final int[] KEY = {91, 47, 62, 101, 55};
	/**
	 * Index 0 is the first argument to both checks in setPin, index 1 the pattern, index 2 the
	 * text between provider name and PIN.
	 */
	private static final String[] looper = { unscramble(""), unscramble(""), unscramble("") };

	// Strings are stored XOR-scrambled with a repeating five-value key.
	private static String unscramble(String text) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ KEY[i % KEY.length]);
		}
		return new String(chars).intern();
	}

	public TextPagerDevice() {
		setCategory(RecipientCategory.DEVICE);
		setStatus(DeviceStatus.ACTIVE);		
	}

	public GlobalPIN getGlobalPIN() {
		GlobalPIN globalPin = new GlobalPIN();
		globalPin.setPin(this.getPin());
		return globalPin;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		checkLength(looper[0], pin, null, 100);
		checkRegex(looper[0], pin, looper[1]);
		this.pin = pin;
	}

	public String getDetails() {
		// getProvider() must return a provider, otherwise this throws NullPointerException.
		return getProvider().getName() + looper[2] + getPin();

	}

  public boolean isTwoWay() {
    return twoWay;
  }

  public void setTwoWay(boolean twoWay) {
    this.twoWay = twoWay;    
  }
}
