/*
 * Every accessor except the four for the pager values acts on a field declared in
 * SoapDetailedDevice, so these methods change the base class's state directly.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.NumericPagerDevice;

/**
 * Numeric pager view. It adds the country code override, area code, pager number and PIN to the
 * fields copied by the base class.
 */
public class SoapDetailedNumericPagerDevice extends SoapDetailedDevice {

	/**
	 * Filled from the device's getCountry, so the name here differs from the device's own property
	 * name; code that maps fields must pair countryCodeOverride with getCountry.
	 */
	private String countryCodeOverride;
	private String areaCode;
	/**
	 * Filled from getPagerNumber but exposed as number, so the reply property is number, not
	 * pagerNumber.
	 */
	private String number;
	private String pin;

	/**
	 * The base constructor fills the shared fields first, so only the device-specific values are read here.
	 */
	public SoapDetailedNumericPagerDevice(NumericPagerDevice device) {
		super(device);
		// Each of the four values is a snapshot: later changes on the NumericPagerDevice are not
		// reflected here, and null values are kept as null.
		countryCodeOverride = device.getCountry();
		areaCode = device.getAreaCode();
		number = device.getPagerNumber();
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
	 * isDefault together with setDefault forms one bean property named default over the inherited
	 * isDefault field.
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

	public String getCountryCodeOverride() {
		return countryCodeOverride;
	}

	public void setCountryCodeOverride(String countryCodeOverride) {
		this.countryCodeOverride = countryCodeOverride;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}
}
