/*
 * Holds the device type string given with a user service provider search.
 */
package com.mitebex.apex.web.soap;

public class UserServiceProviderSearchParameters {
	String deviceType;

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	
}
