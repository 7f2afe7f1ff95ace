package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * Class represent Text Phone device.
 *
 */
public class TextPhoneDevice extends DeviceImpl {
    /**
     * The number defaults to "" rather than null.
     */
    private String phoneNumber = "";

    /**
     * Constructor
     */
    public TextPhoneDevice() {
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
        // The phone number goes into the GlobalPIN's PIN property, not its PhoneNumber property.
        gpin.setPin(getPhoneNumber());
        return gpin;
    }

    /**
     * Get Phone Number of device
     *
     * @return phone number string
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Set PhoneNumber for this device
     *
     * @param phoneNumber
     */
    public void setPhoneNumber(String phoneNumber) {
        // An optional leading '+' is allowed, then digits and the punctuation ()., and hyphen. "+1
        // (555) 010-0199" passes. No length limit is applied.
        checkRegex("Number", phoneNumber, "[+]?[0-9\\(\\)., -]+");
        this.phoneNumber = phoneNumber;
    }


    /* (non-Javadoc)
     * @see com.mitebex.apex.model.DeviceImpl#getDetails()
     */
    public String getDetails() {
        return getPhoneNumber();
    }
}
