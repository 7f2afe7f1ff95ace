/*
 * Models a pager reached through a PIN; the constructor sets the device category and active
 * status. setPin checks the PIN's length and pattern before storing it, and the PIN is exposed as
 * a new GlobalPIN wrapper and, with the provider name, in getDetails.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

public class TextPagerDevice extends DeviceImpl {
    
    private String pin;
    /**
     * Defaults to false; only its accessors read or write it.
     */
    private boolean isTwoWay;

    /**
     * Decoded once at class load; index 1 is passed first to both PIN checks, index 2 is the
     * pattern for checkRegex and index 0 separates provider name from PIN in getDetails.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode("")
    };

    public TextPagerDevice() {
        setCategory(RecipientCategory.DEVICE);
        this.setStatus(DeviceStatus.ACTIVE);
    }

    @Override
	public GlobalPIN getGlobalPIN() {
        // A new wrapper on each call, holding the current PIN, which may be null.
        GlobalPIN pinObject = new GlobalPIN();
        pinObject.setPin( getPin() );
        return pinObject;
    }

    public String getPin() {
        return this.pin;
    }

    public void setPin( String pin ) {
        // A PIN that fails either check throws before assignment, leaving the previous PIN in
        // place.
        checkLength(STRINGS[1], pin, null, 100);
        checkRegex(STRINGS[1], pin, STRINGS[2]);
        this.pin = pin;
    }

    @Override
    public String getDetails() {
        // Throws NullPointerException if no provider is set.
        return this.getProvider().getName() + STRINGS[0] + this.getPin();
    }

    /**
     * @return the two way
     */
    public boolean isTwoWay() {
        return this.isTwoWay;
    }

    /**
     * @param isTwoWay the two way to set
     */
    public void setTwoWay(boolean isTwoWay) {
        this.isTwoWay = isTwoWay;
    }

    // XOR-decodes a stored string with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static final long serialVersionUID = 3581972926810742071L;
}
