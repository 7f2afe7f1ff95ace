package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.VoiceDevice;

/**
 * Voice device view adding phone parts to the inherited device fields.
 */
public class SoapDetailedVoiceDevice extends SoapDetailedDevice {
    private String areaCode;
    private String number;
    private String extension;
    private String countryCodeOverride;

    
    
    /**
     * Inherited fields are filled by the superclass constructor first. The device and its phone
     * number must be non-null.
     */
    public SoapDetailedVoiceDevice(VoiceDevice device) {
		super(device);
		this.setAreaCode( device.getAreaCode());
		this.setNumber( device.getPhoneNumber().getNumber());
		this.setExtension( device.getExtension());
		// countryCodeOverride is filled from the phone number's own country code.
		this.setCountryCodeOverride( device.getPhoneNumber().getCountryCode());
	}


	/**
	 * @return the active
	 */
	public boolean isActive() {
		// active, isDefault, delay, name, priorityThreshold, targetName, isExternallyOwned and
		// userServiceProvider are not declared in this class, so these accessors act on inherited
		// fields.
		return active;
	}


	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}


	/**
	 * @return the areaCode
	 */
	public String getAreaCode() {
		return areaCode;
	}


	/**
	 * @param areaCode the areaCode to set
	 */
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}


	/**
	 * @return the countryCodeOverride
	 */
	public String getCountryCodeOverride() {
		return countryCodeOverride;
	}


	/**
	 * @param countryCodeOverride the countryCodeOverride to set
	 */
	public void setCountryCodeOverride(String countryCodeOverride) {
		this.countryCodeOverride = countryCodeOverride;
	}


	/**
	 * @return the isDefault
	 */
	public boolean isDefault() {
		return isDefault;
	}


	/**
	 * @param default1 the isDefault to set
	 */
	public void setDefault(boolean default1) {
		this.isDefault = default1;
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
	 * @return the extension
	 */
	public String getExtension() {
		return extension;
	}


	/**
	 * @param extension the extension to set
	 */
	public void setExtension(String extension) {
		this.extension = extension;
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
		return targetName;
	}


	/**
	 * @param targetName the targetName to set
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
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
