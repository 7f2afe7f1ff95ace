/*
 * Records a phone call event for auditing, with call id, node, conference, phone number, person,
 * notification, country, device and protocol provider. The createPhoneAuditEvent factories build
 * and fill an event in one call. The shorter factory passes null for notification, conference,
 * external-conference flag and country. Neither factory sets the device id, so callers set it
 * separately. The setApAuditEventType override limits the event type to call-related values, but
 * only through assertions.
 */
package com.mitebex.apex.audit;

public class PhoneCallAuditEvent extends TelviRoAuditEvent {

    private String uniqueCallId;
    private Long nodeId;
    private Long conferenceId;
    private String phoneNumber;
    private Long personId;
    private Long ntfnId;
    private String country;
    /**
     * A Boolean that the shorter factory leaves null, so callers must allow for null.
     */
    private Boolean externalConference;
    /**
     * Not filled by either factory; set it with setDeviceId.
     */
    private Long deviceId;
    private Long protocolProviderId;
    
    PhoneCallAuditEvent()
    {
        
    }
    
    public PhoneCallAuditEvent(Long orgId) {
        super(orgId);
    }
    
    
    public Long getDeviceId() {
        return deviceId;
    }

    
    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    
    public Long getPersonId() {
        return personId;
    }

    
    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    
    public String getUniqueCallId() {
        return uniqueCallId;
    }

    
    public void setUniqueCallId(String uniqueCallId) {
        this.uniqueCallId = uniqueCallId;
    }


    public Long getNodeId() {
        return nodeId;
    }


    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }


    public String getPhoneNumber() {
        return phoneNumber;
    }


    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    
    public Long getConferenceId() {
        return conferenceId;
    }

    
    public void setConferenceId(Long conferenceId) {
        this.conferenceId = conferenceId;
    }

    /**
     * Accepts the nine listed call-related types and rejects null. Java assert statements run only
     * when assertions are enabled, for example with -ea. Without them, any type, including null,
     * goes straight to the parent setter.
     */
    @Override
    public void setApAuditEventType(TelviRoAuditEventType apAuditEventType) {
        assert (apAuditEventType != null);
        assert (apAuditEventType == TelviRoAuditEventType.CALL_IN_INITIATED) || 
        (apAuditEventType == TelviRoAuditEventType.CALL_OUT_INITIATED) || 
        (apAuditEventType == TelviRoAuditEventType.NORMAL_HANG_UP) ||
        (apAuditEventType == TelviRoAuditEventType.CALL_DROPPED) ||
        (apAuditEventType == TelviRoAuditEventType.PHONE_AUTHENTICATION) ||
        (apAuditEventType == TelviRoAuditEventType.HUMAN_DETECTED) ||
        (apAuditEventType == TelviRoAuditEventType.CALL_OUT_FAILED) ||
        (apAuditEventType == TelviRoAuditEventType.UNDEFINED) ||
        (apAuditEventType == TelviRoAuditEventType.CALL_OUT_SUBMITTED);
        
        super.setApAuditEventType(apAuditEventType);
    }

    
    public Long getNtfnId() {
        return ntfnId;
    }

    
    public void setNtfnId(Long ntfnId) {
        this.ntfnId = ntfnId;
    }

    
    /**
     * Returns the Boolean as stored, possibly null.
     */
    public Boolean isExternalConference() {
        return externalConference;
    }

    
    public void setExternalConference(Boolean externalConference) {
        this.externalConference = externalConference;
    }

    public String getCountry() {
        return country;
    }


    public void setCountry(String Country) {
        this.country = Country;
    }

    
    public Long getProtocolProviderId() {
        return protocolProviderId;
    }

    
    public void setProtocolProviderId(Long protocolProviderId) {
        this.protocolProviderId = protocolProviderId;
    }
    
    
    /**
     * Delegates to the full factory with ntfnId, conferenceId, externalConference and country set
     * to null. nodeId comes right after personId here but after ntfnId in the full form. Swapped
     * Long arguments still compile, so order matters.
     */
    public static PhoneCallAuditEvent createPhoneAuditEvent(String callUid, String phoneNumber, Long personId, Long nodeId,
                                                        TelviRoAuditEventType type, String message, Long orgId, Long protocolProviderId){
        return (createPhoneAuditEvent(callUid, phoneNumber, personId, null, nodeId, type, message, null, null, null, orgId, protocolProviderId));        
    }
    
    
    public static PhoneCallAuditEvent createPhoneAuditEvent(String callUid, String phoneNumber, Long personId, Long ntfnId, Long nodeId,
                TelviRoAuditEventType type, String message, Long conferenceId, Boolean externalConference, String country, Long orgId, Long protocolProviderId){
        // The type is set first through the overridden setter. With assertions enabled, an
        // unsupported type throws AssertionError before any other field is filled and no event is
        // returned.
        PhoneCallAuditEvent phoneEvent = new PhoneCallAuditEvent(orgId);
        phoneEvent.setApAuditEventType(type);
        phoneEvent.setAuditMessage(message);
        phoneEvent.setUniqueCallId(callUid);
        phoneEvent.setNodeId(nodeId);
        phoneEvent.setPhoneNumber(phoneNumber);
        phoneEvent.setPersonId(personId);
        phoneEvent.setNtfnId(ntfnId);
        phoneEvent.setConferenceId(conferenceId);
        phoneEvent.setExternalConference(externalConference);
        phoneEvent.setCountry(country);
        phoneEvent.setProtocolProviderId(protocolProviderId);
        
        return (phoneEvent);
    }

}
