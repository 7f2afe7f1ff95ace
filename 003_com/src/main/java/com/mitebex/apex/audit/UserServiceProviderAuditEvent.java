package com.mitebex.apex.audit;

import com.mitebex.foundation.audit.AuditEventType;

/**
 * Both ids are primitive long and default to 0, so an id that was never set cannot be told apart
 * from an id of 0.
 */
public class UserServiceProviderAuditEvent extends TelviRoAuditEvent {

    private long userServiceProviderId;
    private long deviceId;

    /**
     * Does not set the NODE type. The type stays at the superclass default.
     */
    UserServiceProviderAuditEvent() {}

    /**
     * @param orgId
     */
    public UserServiceProviderAuditEvent(Long orgId) {
        super(orgId);
        // Set after super(orgId) so that NODE replaces the type chosen there.
        setType(AuditEventType.NODE);
    }

    /**
     * @return the userServiceProviderId
     */
    public long getUserServiceProviderId() {
        return userServiceProviderId;
    }

    /**
     * @param userServiceProviderId the userServiceProviderId to set
     */
    public void setUserServiceProviderId(long userServiceProviderId) {
        this.userServiceProviderId = userServiceProviderId;
    }

    /**
     * @return the deviceId
     */
    public long getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

}
