/*
 * Flattens one BESDevice into plain fields for a device search reply, copying each value once in
 * the constructor through its own setter. Values with their own types are kept as text: priority
 * threshold by name, test status by toString, and the provider as a SoapUserServiceProvider of its
 * id and name.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.web.soap.SoapUserServiceProvider;

public class SoapFindBlackBerryDevice {
	
	private Long deviceIdentifier;
	private String name;
	private boolean active;
	/**
	 * Capitalised because default is a reserved word in Java and cannot name a field.
	 */
	private boolean Default;
	private SoapUserServiceProvider userServiceProvider;
	
	private int delay;
	private String priorityThreshold;
	private boolean isExternallyOwned;
	private int order;
	private String testStatus;
	/**
	 * Filled from the device address.
	 */
	private String pinOrEmail;
	
	
	
	public SoapFindBlackBerryDevice(BESDevice device){
		
		
		// Every getter returns the value copied here; later changes to the device are not seen by
		// this object.
		this.setDeviceIdentifier(device.getId());
		this.setName(device.getName());
		// Active is read from the device status, and the default flag from the emergency-device
		// flag.
		this.setActive(device.getStatus().isActive());
		this.setDefault(device.isEmergencyDevice());
		// Concatenating with the empty string turns the provider id into text, so id 42 becomes
		// "42".
		this.setUserServiceProvider(new SoapUserServiceProvider(device.getProvider().getId()+"", device.getProvider().getName()));
		this.setDelay(device.getDelay());
		this.setPriorityThreshold(device.getPriorityThreshhold().getName());
		this.setExternallyOwned(device.isExternallyOwned());
		this.setTestStatus(device.getTestStatus().toString());
		this.setPinOrEmail(device.getAddress());
		// Order comes from the device's sequence number.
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


	public String getPinOrEmail() {
		return pinOrEmail;
	}


	public void setPinOrEmail(String pinOrEmail) {
		this.pinOrEmail = pinOrEmail;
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
