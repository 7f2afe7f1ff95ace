/*
 * Builds a flat view of a NumericPagerDevice for a device search reply, copying common device
 * fields plus country, area code, pager number and PIN in the constructor. Values pass through the
 * setters once and the device is not kept. The country override getter maps an empty string to
 * null, so callers see either a real override or no value.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.web.soap.SoapUserServiceProvider;

public class SoapFindNumericPagerDevice {
	
	private Long deviceIdentifier;
	private String name;
	private boolean active;
	private boolean Default;
	private SoapUserServiceProvider userServiceProvider;
	
	private int delay;
	private String priorityThreshold;
	private boolean isExternallyOwned;
	private String testStatus;
	/**
	 * Loaded from the device country and stored exactly as given; only the getter changes empty to
	 * null.
	 */
	private String countryCodeOverride;
	private String areaCode;
	/**
	 * Holds the pager number.
	 */
	private String number;
	private String pin;
	private int order;
	
	public SoapFindNumericPagerDevice(NumericPagerDevice device){
		
		this.setDeviceIdentifier(device.getId() );
		this.setName(device.getName());
		this.setActive(device.getStatus().isActive());
		this.setDefault(device.isEmergencyDevice());
		// The provider id is turned into text by concatenation, so 12 becomes "12".
		this.setUserServiceProvider(new SoapUserServiceProvider(device.getProvider().getId()+"", device.getProvider().getName()));
		this.setDelay(device.getDelay());
		// The threshold is kept by name and the test status by toString, so both reach the reply
		// as plain text.
		this.setPriorityThreshold(device.getPriorityThreshhold().getName());
		this.setExternallyOwned(device.isExternallyOwned());
		this.setTestStatus(device.getTestStatus().toString());
		this.setCountryCodeOverride(device.getCountry());
		this.setAreaCode(device.getAreaCode());
		this.setNumber(device.getPagerNumber() ); 
		this.setPin(device.getPin());
		this.setOrder(device.getSequence());
	}
	
	public Long getDeviceIdentifier() {
		return deviceIdentifier;
	}


	public void setDeviceIdentifier(Long deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
	}


	public boolean isActive() {
		return active;
	}


	public void setActive(boolean active) {
		this.active = active;
	}


	public boolean isDefault() {
		return Default;
	}


	public void setDefault(boolean defaultValue) {
		Default = defaultValue;
	}


	public int getDelay() {
		return delay;
	}


	public void setDelay(int delay) {
		this.delay = delay;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getPriorityThreshold() {
		return priorityThreshold;
	}


	public void setPriorityThreshold(String priorityThreshold) {
		this.priorityThreshold = priorityThreshold;
	}


	public SoapUserServiceProvider getUserServiceProvider() {
		return userServiceProvider;
	}


	public void setUserServiceProvider(SoapUserServiceProvider userServiceProvider) {
		this.userServiceProvider = userServiceProvider;
	}


	public boolean isExternallyOwned() {
		return isExternallyOwned;
	}


	public void setExternallyOwned(boolean isExternallyOwned) {
		this.isExternallyOwned = isExternallyOwned;
	}


	public String getAreaCode() {
		return areaCode;
	}


	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}


	public String getCountryCodeOverride() {
		// With the literal first, a null field returns null rather than throwing; an empty field
		// also returns null, and any other text is returned unchanged. For example, "" gives null
		// and "1" gives "1".
		if( "".equals(countryCodeOverride) ) 
			return null;
		else
			return countryCodeOverride;
	}


	/**
	 * The setter does no mapping, so an empty string stored here comes back as null only through
	 * the getter.
	 */
	public void setCountryCodeOverride(String countryCodeOverride) {
		this.countryCodeOverride = countryCodeOverride;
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


	public int getOrder() {
		return order;
	}


	public void setOrder(int order) {
		this.order = order;
	}
	
	public String getTestStatus() {
		return testStatus;
	}


	public void setTestStatus(String testStatus) {
		this.testStatus = testStatus;
	}	
	
	


}
