/*
 * A JAXB root-element transfer object for an Apple push device. It adds the Apple device id and
 * the APN token to what DeviceDTO holds. initFromSourceDevice fills all of these from an
 * ApplePushDevice.
 */
package com.mitebex.apex.model.devices.dto;

import com.mitebex.apex.model.devices.ApplePushDevice;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "applePushDeviceDTO")
public class ApplePushDeviceDTO extends DeviceDTO {

    private String appleDeviceId;
    private String apnDeviceToken;

    public ApplePushDeviceDTO() {
    }

    public void initFromSourceDevice(ApplePushDevice source) {
        // Base fields are copied first, then the device-specific ones. The source's device name
        // and status must be non-null.
        super.initFromSourceDevice(source);
        setDeviceName(source.getDeviceName().getName());
        setDeviceStatus(source.getStatus().getFormattedName());
        setAppleDeviceId(source.getAppleDeviceId());
        setApnDeviceToken(source.getApnToken());
    }

    public String getAppleDeviceId() {
        return appleDeviceId;
    }

    public void setAppleDeviceId(String appleDeviceId) {
        this.appleDeviceId = appleDeviceId;
    }

    public String getApnDeviceToken() {
        return apnDeviceToken;
    }

    public void setApnDeviceToken(String apnDeviceToken) {
        this.apnDeviceToken = apnDeviceToken;
    }
}
