/*
 * Builds a flat copy of one numeric pager device: the constructor reads each value from a
 * NumericPagerDevice once and stores it through the class's own setters, after which the object
 * keeps no link to the source device. Nested model objects are flattened on the way in. The
 * provider becomes a SoapUserServiceProvider holding its id as text and its name, the priority
 * threshold becomes its name, and the device sequence becomes the order. Only the country code
 * getter changes a value when it is read.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.NumericPagerDevice;

public class SoapFindNumericPagerDevice {

    private Long deviceIdentifier;
    private String name;
    private boolean active;
    /**
     * Filled from isEmergencyDevice in the constructor, not from any model field of this name.
     */
    private boolean Default;
    private SoapUserServiceProvider userServiceProvider;
    private int delay;
    private String priorityThreshold;
    private boolean isExternallyOwned;
    private String countryCodeOverride;
    private String areaCode;
    private String number;
    private String pin;
    private int order;

    /**
     * npd, its status, its provider and its priority threshold must all be non-null, because each
     * is dereferenced without a check and a null throws NullPointerException before the object
     * exists.
     */
    public SoapFindNumericPagerDevice(NumericPagerDevice npd) {
        super();
        setDeviceIdentifier(npd.getId());
        setName(npd.getName());
        setActive(npd.getStatus().isActive());
        setDefault(npd.isEmergencyDevice());
        // The provider id is turned into text with String.valueOf, so an id of 42 is stored as
        // "42".
        setUserServiceProvider(new SoapUserServiceProvider(String.valueOf(npd.getProvider().getId()), npd.getProvider().getName()));
        setDelay(npd.getDelay());
        setPriorityThreshold(npd.getPriorityThreshhold().getName());
        setExternallyOwned(npd.isExternallyOwned());
        setCountryCodeOverride(npd.getCountry());
        setAreaCode(npd.getAreaCode());
        setNumber(npd.getPagerNumber());
        setPin(npd.getPin());
        // getOrder reports the model's sequence value unchanged.
        setOrder(npd.getSequence());
    }
    
    public Long getDeviceIdentifier() {
        return deviceIdentifier;
        
    }
    
    public void setDeviceIdentifier(Long newDeviceIdentifier) {
        deviceIdentifier = newDeviceIdentifier;
    }
    
    public boolean isActive() {
        return active;
        
    }
    
    public void setActive(boolean newActive) {
        active = newActive;
    }
    
    public boolean isDefault() {
        return Default;
        
    }
    
    public void setDefault(boolean newDefault) {
        Default = newDefault;
    }
    
    public int getDelay() {
        return delay;
        
    }
    
    public void setDelay(int newDelay) {
        delay = newDelay;
    }
    
    public String getName() {
        return name;
        
    }
    
    public void setName(String newName) {
        name = newName;
    }
    
    public String getPriorityThreshold() {
        return priorityThreshold;
        
    }
    
    public void setPriorityThreshold(String newPriorityThreshold) {
        priorityThreshold = newPriorityThreshold;
    }
    
    public SoapUserServiceProvider getUserServiceProvider() {
        return userServiceProvider;
        
    }
    
    public void setUserServiceProvider(SoapUserServiceProvider newUserServiceProvider) {
        userServiceProvider = newUserServiceProvider;
    }
    
    public boolean isExternallyOwned() {
        return isExternallyOwned;
        
    }
    
    public void setExternallyOwned(boolean newIsExternallyOwned) {
        isExternallyOwned = newIsExternallyOwned;
    }
    
    public String getAreaCode() {
        return areaCode;
    }
    
    public void setAreaCode(String newAreaCode) {
        areaCode = newAreaCode;
    }
    
    /**
     * @return the override, or null when it is empty
     */
    public String getCountryCodeOverride() {
    	// Only reads normalize: the setter and the constructor store the value as given, so the
    	// field can still hold "". A null field also comes back as null here, and whitespace is
    	// not trimmed, so " " is returned as " ".
    	if ("".equals(countryCodeOverride))
    	{
    		return null;
    	}
    	else
    	{
    		return countryCodeOverride;
    	}
    }
    
    public void setCountryCodeOverride(String newCountryCodeOverride) {
        countryCodeOverride = newCountryCodeOverride;
    }
    
    public String getNumber() {
        return number;    
    }
    
    public void setNumber(String newNumber) {
        number = newNumber;
    }
    
    public String getPin() {
        return pin;
    }
    
    public void setPin(String newPin) {
        pin = newPin;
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
}
