/*
 * A generic device identified by a PIN of at most 100 characters. The constructor makes it an
 * active device. The PIN is returned as its details and is carried in a GlobalPIN built fresh on
 * each call.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * Class represent a gen device.
 *
 */
public class GenDevice extends DeviceImpl {
    private String pin;

    public GenDevice() {
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        checkLength("PIN", pin, null, 100);
        this.pin = pin;
    }

    /**
     * Get Global PIN
     *
     * @return Global PIN
     */
    public GlobalPIN getGlobalPIN() {
        GlobalPIN gpin = new GlobalPIN();
        // Reads the field directly, which gives the same value as getPin.
        gpin.setPin(pin);
        return gpin;
    }

    /* (non-Javadoc)
      * @see com.mitebex.apex.model.DeviceImpl#getDetails()
      */
    public String getDetails() {
        return getPin();
    }
}
