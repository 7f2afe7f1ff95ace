/*
 * Wraps an array of SoapDeviceTypeOverride for a SOAP message. The only constructor takes the
 * array, keeps its reference as given, and the getter returns that same reference.
 */
package com.mitebex.apex.web.soap;

public class SoapDeviceTypeOverrides {
    private SoapDeviceTypeOverride[] deviceTypeOverride;
    

    public SoapDeviceTypeOverrides(SoapDeviceTypeOverride[] deviceTypeOverride) {
        super();
        this.deviceTypeOverride = deviceTypeOverride;
    }

    public SoapDeviceTypeOverride[] getDeviceTypeOverride() {
        return deviceTypeOverride;
    }

    public void setDeviceTypeOverride(SoapDeviceTypeOverride[] deviceTypeOverride) {
        this.deviceTypeOverride = deviceTypeOverride;
    }

}
