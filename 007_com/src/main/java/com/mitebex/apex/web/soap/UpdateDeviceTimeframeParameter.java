/*
 * Device timeframe parameters plus the long identifier of the device timeframe an update targets;
 * the identifier is 0 until set.
 */
package com.mitebex.apex.web.soap;

public class UpdateDeviceTimeframeParameter extends DeviceTimeframeParameter{
	
	long deviceTimeframeIdentifier;

	public long getDeviceTimeframeIdentifier() {
		return deviceTimeframeIdentifier;
	}

	public void setDeviceTimeframeIdentifier(long deviceTimeframeIdentifier) {
		this.deviceTimeframeIdentifier = deviceTimeframeIdentifier;
	}

}
