/*
 * Holds one device identifier as a get/set property; it reads 0 until set.
 */
package com.mitebex.apex.web.soap;

public class DeviceTimeframeSearchParameters
{
    long deviceIdentifier;

    public long getDeviceIdentifier()
    {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(long deviceIdentifier)
    {
        this.deviceIdentifier = deviceIdentifier;
    }
}
