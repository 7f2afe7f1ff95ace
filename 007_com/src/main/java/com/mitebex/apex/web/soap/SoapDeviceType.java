/*
 * Carries only the name of a DeviceType as a string, which the constructor reads through getName
 * on the given type.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.DeviceType;

public class SoapDeviceType {

    private String deviceType;

    public SoapDeviceType(DeviceType deviceType) {
        this.setDeviceType(deviceType.getName());
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

}
