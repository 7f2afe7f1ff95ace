/*
 * Turns a voice device from the model into a set of plain values for the SOAP interface. The
 * constructor pulls each value out of the device and of its status, provider, priority threshold,
 * test status and phone number, converts the nested objects to strings or flags, and stores the
 * results through the setters. Afterwards the object is an ordinary bean: every setter can still
 * overwrite a value, and only the extension and country-code getters alter what they return.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.web.soap.SoapUserServiceProvider;

/**
 * Flat SOAP view of a VoiceDevice. Every value is copied once, in the constructor, so later
 * changes to the device do not show up here.
 */
public class SoapFindVoiceDevice {

	/**
	 * Boxed Long copied from device.getId(), so it can stay null, while the int and boolean fields
	 * fall back to 0 and false.
	 */
	private Long deviceIdentifier;
	private String name;
	private boolean active;
	/**
	 * Named with a capital letter because default is a reserved word in Java.
	 */
	private boolean Default;
	/**
	 * A new provider object that the constructor builds from the model provider's id and name; the
	 * model provider itself is not kept.
	 */
	private SoapUserServiceProvider userServiceProvider;
	private int delay;
	private String priorityThreshold;
	/**
	 * Accessed as isExternallyOwned and setExternallyOwned, so the bean property drops the is
	 * prefix that the field keeps.
	 */
	private boolean isExternallyOwned;
    /**
     * Added in this interface version: the device's test status.
     */
    private String testStatus;
	private String areaCode;
	private String number;
	private String extension;
	private String countryCodeOverride;
	private int order;
	
	
	/**
	 * The device, its status, provider, priority threshold and phone number must all be non-null,
	 * because each one is dereferenced here.
	 */
	public SoapFindVoiceDevice(VoiceDevice device) {
		setDeviceIdentifier(device.getId());
		setName(device.getName());
		// Only the status's active flag is kept; the status object itself is not.
		setActive(device.getStatus().isActive());
		// The default flag carries the device's emergency-device setting.
		setDefault(device.isEmergencyDevice());
		// The provider id becomes text by string concatenation, so a null id turns into the text
		// "null".
		setUserServiceProvider(new SoapUserServiceProvider(device.getProvider().getId() + "", device.getProvider().getName()));
		setDelay(device.getDelay());
		// The priority threshold is reduced to its name.
		setPriorityThreshold(device.getPriorityThreshhold().getName());
		setExternallyOwned(device.isExternallyOwned());
		// The test status becomes text through toString, so it must be non-null as well, or the
		// constructor throws NullPointerException.
		setTestStatus(device.getTestStatus().toString());
		// Area code and extension are copied as returned, null or empty included; only the
		// extension getter later turns empty into null.
		setAreaCode(device.getAreaCode());
		setNumber(device.getPhoneNumber().getNumber());
		setExtension(device.getExtension());
		// The country code override is filled from the phone number's own country code.
		setCountryCodeOverride(device.getPhoneNumber().getCountryCode());
		// The device's sequence is kept under the name order.
		setOrder(device.getSequence());
	}


	/**
	 * @return the deviceIdentifier
	 */
	public Long getDeviceIdentifier() {
		return deviceIdentifier;
	}


	/**
	 * @param deviceIdentifier the deviceIdentifier to set
	 */
	public void setDeviceIdentifier(Long deviceIdentifier) {
		this.deviceIdentifier = deviceIdentifier;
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
	 * @return the default
	 */
	public boolean isDefault() {
		// Read through isDefault, so the bean property is default even though the field is named
		// Default.
		return Default;
	}


	/**
	 * @param default1 the default to set
	 */
	public void setDefault(boolean default1) {
		Default = default1;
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
	 * @return the areaCode
	 */
	public String getAreaCode() {
		// Returned as stored, so an empty area code stays empty here, unlike the extension and the
		// country code.
		return areaCode;
	}


	/**
	 * @param areaCode the areaCode to set
	 */
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}


	/**
	 * @return the extension
	 */
	public String getExtension() {
		// An empty extension is reported as null, so empty and absent look the same to callers. A
		// null extension stays null.
		if("".equals(extension)){
			return null;
		}
		return extension;
	}


	/**
	 * @param extension the extension to set
	 */
	public void setExtension(String extension) {
		this.extension = extension;
	}


	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}


	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}




	/**
	 * @return the countryCodeOverride
	 */
	public String getCountryCodeOverride() {
		// As with the extension, an empty country code is reported as null.
		if("".equals(countryCodeOverride)){
			return null;
		}
		return countryCodeOverride;
	}


	/**
	 * @param countryCodeOverride the countryCodeOverride to set
	 */
	public void setCountryCodeOverride(String countryCodeOverride) {
		this.countryCodeOverride = countryCodeOverride;
	}


	/**
	 * @return the order
	 */
	public int getOrder() {
		return order;
	}


	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		this.order = order;
	}


	public String getTestStatus() {
		// Holds the toString text of the model's test status, so any comparison has to be against
		// that text form.
		return testStatus;
	}

	public void setTestStatus(String testStatus) {
		this.testStatus = testStatus;
	}
}
