/*
 * Wraps one device type name so it serializes as its own element; the empty constructor leaves it
 * null, the other sets it.
 */
package com.mitebex.apex.web.soap;

/**
 * A device type that overrides the devices a subscription notifies.
 */
public class SoapDeviceTypeOverride {
	String type;

	public SoapDeviceTypeOverride() {
	}

	public SoapDeviceTypeOverride(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
