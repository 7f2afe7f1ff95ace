package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.TextPagerDevice;

/**
 * Text pager view. It adds the PIN and the two-way flag to the fields copied by the base class.
 */
public class SoapDetailedTextPagerDevice extends SoapDetailedDevice {

	private String pin;
	private boolean two_way;

	/**
	 * The base constructor fills the shared fields first, so only the pager-specific values are
	 * read here.
	 */
	public SoapDetailedTextPagerDevice(TextPagerDevice device) {
		super(device);
		pin = device.getPin();

		// The accessors isTwo_way and setTwo_way name the bean property two_way. Renaming them
		// changes that property name.
		two_way = device.isTwoWay();
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the isDefault
	 */
	public boolean isDefault() {
		// Reflects the device's emergency-device flag, copied by the base constructor.
		return isDefault;
	}

	/**
	 * @param defaultDevice the isDefault to set
	 */
	public void setDefault(boolean defaultDevice) {
		isDefault = defaultDevice;
	}

	/**
	 * @return the delay
	 */
	public int getDelay() {
		return delay;
	}

	/**
	 * @param delay the delay to set
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * @return the isExternallyOwned
	 */
	public boolean isExternallyOwned() {
		return isExternallyOwned;
	}

	/**
	 * @param isExternallyOwned the isExternallyOwned to set
	 */
	public void setExternallyOwned(boolean isExternallyOwned) {
		this.isExternallyOwned = isExternallyOwned;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}

	/**
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * @return the priorityThreshold
	 */
	public String getPriorityThreshold() {
		return priorityThreshold;
	}

	/**
	 * @param priorityThreshold the priorityThreshold to set
	 */
	public void setPriorityThreshold(String priorityThreshold) {
		this.priorityThreshold = priorityThreshold;
	}

	/**
	 * @return the targetName
	 */
	public String getTargetName() {
		// Exposes the inherited targetName, for which the base class has no accessor of its own.
		return targetName;
	}

	/**
	 * @param targetName the targetName to set
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/**
	 * @return the two_way
	 */
	public boolean isTwo_way() {
		return two_way;
	}

	/**
	 * @param two_way the two_way to set
	 */
	public void setTwo_way(boolean two_way) {
		this.two_way = two_way;
	}

	/**
	 * @return the userServiceProvider
	 */
	public SoapUserServiceProvider getUserServiceProvider() {
		return userServiceProvider;
	}

	/**
	 * @param userServiceProvider the userServiceProvider to set
	 */
	public void setUserServiceProvider(SoapUserServiceProvider userServiceProvider) {
		// Replaces the provider view for this device view only. null is accepted.
		this.userServiceProvider = userServiceProvider;
	}

}
