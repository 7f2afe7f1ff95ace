/*
 * Holds a single device type filter as text; it stays null until setDeviceType is called, because
 * the constructor sets nothing.
 */
package com.mitebex.apex.web.soap;

/**
 * Search parameters of FindCompanyDeviceNames: the device type whose names are wanted, by
 * name (empty for all types).
 */
public class DeviceNamesSearchParameters {
	String deviceType;

	public DeviceNamesSearchParameters() {
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}
