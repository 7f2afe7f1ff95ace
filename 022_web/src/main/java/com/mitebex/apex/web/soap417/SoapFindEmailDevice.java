/*
 * Copies an email device's identity, status, provider, delay, priority threshold, ownership, test
 * status, address and sequence into a plain bean for SOAP lookup responses. The constructor fills
 * every field through the public setters, flattening the provider into a SoapUserServiceProvider
 * and the priority threshold and test status into strings; later setter calls change only this
 * bean.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.web.soap.SoapUserServiceProvider;

public class SoapFindEmailDevice {
    private Long deviceIdentifier;
    private String name;
    private boolean active;
    /**
     * Holds the device's emergency flag, exposed through isDefault and setDefault.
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
    private String address;
    /**
     * Package-private, unlike the other fields; it carries the device's sequence number.
     */
    int order;

    /**
     * The status, provider, priority threshold and test status objects are each dereferenced here,
     * so a null in any of them makes construction fail with a NullPointerException.
     */
    public SoapFindEmailDevice(EmailDevice device){
    		this.setDeviceIdentifier(device.getId());
    		this.setName(device.getName());
    		this.setActive(device.getStatus().isActive());
    		this.setDefault(device.isEmergencyDevice());
    		// Appending an empty string turns the provider id into its decimal text before it is
    		// passed along with the provider name.
    		this.setUserServiceProvider(new SoapUserServiceProvider(device.getProvider().getId()+"", device.getProvider().getName()));
    		this.setDelay(device.getDelay());
    		// Only the threshold's name is kept, not the threshold object.
    		this.setPriorityThreshold(device.getPriorityThreshhold().getName());
    		this.setExternallyOwned(device.isExternallyOwned());
    		setTestStatus(device.getTestStatus().toString());
    		this.setAddress(device.getAddress());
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
    /**
     * Reports the emergency flag copied in the constructor, not a separate default setting.
     */
    public boolean isDefault() {
        return Default;
    }
    public void setDefault(boolean default1) {
        Default = default1;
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
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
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
