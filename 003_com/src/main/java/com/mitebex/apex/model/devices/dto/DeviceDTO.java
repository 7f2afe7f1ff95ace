/*
 * Carries a device's shared fields as flat strings for XML binding. initFromSourceDevice fills
 * them from a Device, and the plain accessors let JAXB read and write each property.
 */
package com.mitebex.apex.model.devices.dto;

import com.mitebex.apex.model.Device;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The transfer form of a device: its id, type, name, status and description.
 */
@XmlRootElement(name = "deviceDTO")
public class DeviceDTO {

    private long id;
    private String deviceType;
    private String deviceName;
    private String deviceStatus;
    private String description;

    /**
     * JAXB needs a no-argument constructor to create instances when it reads XML.
     */
    public DeviceDTO() {
    }

    /**
     * Copies the fields shared by all devices from the given device.
     */
    public void initFromSourceDevice(Device source) {
        setId(source.getId());
        // Each nested value becomes a string only when it is present, so a missing type, name or
        // status leaves its field null instead of failing. The source device itself must not be
        // null.
        setDeviceType(source.getType() == null ? null : source.getType().toString());
        setDeviceName(source.getDeviceName() == null ? null : source.getDeviceName().getName());
        setDeviceStatus(source.getStatus() == null ? null : source.getStatus().getFormattedName());
        setDescription(source.getDescription());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(String deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
