/*
 * Holds the array of SoapFindDeviceNotification entries for a SOAP reply; the setter stores the
 * array reference and the getter returns that same reference.
 */
package com.mitebex.apex.web.soap;

public class SoapDeviceNotificationList {
    
    private SoapFindDeviceNotification[] deviceNotification;

    public SoapFindDeviceNotification[] getDeviceNotification() {
        return deviceNotification;
    }

    public void setDeviceNotification(SoapFindDeviceNotification[] deviceNotification) {
        this.deviceNotification = deviceNotification;
    }
}
