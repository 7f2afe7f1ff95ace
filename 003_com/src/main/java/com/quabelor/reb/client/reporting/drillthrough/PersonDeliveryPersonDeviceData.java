/*
 * Carries one row of the person/device query as boxed values, so any column may be null.
 * PersonDeliveryPersonMap reads these rows in order: it skips rows with a null person id and makes
 * a device only when the device id is non-null.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.mitebex.apex.model.devices.DeviceType;

/**
 * One row of the person/device query of the person delivery report: a person and one of the
 * devices the person owns (device fields null for a person without devices). Deleted persons and
 * devices are included; a deleted id other than -1 marks them.
 */
public class PersonDeliveryPersonDeviceData {
    private final Long personId;
    /**
     * Nullable. Per the class comment, a value other than -1 marks a deleted person, but
     * PersonDeliveryPersonMap never reads this field, so deleted persons are grouped like any
     * other.
     */
    private final Long personDeletedId;
    private final String firstName;
    private final String lastName;
    private final String recordedName;
    private final Long deviceId;
    /**
     * Follows the same marker rule as the person's deleted id and is likewise never read by
     * PersonDeliveryPersonMap, so a deleted device is added to its person like any other.
     */
    private final Long deviceDeletedId;
    private final DeviceType deviceType;
    private final String deviceName;

    public PersonDeliveryPersonDeviceData(Long personId, Long personDeletedId, String firstName, String lastName,
                                          String recordedName, Long deviceId, Long deviceDeletedId, DeviceType deviceType,
                                          String deviceName) {
        this.personId = personId;
        this.personDeletedId = personDeletedId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.recordedName = recordedName;
        this.deviceId = deviceId;
        this.deviceDeletedId = deviceDeletedId;
        this.deviceType = deviceType;
        this.deviceName = deviceName;
    }

    public Long getPersonId() {
        return personId;
    }

    public Long getPersonDeletedId() {
        return personDeletedId;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getRecordedName() {
        return recordedName;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public Long getDeviceDeletedId() {
        return deviceDeletedId;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
