package com.mitebex.apex.audit;

/**
 * All three ids are Long, so any of them may be null. The public constructor does not check them.
 */
public class StatusCallbackAuditEvent extends TelviRoAuditEvent {

    private Long eventId;
    
    private Long notificationId;

    private Long auditEventId;

    /**
     * Leaves all ids null and the event type at the superclass default, not REPORT_STATUS.
     */
    StatusCallbackAuditEvent() {
        super();
    }

    public StatusCallbackAuditEvent(Long eventId, Long notificationId, Long auditEventId, Long orgId) {
        // This constructor always records REPORT_STATUS. The ids are stored exactly as passed,
        // nulls included.
        super(TelviRoAuditEventType.REPORT_STATUS, orgId);
        this.eventId = eventId;
        this.notificationId = notificationId;
        this.auditEventId = auditEventId;
    }

    /**
     * @return the eventId
     */
    public Long getEventId() {
        return eventId;
    }
    
    /**
     * @return the notificationId
     */
    public Long getNotificationId() {
        return notificationId;
    }
    
    /**
     * @param eventId the eventId to set
     */
    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
    
    /**
     * @param notificationId the notificationId to set
     */
    public void setNotificationId(Long notificationId) {
        this.notificationId = notificationId;
    }
    /**
     * Accessor for auditEventId
     * @return  the auditEventId value
     */
    public Long getAuditEventId() {
        return auditEventId;
    }

    /**
     * Set the auditEventId value.
     * @param auditEventId The auditEventId to set.
     */
    public void setAuditEventId(Long auditEventId) {
        this.auditEventId = auditEventId;
    }
}
