/*
 * Carries one device identifier as a boxed Long, which stays null until the setter is called.
 */
package com.mitebex.apex.web.soap;

public class DeleteDeviceSearchCriteria {
    Long deviceIdentifier;

    public Long getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(Long deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }
    
}
