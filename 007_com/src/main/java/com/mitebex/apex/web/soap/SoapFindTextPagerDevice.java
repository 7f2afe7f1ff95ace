/*
 * Builds a flat copy of one text pager device. The constructor reads each value from a
 * TextPagerDevice once and stores it through the setters. On the way it turns the provider into a
 * SoapUserServiceProvider holding its id as text and its name, the priority threshold into its
 * name, and the sequence into the order. Besides the shared device fields, it carries only the pin
 * and the two-way flag.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.TextPagerDevice;

public class SoapFindTextPagerDevice {

    private Long deviceIdentifier;
    private String name;
    private boolean active;
    /**
     * Set from isEmergencyDevice, not from any model field of this name.
     */
    private boolean Default;
    private SoapUserServiceProvider userServiceProvider;
    private int delay;
    private String priorityThreshold;
    private boolean isExternallyOwned;
    private String pin;
    /**
     * Copied from the device's isTwoWay and exposed through isTwo_way and setTwo_way.
     */
    private boolean two_way;
    private int order;
    
    /**
     * tpd, its status, its provider and its priority threshold are dereferenced without checks, so
     * a null in any of them throws NullPointerException.
     */
    public SoapFindTextPagerDevice(TextPagerDevice tpd) {
        super();
        setDeviceIdentifier(tpd.getId());
        setName(tpd.getName());
        setActive(tpd.getStatus().isActive());
        setDefault(tpd.isEmergencyDevice());
        // String.valueOf turns a provider id of 7 into "7".
        setUserServiceProvider(new SoapUserServiceProvider(String.valueOf(tpd.getProvider().getId()), tpd.getProvider().getName()));
        setDelay(tpd.getDelay());
        setPriorityThreshold(tpd.getPriorityThreshhold().getName());
        setExternallyOwned(tpd.isExternallyOwned());
        setPin(tpd.getPin());
        setTwo_way(tpd.isTwoWay());
        // getOrder returns the model's sequence value unchanged.
        setOrder(tpd.getSequence());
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
    
    public String getPin() {
        return pin;
    }
    
    public void setPin(String newPin) {
        pin = newPin;
    }
    
    public boolean isTwo_way() {
        return two_way;
    }
    
    public void setTwo_way(boolean newTwo_way) {
        two_way = newTwo_way;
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
