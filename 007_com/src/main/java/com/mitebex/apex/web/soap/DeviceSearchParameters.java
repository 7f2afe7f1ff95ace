/*
 * Holds two independent text filters, owner and target name, each null until its setter runs; this
 * class itself holds no check that either one is filled.
 */
package com.mitebex.apex.web.soap;

/**
 * Search parameters of FindDevices: the owner of the devices and/or the target name of one
 * device. At least one of the two must be given.
 */
public class DeviceSearchParameters {
	String owner;
	String targetName;

	public DeviceSearchParameters() {
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}
}
