/*
 * Apart from getPin and setPin, every accessor here reads or writes a field declared in
 * SoapDetailedDevice, so these methods change the base class's state directly.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.GenDevice;

/**
 * Generic device view. It adds the PIN to the fields copied by the base class.
 */
public class SoapDetailedGenDevice extends SoapDetailedDevice {

	/**
	 * Copied once from the device at construction; later PIN changes on the GenDevice are not seen
	 * here.
	 */
	private String pin;

	/**
	 * The base constructor fills the shared fields first, so only the device-specific values are read here.
	 */
	public SoapDetailedGenDevice(GenDevice device) {
		super(device);
		// A null PIN on the device is stored as null; nothing here substitutes a default.
		pin = device.getPin();
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Reads the inherited isDefault field. Because the getter is isDefault and the setter is
	 * setDefault, bean tools read the pair as one boolean property named default.
	 */
	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public SoapUserServiceProvider getUserServiceProvider() {
		return userServiceProvider;
	}

	public void setUserServiceProvider(SoapUserServiceProvider userServiceProvider) {
		this.userServiceProvider = userServiceProvider;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Because the getter is isExternallyOwned and the setter is setExternallyOwned, bean tools see
	 * one boolean property, externallyOwned, backed by the inherited isExternallyOwned field.
	 */
	public boolean isExternallyOwned() {
		return isExternallyOwned;
	}

	public void setExternallyOwned(boolean isExternallyOwned) {
		this.isExternallyOwned = isExternallyOwned;
	}

	public String getPriorityThreshold() {
		return priorityThreshold;
	}

	public void setPriorityThreshold(String priorityThreshold) {
		this.priorityThreshold = priorityThreshold;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
}
