/*
 * Holds one device of a person as fixed values; PersonDeliveryPersonMap creates it only from a
 * query row whose device id is non-null, and PersonDeliveryPerson stores it under that id.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.mitebex.apex.model.devices.DeviceType;

/**
 * A device of a person in the person delivery report.
 */
public class PersonDeliveryDevice {
    private final long deviceId;
    private final DeviceType deviceType;
    private final String deviceName;

    public PersonDeliveryDevice(long deviceId, DeviceType deviceType, String deviceName) {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
