package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.EmailDevice;

/**
 * Email device view. It adds the address to the fields copied by the base class.
 */
public class SoapDetailedEmailDevice extends com.mitebex.apex.web.soap.SoapDetailedDevice {

	private String address;

	/**
	 * The base constructor fills the shared fields first, so only the address is read here.
	 */
	public SoapDetailedEmailDevice(EmailDevice device) {
		super(device);

		address = device.getAddress();

	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Exposes the inherited targetName, for which the base class has no accessor of its own.
	 */
	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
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
		// Changes only this view, not the device it was built from.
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
	 * @return the userServiceProvider
	 */
	public SoapUserServiceProvider getUserServiceProvider() {
		return userServiceProvider;
	}

	/**
	 * @param userServiceProvider the userServiceProvider to set
	 */
	public void setUserServiceProvider(SoapUserServiceProvider userServiceProvider) {
		this.userServiceProvider = userServiceProvider;
	}

}
