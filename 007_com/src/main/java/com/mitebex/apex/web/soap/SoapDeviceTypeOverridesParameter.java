/*
 * Holds the override type names as a bare array stored by reference, with no check for null or
 * duplicate entries.
 */
package com.mitebex.apex.web.soap;

/**
 * The device type overrides passed with a subscription, by device type name.
 */
public class SoapDeviceTypeOverridesParameter {
	String[] type;

	public SoapDeviceTypeOverridesParameter() {
	}

	public String[] getType() {
		return type;
	}

	public void setType(String[] type) {
		this.type = type;
	}
}
