/*
 * Wraps an array of SoapDeviceTimeframe for a SOAP message. The field is named deviceTimeframe,
 * but its accessors use the name soapDeviceTimeframe, and the only constructor needs the array.
 */
package com.mitebex.apex.web.soap;

public class SoapDeviceTimeframes {
    private SoapDeviceTimeframe[] deviceTimeframe; 

    public SoapDeviceTimeframes(SoapDeviceTimeframe[] soapDeviceTimeframe) {
        this.deviceTimeframe = soapDeviceTimeframe;
    }

    public SoapDeviceTimeframe[] getSoapDeviceTimeframe() {
        return deviceTimeframe;
    }

    public void setSoapDeviceTimeframe(SoapDeviceTimeframe[] soapDeviceTimeframe) {
        this.deviceTimeframe = soapDeviceTimeframe;
    }

}
