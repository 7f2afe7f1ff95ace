/*
 * Groups one person's fixed identity with the devices found for them. PersonDeliveryPersonMap
 * creates it on the first row for a person id and calls addDevice for every later row that names a
 * device.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A person of the person delivery report with the devices the person owns, by device id.
 */
public class PersonDeliveryPerson {
    private final long personId;
    private final String fullName;
    private final String recordedName;
    /**
     * Keyed by device id in insertion order; adding a device whose id is already present replaces
     * the stored device but keeps its original position.
     */
    private final Map<Long, PersonDeliveryDevice> devices = new LinkedHashMap<Long, PersonDeliveryDevice>();

    public PersonDeliveryPerson(long personId, String fullName, String recordedName) {
        this.personId = personId;
        this.fullName = fullName;
        this.recordedName = recordedName;
    }

    public long getPersonId() {
        return personId;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * The person's user id as recorded.
     */
    public String getRecordedName() {
        return recordedName;
    }

    public Map<Long, PersonDeliveryDevice> getDevices() {
        return devices;
    }

    public void addDevice(PersonDeliveryDevice device) {
        devices.put(Long.valueOf(device.getDeviceId()), device);
    }
}
