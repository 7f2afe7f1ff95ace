/*
 * Wraps an array of SoapOverrideDeviceType, stored and returned as given and null until set.
 */
package com.mitebex.apex.web.soap;

public class SoapOverrideDeviceTypes
{
	private SoapOverrideDeviceType[] deviceType;

	public SoapOverrideDeviceType[] getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(SoapOverrideDeviceType[] deviceType) {
		this.deviceType = deviceType;
	}	
}
