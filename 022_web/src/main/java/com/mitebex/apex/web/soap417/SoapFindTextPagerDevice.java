/*
 * Mirrors a TextPagerDevice as plain fields for a device search reply, copying the shared device
 * fields plus PIN and a two-way flag in the constructor. Each value passes through its setter
 * once; priority threshold is stored by name and test status by toString.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.web.soap.SoapUserServiceProvider;

public class SoapFindTextPagerDevice {
	
	private Long deviceIdentifier;
	private String name;
	private boolean active;
	/**
	 * Capitalised because default is reserved in Java; set from the emergency-device flag.
	 */
	private boolean Default;
	private SoapUserServiceProvider userServiceProvider;
	
	private int delay;
	private String priorityThreshold;
	private boolean isExternallyOwned;
	private String testStatus;
	
	private String pin;
	/**
	 * Set from isTwoWay; the underscore carries into the isTwo_way and setTwo_way accessor names.
	 */
	private boolean two_way;
	private int order;
	
	public SoapFindTextPagerDevice(TextPagerDevice device){
	
		// The constructor reads every value at once, so a device whose provider, status, threshold
		// or test status is null fails here with a NullPointerException.
		this.setDeviceIdentifier(device.getId() );
		this.setName(device.getName());
		this.setActive(device.getStatus().isActive());
		this.setDefault(device.isEmergencyDevice());
		// The provider id becomes text by appending the empty string, so 5 becomes "5".
		this.setUserServiceProvider(new SoapUserServiceProvider(device.getProvider().getId()+"", device.getProvider().getName()));
		this.setDelay(device.getDelay());
		this.setPriorityThreshold(device.getPriorityThreshhold().getName());
		this.setExternallyOwned(device.isExternallyOwned());
		this.setTestStatus(device.getTestStatus().toString());
		this.setPin(device.getPin());
		this.setTwo_way(device.isTwoWay());
		// Order takes the device's sequence number.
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



	public String getPin() {
		return pin;
	}


	public void setPin(String pin) {
		this.pin = pin;
	}


	public boolean isTwo_way() {
		return two_way;
	}


	public void setTwo_way(boolean two_way) {
		this.two_way = two_way;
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
