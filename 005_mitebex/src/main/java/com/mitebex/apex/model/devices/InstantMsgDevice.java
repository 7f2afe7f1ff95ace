package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * Class represent Instant Message device.
 *
 */
public class InstantMsgDevice extends DeviceImpl {
    private String address;

    /**
     * New devices start with category DEVICE and status ACTIVE.
     */
    public InstantMsgDevice() {
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    /**
     * Get IM address for this device
     *
     * @return address
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // The address is checked against a 100-character limit before it is stored.
        checkLength("Address", address, null, 100);
        this.address = address;
    }

    /**
     * Displays the address associated to the device
     */
    public String getDetails() {
        return getAddress();
    }

    /**
     * Get Global PIN
     *
     * @return Global PIN
     */
    public GlobalPIN getGlobalPIN() {
        GlobalPIN gpin = new GlobalPIN();
        // The GlobalPIN carries only the address.
        gpin.setAddress(getAddress());
        return gpin;
    }
}
