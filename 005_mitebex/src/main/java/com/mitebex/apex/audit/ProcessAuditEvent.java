package com.mitebex.apex.audit;

import java.util.List;

/**
 * The Class ProcessAuditEvent records the event for TelviRo Processes.
 */
public class ProcessAuditEvent extends TelviRoAuditEvent{

	/**
	 * The ID of the event.
	 */
	private long eventId;
	
	
	/**
	 * Instantiates a new process audit event.
	 */
	public ProcessAuditEvent(){}
	
	
	/**
	 * Instantiates a new process audit event.
	 * 
	 * @param type the type
	 */
	public ProcessAuditEvent(TelviRoAuditEventType type){
		// The type goes to the superclass unchanged; a null type is not checked here.
		super(type);
	}

	/**
	 * Gets the event id.
	 * 
	 * @return long
	 */
	public long getEventId() {
		return eventId;
	}

	/**
	 * Sets the event id.
	 * 
	 * @param eventId the new event id
	 */
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}
	
	/**
	 * Creates a new ProcessAuditEvent TelviRoAuditEvent.
	 * 
	 * @param eventId the event id
	 * @param type the type
	 * 
	 * @return                A new created ProcessAuditEvent.
	 */
	public static ProcessAuditEvent createEvent (long eventId, TelviRoAuditEventType type){
		// All three factories build the event the same way and differ only in which message, if
		// any, they set.
		ProcessAuditEvent auditEvent = new ProcessAuditEvent(type);
        auditEvent.setEventId(eventId);
        return auditEvent;
	}
	
	/**
	 * Creates a new ProcessAuditEvent TelviRoAuditEvent with a String message.
	 * 
	 * @param eventId the event id
	 * @param type the type
	 * @param message the message
	 * 
	 * @return                A new created ProcessAuditEvent.
	 */
	public static ProcessAuditEvent createEvent (long eventId, TelviRoAuditEventType type, String message) {
		ProcessAuditEvent auditEvent = new ProcessAuditEvent(type);
        auditEvent.setEventId(eventId);
        auditEvent.setAuditMessage(message);
        return auditEvent;
	}
	
	/**
	 * Creates a new ProcessAuditEvent TelviRoAuditEvent. with a list of strings message. 
	 * 
	 * @param eventId the event id
	 * @param type the type
	 * @param messages the messages
	 * 
	 * @return                A new created ProcessAuditEvent.
	 */
	public static ProcessAuditEvent createEvent (long eventId, TelviRoAuditEventType type, List<String> messages) {
		ProcessAuditEvent auditEvent = new ProcessAuditEvent(type);
        auditEvent.setEventId(eventId);
        // The list goes to the superclass overload of setAuditMessage, which decides how the
        // entries are combined.
        auditEvent.setAuditMessage(messages);
        return auditEvent;
	}
	
	/**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append(" Event ID:");
        buf.append(getEventId());
        buf.append(" ");
        // The message is appended only when present and non-empty, but the trailing space always
        // is, so event 42 with no message ends in "Event ID:42 ".
        if (getAuditMessage()!=null && getAuditMessage().length() > 0) {
        	buf.append(getAuditMessage());
        }
        return buf.toString();
    }
}
