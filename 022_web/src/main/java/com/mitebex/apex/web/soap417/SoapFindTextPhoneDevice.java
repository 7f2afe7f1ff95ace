/*
 * Copies a TextPhoneDevice into a bean of plain values for a SOAP find reply, including the
 * device's test status as text. The constructor fills every field through its setter in one pass
 * over the device, and afterwards the bean no longer reads the device. Nested model objects are
 * reduced to text: the provider to a SoapUserServiceProvider of its id string and name, the
 * priority threshold to its name, and the test status to its toString.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.web.soap.SoapUserServiceProvider;

public class SoapFindTextPhoneDevice {

    private Long deviceIdentifier;
    private String name;
    private boolean active;
    /**
     * Holds the device's emergency-device flag, which is read and written through isDefault and
     * setDefault.
     */
    private boolean Default;
    private SoapUserServiceProvider userServiceProvider;
    private int delay;
    private String priorityThreshold;
    private boolean isExternallyOwned;
    /**
     * Added in this interface version: the device's test status.
     */
    private String testStatus;
    private String number;
    /**
     * The country of the text phone number (since interface version 4.1.6).
     */
    private String countryCode;
    /**
     * Copied from the device's sequence; this class neither sorts by it nor checks its range.
     */
    private int order;

    /**
     * Throws NullPointerException for a null device, or for a device whose status, provider,
     * priority threshold or test status is null. The phone number and country are stored as given,
     * including null.
     */
    public SoapFindTextPhoneDevice(TextPhoneDevice tpd) {
        super();
        setDeviceIdentifier(tpd.getId());
        setName(tpd.getName());
        // Keeps only the answer of the status's isActive, not the status itself.
        setActive(tpd.getStatus().isActive());
        setDefault(tpd.isEmergencyDevice());
        // String.valueOf turns the provider id into text, so id 7 with name "Acme" becomes a
        // SoapUserServiceProvider of "7" and "Acme".
        setUserServiceProvider(new SoapUserServiceProvider(String.valueOf(tpd.getProvider().getId()), tpd.getProvider().getName()));
        setDelay(tpd.getDelay());
        // Sent as the threshold's name, so the reply holds a string instead of the model object.
        setPriorityThreshold(tpd.getPriorityThreshhold().getName());
        setExternallyOwned(tpd.isExternallyOwned());
        // The test status is turned into text with toString, so the bean holds only that text and
        // not the status object.
        setTestStatus(tpd.getTestStatus().toString());
        setNumber(tpd.getPhoneNumber());
        setCountryCode(tpd.getCountry());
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
    
    public String getNumber() {
        return number;
    }
    
    public void setNumber(String newNumber) {
        number = newNumber;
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

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getTestStatus() {
		return testStatus;
	}

	public void setTestStatus(String testStatus) {
		this.testStatus = testStatus;
	}
}
