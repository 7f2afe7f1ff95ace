/*
 * Adds an event id to the base audit event, with factories that set the type, event id and,
 * optionally, an org id or a message given as a string or a list. toString builds on the base text
 * by adding the event id and the message.
 */
package com.mitebex.apex.audit;

import java.util.List;

/**
 * Superclass of process audit events.  Tracks the event ID in the audit event.
 */
public class ProcessAuditEvent extends TelviRoAuditEvent {
  /**
   * Stays 0 unless a factory or setEventId assigns it.
   */
  private long eventId;

  public ProcessAuditEvent()
  {

  } 

  public ProcessAuditEvent(TelviRoAuditEventType eventType) {
    super(eventType);
  }

  /**
   * The type starts as UNDEFINED through the base constructor, so toString can still use it.
   */
  public ProcessAuditEvent(Long orgId) {
    super(orgId);
  }

  public ProcessAuditEvent(TelviRoAuditEventType eventType, Long orgId) {
    super(eventType, orgId);
  }

  //<editor-fold defaultstate="collapsed" desc="Accessors">
  public long getEventId() {
    return this.eventId;
  }

  public void setEventId(long value) {
    this.eventId = value;
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="static methods">
  public static ProcessAuditEvent createEvent(long eventId, TelviRoAuditEventType ptype) {
    ProcessAuditEvent pEvent = new ProcessAuditEvent(ptype);
    pEvent.setEventId(eventId);
    return pEvent;
  }

  /**
   * Creates an event of the given organization; only the type, org and event id are set.
   */
  public static ProcessAuditEvent createEvent(long eventId, TelviRoAuditEventType ptype, Long orgId) {
    ProcessAuditEvent pEvent = new ProcessAuditEvent(ptype, orgId);
    pEvent.setEventId(eventId);
    return pEvent;
  }

  public static ProcessAuditEvent createEvent(long eventId, TelviRoAuditEventType ptype, String message) {
    ProcessAuditEvent pEvent = new ProcessAuditEvent(ptype);
    pEvent.setEventId(eventId);
    pEvent.setAuditMessage(message);
    return pEvent;
  }

  /**
   * A null or empty list stores an empty message instead of null.
   */
  public static ProcessAuditEvent createEvent(long eventId, TelviRoAuditEventType ptype, List<String> messageList) {
    ProcessAuditEvent pEvent = new ProcessAuditEvent(ptype);
    pEvent.setEventId(eventId);
    pEvent.setAuditMessage(messageList);
    return pEvent;
  }
  //</editor-fold>

  private final static String separator = "";

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    // The base part is the type, "-" and the message. For type T, event id 5 and message "m", the
    // result is "T-m", then the separator, "5 " and "m". When the message is null, the base part
    // ends in "null" and nothing more is added after the event id.
    sb.append(ProcessAuditEvent.separator).append(this.getEventId()).append(" ");
    if(this.getAuditMessage() != null && this.getAuditMessage().length() > 0) {
      sb.append(this.getAuditMessage());
    }
    return sb.toString();
  }
}
