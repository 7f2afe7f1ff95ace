package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * Class represent a text pager device.
 *
 */
public class TextPagerDevice extends DeviceImpl {
    private String pin;

    /**
     * Whether the pager is 2-way
     */
    private boolean isTwoWay;

    /**
     * Constructor
     */
    public TextPagerDevice() {
        // New devices start with category DEVICE and status ACTIVE.
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    /**
     * Get Global PIN
     *
     * @return Global PIN
     */
    public GlobalPIN getGlobalPIN() {
        GlobalPIN gpin = new GlobalPIN();
        // The GlobalPIN carries only the PIN.
        gpin.setPin(getPin());
        return gpin;
    }

    /**
     * Get Pin of device
     *
     * @return pin string
     */
    public String getPin() {
        return pin;
    }

    /**
     * Set pin for this device
     *
     * @param pin
     */
    public void setPin(String pin) {
        checkLength("PIN", pin, null, 100);
        // The PIN must be at most 100 characters and contain only digits.
        checkRegex("PIN", pin, "[0-9]+");
        this.pin = pin;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.DeviceImpl#getDetails()
     */
    public String getDetails() {
        // The provider must be set, or this throws NullPointerException. Provider "Metro" with PIN
        // "4821" gives "Metro - 4821".
        return getProvider().getName() + " - " + getPin();
    }

    /**
     * Determines if the pager is 2-way or not.
     * @return whether the pager is 2-way
     */
    public boolean isTwoWay() {
        return isTwoWay;
    }

    /**
     * Sets the 2-way value for the pager.
     * @param isTwoWay the value of 2-way
     */
    public void setTwoWay(boolean isTwoWay) {
        this.isTwoWay = isTwoWay;
    }
}
