/*
 * Holds one person's row of the person delivery report as a serializable bean filled through
 * setters. Per-device deliveries sit in a two-level map, first by device type and then by device
 * name, and are built up through addUserDevice. Both levels keep insertion order. toString prints
 * every field, including the nested map.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.mitebex.apex.model.devices.DeviceType;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One person of the person delivery report: who, the person's delivery status and when it was
 * reached, the last response and the device type it came from, and the delivery of each device by
 * device type and name.
 */
public class PersonDeliveryReportRowDTO implements Serializable {

    private static final long serialVersionUID = -1187330467932016734L;

    private long personId;
    private String fullName;
    private String userId;
    private PersonDeliveryStatus deliveryStatus;
    /**
     * Starts as an empty string rather than null, so a row whose time was never set still returns
     * a non-null value.
     */
    private String deliveryStatusTime = "";
    private String lastResponse;
    private DeviceType lastResponseDeviceType;
    /**
     * The outer key is the device type and the inner key is the device name, so two devices of the
     * same type and name share one slot.
     */
    private Map<DeviceType, Map<String, PersonDeliveryDeviceDTO>> userDevices = new LinkedHashMap<DeviceType, Map<String, PersonDeliveryDeviceDTO>>();

    public PersonDeliveryReportRowDTO() {
        super();
    }

    public long getPersonId() {
        return personId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public PersonDeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(PersonDeliveryStatus deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public String getDeliveryStatusTime() {
        return deliveryStatusTime;
    }

    public void setDeliveryStatusTime(String deliveryStatusTime) {
        this.deliveryStatusTime = deliveryStatusTime;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public void setLastResponse(String lastResponse) {
        this.lastResponse = lastResponse;
    }

    public DeviceType getLastResponseDeviceType() {
        return lastResponseDeviceType;
    }

    public void setLastResponseDeviceType(DeviceType lastResponseDeviceType) {
        this.lastResponseDeviceType = lastResponseDeviceType;
    }

    /**
     * Records the delivery of one device; a later call for the same type and name replaces it.
     */
    public void addUserDevice(DeviceType deviceType, String deviceName, PersonDeliveryDeviceDTO device) {
        // Creates the inner map on the first device of a type. For example, adding (A, "x") and
        // then (A, "y") gives one entry for A holding x then y; adding (A, "x") again replaces x's
        // value but keeps its place.
        Map<String, PersonDeliveryDeviceDTO> devicesOfType = userDevices.get(deviceType);
        if (devicesOfType == null) {
            devicesOfType = new LinkedHashMap<String, PersonDeliveryDeviceDTO>();
            userDevices.put(deviceType, devicesOfType);
        }
        devicesOfType.put(deviceName, device);
    }

    /**
     * Returns the live map, so changes a caller makes show in this row.
     */
    public Map<DeviceType, Map<String, PersonDeliveryDeviceDTO>> getUserDevices() {
        return userDevices;
    }

    @Override
    public String toString() {
        return "\nPersonDeliveryReportRowDTO: personId=" + personId + ", fullName=" + fullName + ", userId=" + userId
            + ", deliveryStatus=" + deliveryStatus + ", deliveryStatusTime=" + deliveryStatusTime + ", lastResponse="
            + lastResponse + ", lastResponseDeviceType=" + lastResponseDeviceType + ", devices=" + userDevices + "\n";
    }
}
