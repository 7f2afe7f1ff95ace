/*
 * Wraps one device name string, set through either the one-argument constructor or the setter; the
 * no-argument constructor leaves it null.
 */
package com.mitebex.apex.web.soap;

/**
 * One device name of the company, as found by FindCompanyDeviceNames.
 */
public class DeviceName {
	String name;

	public DeviceName() {
	}

	public DeviceName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
