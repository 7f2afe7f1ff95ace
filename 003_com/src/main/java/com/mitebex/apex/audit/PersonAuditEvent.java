/*
 * Ties an audit event to one person id. The three createEvent factories differ only in how the
 * message is given: none, one string, or a list of strings. toString appends the person id to the
 * parent's text, and the message too when it is non-empty.
 */
package com.mitebex.apex.audit;

import java.util.List;

public class PersonAuditEvent extends TelviRoAuditEvent {

    /**
     * Primitive, so it reads 0 until set.
     */
    private long personId;

    PersonAuditEvent()
    {
        
    }
    
    private PersonAuditEvent(Long orgId) {
        super(orgId);
    }

    public PersonAuditEvent(TelviRoAuditEventType auditEventType, Long orgId) {
        super(auditEventType, orgId);
    }

    
    public long getPersonId() {
        return personId;
    }

    
    public void setPersonId(long personId) {
        this.personId = personId;
    }
    
    
    /**
     * Builds the event with its type and org, then sets only the person id; no message.
     */
    public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType eventType, Long orgId) {
        PersonAuditEvent auditEvent = new PersonAuditEvent(eventType, orgId);
        auditEvent.setPersonId(personId);
        
        return (auditEvent);
        
    }

    
    public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType eventType, String messageString, Long orgId) {
        PersonAuditEvent auditEvent = new PersonAuditEvent(eventType, orgId);
        auditEvent.setPersonId(personId);
        auditEvent.setAuditMessage(messageString);
        
        return (auditEvent);
    }

    
    /**
     * The list is passed to the parent's list form of setAuditMessage.
     */
    public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType eventType, List<String> stringList, Long orgId) {
        PersonAuditEvent auditEvent = new PersonAuditEvent(eventType, orgId);
        auditEvent.setPersonId(personId);
        auditEvent.setAuditMessage(stringList);
        
        return (auditEvent);
    }
    
    /**
     * Example: the parent's text followed by " Person ID:12 " and the message. A null or empty
     * message adds nothing after the trailing space.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(" Person ID:");
        buf.append(getPersonId());
        buf.append(" ");
        if (getAuditMessage() != null && getAuditMessage().length() > 0)
            buf.append(getAuditMessage());
        
        return (buf.toString());
    }
}
