package com.mitebex.apex.audit;

import java.util.List;

/**
 * <p>Audit event concerning a single person, identified by its person ID.</p>
 */

public class PersonAuditEvent extends TelviRoAuditEvent {
  private long personId;

  private final static String separator = "";

  /**
   * <p>It is a bad idea to allow unitialized subclasses, as the associated TelviRoType will probably be UNDEFINED.</p>
   */
  private PersonAuditEvent() {

  }

  public PersonAuditEvent(TelviRoAuditEventType auditType) {
    super(auditType);
  }

  // <editor-fold defaultstate="collapsed" desc="Accessors">
  public long getPersonId() {
    return this.personId;
  }

  public void setPersonId(long value) {
    this.personId = value;
  }
  // </editor-fold>

  //<editor-fold defaultstate="collapsed" desc="static methods">
  public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType ptype) {
    PersonAuditEvent pEvent = new PersonAuditEvent(ptype);
    pEvent.setPersonId(personId);
    return pEvent;
  }

  public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType ptype, String message) {
    PersonAuditEvent pEvent = new PersonAuditEvent(ptype);
    pEvent.setPersonId(personId);
    pEvent.setAuditMessage(message);
    return pEvent;
  }

  public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType ptype, List<String> messageList) {
    PersonAuditEvent pEvent = new PersonAuditEvent(ptype);
    pEvent.setPersonId(personId);
    pEvent.setAuditMessage(messageList);
    return pEvent;
  }
  //</editor-fold>

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    sb.append(PersonAuditEvent.separator).append(this.getPersonId()).append(" ");
    if(this.getAuditMessage() != null && this.getAuditMessage().length() > 0) {
      sb.append(this.getAuditMessage());
    }
    return sb.toString();
  }
}
