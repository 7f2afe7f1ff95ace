/*
 * Flattens a BESDevice into plain fields for a SOAP find-device result. The constructor reads each
 * property once from the device, its status, its provider and its priority threshold, and stores
 * it through the matching setter. The rest of the class only stores and returns values, so every
 * value is a snapshot taken at construction.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.devices.BESDevice;

public class SoapFindBlackBerryDevice {

    private Long deviceIdentifier;
    private String name;
    private boolean active;
    /**
     * Since default is a reserved word in Java, the field is spelled with a capital D. It holds
     * device.isEmergencyDevice() and is exposed as isDefault/setDefault.
     */
    private boolean Default;
    private SoapUserServiceProvider userServiceProvider;
    private int delay;
    private String priorityThreshold;
    private boolean isExternallyOwned;
    private int order;
    private String pinOrEmail;

    /**
     * The device, its status, provider and priority threshold must all be non-null, or the
     * constructor throws NullPointerException before the object is complete.
     */
    public SoapFindBlackBerryDevice(BESDevice device){
    	this.setDeviceIdentifier(device.getId());
    	this.setName(device.getName());
    	this.setActive(device.getStatus().isActive());
    	this.setDefault(device.isEmergencyDevice());
    	// Concatenating with "" turns the provider id into text, so an id of 42 becomes "42". The
    	// provider name is passed unchanged.
    	this.setUserServiceProvider(new SoapUserServiceProvider(device.getProvider().getId()+"", device.getProvider().getName()));
    	this.setDelay(device.getDelay());
    	// Only the threshold's name string is kept, not the threshold object.
    	this.setPriorityThreshold(device.getPriorityThreshhold().getName());
    	this.setExternallyOwned(device.isExternallyOwned());
    	// The device address fills the pinOrEmail field.
    	this.setPinOrEmail(device.getAddress());
    	// The device's sequence number becomes this result's order value.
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
    
    
    

}
