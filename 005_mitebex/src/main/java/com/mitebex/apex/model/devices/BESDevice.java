/*
 * A BES device reached through one address of at most 100 characters. The constructor makes it an
 * active device. The address serves both as its details text and as the address in a GlobalPIN.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * Class represent BES device.
 *
 */
public class BESDevice extends DeviceImpl {

    private String address;

    public BESDevice() {
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    /**
     * Get Global PIN
     *
     * @return Global PIN
     */
    public GlobalPIN getGlobalPIN() {
        // A new GlobalPIN is built on each call, so a later address change shows in the next one.
        GlobalPIN gpin = new GlobalPIN();
        gpin.setAddress(getAddress());
        return gpin;
    }

    /**
     * Get BESAddress
     *
     * @return address
     */
    public String getAddress() {
        return address;
    }

    /**
     * Set Address
     *
     * @param address
     */
    public void setAddress(String address) {
        checkLength("Address", address, null, 100);
        this.address = address;
    }

    @Override
    public String getDetails() {
        return getAddress();
    }
}
