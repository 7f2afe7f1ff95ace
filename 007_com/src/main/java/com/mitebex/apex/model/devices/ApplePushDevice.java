/*
 * Sets up an Apple push device as an active device recipient. It checks the length of its two
 * strings before storing them.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;

/**
 * An Apple push notification device: the id of the Apple device and the APN token notifications
 * are pushed to. Tokens are stored in lower case.
 */
public class ApplePushDevice extends DeviceImpl {

    private String appleDeviceId;
    private String apnToken;

    /**
     * New devices start with category DEVICE and status ACTIVE.
     */
    public ApplePushDevice() {
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    public String getAppleDeviceId() {
        return appleDeviceId;
    }

    public void setAppleDeviceId(String appleDeviceId) {
        // The check runs before the assignment, so if it rejects the value, the old id stays.
        checkLength("Apple Device Id", appleDeviceId, null, 100);
        this.appleDeviceId = appleDeviceId;
    }

    public String getApnToken() {
        return apnToken;
    }

    public void setApnToken(String apnToken) {
        checkLength("APN Token", apnToken, null, 100);
        // The length check sees the token before it is lowercased; null passes through as null
        // instead of reaching toLowerCase.
        this.apnToken = apnToken == null ? null : apnToken.toLowerCase();
    }

    /**
     * The push address of the device is its APN token.
     */
    @Override
    public GlobalPIN getGlobalPIN() {
        // A new GlobalPIN is built on each call with only its address set, and that address is
        // null until a token is stored.
        GlobalPIN gpin = new GlobalPIN();
        gpin.setAddress(getApnToken());
        return gpin;
    }

    @Override
    public String getDetails() {
        // The details show the Apple device id, not the token.
        return getAppleDeviceId();
    }
}
