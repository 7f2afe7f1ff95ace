/*
 * Wraps one overridable device type name as its own element, set only through the setter.
 */
package com.mitebex.apex.web.soap;

/**
 * A device type, by name, that a subscription domain lets subscriptions override.
 */
public class SoapOverrideDeviceType {
	String name;

	public SoapOverrideDeviceType() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
