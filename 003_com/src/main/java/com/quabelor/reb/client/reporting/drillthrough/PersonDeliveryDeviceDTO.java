/*
 * Serializable value object that pairs a device type and device name with a delivery status and
 * the time text of that status. Values enter only through the four-argument constructor, since the
 * class has no setters. They are read back through the getters, and toString renders them one per
 * line.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.mitebex.apex.model.devices.DeviceType;

import java.io.Serializable;

public class PersonDeliveryDeviceDTO implements Serializable {

    private static final long serialVersionUID = 7064723762420039300L;
    private DeviceType       deviceType;
    private String           deviceName;
    private PersonDeliveryStatus deliveryStatus;
    /**
     * Starts non-null, so an instance built with the no-argument constructor still holds a string
     * time. The four-argument constructor overwrites it, even when it is given null.
     */
    private String deliveryStatusTime   = "";

    public PersonDeliveryDeviceDTO() {
        super();
    }

    public PersonDeliveryDeviceDTO(DeviceType deviceType, String deviceName, PersonDeliveryStatus deliveryStatus, String deliveryStatusTime) {
        super();
        this.deviceType = deviceType;
        this.deviceName = deviceName;
        this.deliveryStatus = deliveryStatus;
        this.deliveryStatusTime = deliveryStatusTime;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public PersonDeliveryStatus getDeliveryStatus() {
        return deliveryStatus;
    }

    public String getDeliveryStatusTime() {
        return deliveryStatusTime;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Output is labels[0], then one line per field, each made of a label, the value and a
        // newline; a null field prints as the text null.
        StringBuilder builder = new StringBuilder(labels[0]);
        builder.append(labels[1]).append(deviceType).append("\n");
        builder.append(labels[2]).append(deviceName).append("\n");
        builder.append(labels[3]).append(deliveryStatus).append("\n");
        builder.append(labels[4]).append(deliveryStatusTime).append("\n");

        return builder.toString();
    }
    
    
    private static final String[] labels = {
    	"", 
    	"", 
    	"", 
    	"", 
    	""
    };
}
