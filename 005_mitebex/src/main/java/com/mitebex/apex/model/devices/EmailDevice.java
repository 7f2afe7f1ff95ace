package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * Class represent a email device.
 *
 */
public class EmailDevice extends DeviceImpl {
    private String address;

    /**
     * New devices start with category DEVICE and status ACTIVE.
     */
    public EmailDevice() {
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
        gpin.setAddress(getAddress());
        return gpin;
    }

    /**
     * The email address for this device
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

    /**
     * The address of the email address as a string. This is a convenience method.
     *
     * @return address
     */
    public String getAddressAsString() {
        return getAddress();
    }

    /**
     * Sets the email address
     *
     * @param address the email address
     */
    public void setAddress(EmailAddress address) {
        // This overload stores the string without the 100-character check used by
        // setAddress(String). A null EmailAddress throws NullPointerException.
        this.address = address.getAddressAsString();
    }

    /**
     * Sets the address as a string. This is a convenience method.
     *
     * @param address the address
     */
    public void setAddressAsString(String address) {
        // This goes through setAddress(String), so the length check applies.
        setAddress(address);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.DeviceImpl#getDetails()
     */
    public String getDetails() {
        return getAddress();
    }

    public boolean isValidAddress() {
        return getAddress().matches("^([a-zA-Z0-9_\\/\\.\\-\\+])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");
    }
}
