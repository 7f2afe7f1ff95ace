/*
 * Carries two numeric identifiers, one for a device timeframe and one for its device, as plain
 * get/set properties; either field reads as 0 until it is set.
 */
package com.mitebex.apex.web.soap;

public class DeviceTimeframeDeleteParameters
{
    private long deviceTimeframeIdentifier;
    private long deviceIdentifier;

    public long getDeviceTimeframeIdentifier() {
        return deviceTimeframeIdentifier;
    }

    public void setDeviceTimeframeIdentifier(long deviceTimeframeIdentifier)
    {
        this.deviceTimeframeIdentifier = deviceTimeframeIdentifier;
    }

    public long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(long deviceIdentifier)
    {
        this.deviceIdentifier = deviceIdentifier;
    }

}
