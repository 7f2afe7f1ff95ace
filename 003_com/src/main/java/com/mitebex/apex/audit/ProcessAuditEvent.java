package com.mitebex.apex.audit;

import java.util.Date;
import java.util.List;

/**
 * Audit event for a process event. eventId is a primitive long, so an event that never had it set
 * reports 0. nodeId is a Long and may be null.
 */
public class ProcessAuditEvent extends TelviRoAuditEvent {

    private long eventId;

    private Long nodeId;

    private String lastActionUser;

    private String eventStatus;

    private Date eventCreationDate;

    /**
     * Leaves every field unset: eventId stays 0 and the rest stay null. The type and org come only
     * from the superclass no-arg constructor.
     */
    ProcessAuditEvent() {
        
    }
    
    /**
     * @param orgId
     */
    public ProcessAuditEvent(Long orgId) {
        super(orgId);
    }
    
    /**
     * @param auditEventType
     * @param orgId
     */
    public ProcessAuditEvent(TelviRoAuditEventType auditEventType, Long orgId) {
        super(auditEventType, orgId);
    }
    
    /**
     * @return the eventId
     */
    public long getEventId() {
        return eventId;
    }
    
    /**
     * @param eventId the eventId to set
     */
    public void setEventId(long eventId) {
        this.eventId = eventId;
    }
    
    /**
     * @return the nodeId
     */
    public Long getNodeId() {
        return nodeId;
    }
    
    /**
     * @param nodeId the nodeId to set
     */
    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }
    
    /**
     * @return the lastActionUser
     */
    public String getLastActionUser() {
        return lastActionUser;
    }
    
    /**
     * @param lastActionUser the lastActionUser to set
     */
    public void setLastActionUser(String lastActionUser) {
        this.lastActionUser = lastActionUser;
    }
    
    /**
     * @return the eventStatus
     */
    public String getEventStatus() {
        return eventStatus;
    }
    
    /**
     * @param eventStatus the eventStatus to set
     */
    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }
    
    /**
     * @return the eventCreationDate
     */
    public Date getEventCreationDate() {
        return eventCreationDate;
    }
    
    /**
     * @param eventCreationDate the eventCreationDate to set
     */
    public void setEventCreationDate(Date eventCreationDate) {
        this.eventCreationDate = eventCreationDate;
    }

    /**
     * Creates a new ProcessAuditEvent populated with the given values.
     * @param eventId a long the eventId.
     * @param eventType an object of TelviRoAuditEventType.
     * @param orgId
     * @return a ProcessAuditEvent object
     */
    public static ProcessAuditEvent createEvent(long eventId, TelviRoAuditEventType eventType, Long orgId) {
        // Sets only the type, org and event id. Status, last action user and creation date stay
        // null.
        ProcessAuditEvent auditEvent = new ProcessAuditEvent(eventType, orgId);
        auditEvent.setEventId(eventId);
        return auditEvent;
    }

    /**
     * Creates a new ProcessAuditEvent populated with the given values.
     * @param eventId a long the eventId.
     * @param eventType an object of TelviRoAuditEventType.
     * @param messageString a String representing the message for the audit.
     * @param orgId
     * @return a ProcessAuditEvent object
     */
    public static ProcessAuditEvent createEvent(long eventId, TelviRoAuditEventType eventType, String messageString, Long orgId) {
        ProcessAuditEvent auditEvent = new ProcessAuditEvent(eventType, orgId);
        auditEvent.setEventId(eventId);
        auditEvent.setAuditMessage(messageString);
        return auditEvent;
    }
    
    /**
     * Creates a new ProcessAuditEvent.
     * 
     * @param eventId
     * @param eventStatus
     * @param lastActionUser
     * @param eventCreationDate
     * @param eventType
     * @param orgId
     * @return ProcessAuditEvent
     */
    public static ProcessAuditEvent createEvent(long eventId, String eventStatus, String lastActionUser, Date eventCreationDate, TelviRoAuditEventType eventType, Long orgId) {
        // This is the only factory that fills status, last action user and creation date. Each
        // value is stored as given, and null is allowed.
        ProcessAuditEvent auditEvent = new ProcessAuditEvent(eventType, orgId);
        auditEvent.setEventId(eventId);
        auditEvent.setEventStatus(eventStatus);
        auditEvent.setLastActionUser(lastActionUser);
        auditEvent.setEventCreationDate(eventCreationDate);
        return auditEvent;
    }
    
    /**
     * Creates a new ProcessAuditEvent object.
     *
     * @param eventId a long representing event id.
     * @param eventType an TelviRoAuditEventType object.
     * @param stringList a List containing the message for the audit.
     * @param orgId
     * @return a ProcessAuditEvent object
     *
     */
    public static ProcessAuditEvent createEvent(long eventId, TelviRoAuditEventType eventType, List<String> stringList, Long orgId) {
        ProcessAuditEvent auditEvent = new ProcessAuditEvent(eventType, orgId);
        auditEvent.setEventId(eventId);
        // Hands the list to the inherited setAuditMessage. createEventWithMessageList hands it to
        // setMessageList instead. Choose the factory by which of the two inherited setters you
        // want.
        auditEvent.setAuditMessage(stringList);
        return auditEvent;
    }
    
    
    /**
     * Creates a new ProcessAuditEvent with the given message list.
     * 
     * @param eventId
     * @param eventType
     * @param messageList
     * @param orgId
     * @return ProcessAuditEvent
     *
     */
    public static ProcessAuditEvent createEventWithMessageList(long eventId, TelviRoAuditEventType eventType, List<String> messageList, Long orgId) {
        ProcessAuditEvent auditEvent = new ProcessAuditEvent(eventType, orgId);
        auditEvent.setEventId(eventId);
        // Unlike the overload that takes a List, this stores the list through setMessageList, not
        // setAuditMessage.
        auditEvent.setMessageList(messageList);
        return auditEvent;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The format is the superclass text, then " Event ID:", the id and a space, then the
        // message only if it is non-null and non-empty. For example, id 42 with no message ends in
        // " Event ID:42 ", keeping the trailing space.
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(" Event ID:");
        buf.append(getEventId());
        buf.append(" ");
        if(getAuditMessage() != null && getAuditMessage().length() > 0){
            buf.append(getAuditMessage());
        }
        return buf.toString();
    }

}
