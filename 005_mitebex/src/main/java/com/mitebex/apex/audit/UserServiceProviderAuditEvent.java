package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventType;

/**
 * UserServiceProviderAuditEvent is used to record the auditing of Telviro specific events
 * that take place with User Service Providers.  This class extends from
 * TelviRoAudit Event.
 */
public class UserServiceProviderAuditEvent extends TelviRoAuditEvent {

	/**
     * Create a new instance of UserServiceProvider Audit event.
     */
    public UserServiceProviderAuditEvent (){
    	// Runs after the superclass constructor, so the base type ends up as NODE; this
    	// constructor sets no TelviRo event type.
    	setType(AuditEventType.NODE);
    }
    /**
     * The provider id associated with the audit.
     */
    
    private long userServiceProviderId;
    
    /**
     * The device id associated with the audit.
     */
    private long deviceId;
    
    
    /**
     * Gets the user service provider id.
     * 
     * @return long
     */
    public long getUserServiceProviderId() {
        // Both IDs are primitives, so an unset ID reads as 0.
        return userServiceProviderId;
    }
    /**
     * Sets the user service provider id
     * @param userServiceProviderId
     */
    
    public void setUserServiceProviderId(long userServiceProviderId){
    	this.userServiceProviderId = userServiceProviderId;
    }
    /**
     * Gets the device id
     * 
     * @return long
     */
    public long getDeviceId(){
    	return deviceId;
    }
    /**
     * Sets the device id.
     * 
     * @param deviceId the new device id
     */
    public void setDeviceId(long deviceId){
    	this.deviceId=deviceId;
    }
}
