package com.mitebex.apex.audit;

import java.util.List;

/**
 *
 * Audit Event for an TelviRo event where information is being put about the Person for whom the event is executed
 *
 */
public class PersonAuditEvent extends TelviRoAuditEvent {

  /**
   * Stays 0 unless set, for example when the typed constructor is used directly.
   */
  private long personId;

  /**
   * Private constructor
   */
  private PersonAuditEvent() {}

  /**
   * Constructor for an audit event with potential for information to be logged about a person
   *
   * @param auditEventType the type of the audit event represented
   */
  public PersonAuditEvent(TelviRoAuditEventType auditEventType) {
    super(auditEventType);
  }

  public long getPersonId() {
    return personId;
  }

  public void setPersonId(long personId) {
    this.personId = personId;
  }

  /**
   * Create a Person Audit Event without an audit message
   *
   * @param personId  - the person for which the audit event is being created
   * @param eventType - the type of the audit event
   * @return the new PersonAuditEvent
   */
  public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType eventType) {
    // The message is left null here, so the superclass part of toString prints "null" for it.
    PersonAuditEvent auditEvent = new PersonAuditEvent(eventType);
    auditEvent.setPersonId(personId);
    return auditEvent;
  }

  public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType eventType, String messageString) {
    PersonAuditEvent auditEvent = new PersonAuditEvent(eventType);
    auditEvent.setPersonId(personId);
    auditEvent.setAuditMessage(messageString);
    return auditEvent;
  }

  /**
   * Create a Person Audit Event with a list of audit messages
   *
   * @param personId   - the person for which the audit message is being created
   * @param eventType  - the type of the audit event
   * @param stringList - the list of messages to be written
   *
   * @return the new PersonAuditEvent
   */
  public static PersonAuditEvent createEvent(long personId, TelviRoAuditEventType eventType, List<String> stringList) {
    PersonAuditEvent auditEvent = new PersonAuditEvent(eventType);
    auditEvent.setPersonId(personId);
    auditEvent.setAuditMessage(stringList);
    return auditEvent;
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    // The superclass text already ends with "-" and the message, and a null event type throws
    // here.
    buf.append(super.toString());
    buf.append(" Person ID:");
    buf.append(getPersonId());
    buf.append(" ");
    // A null or empty message appends nothing after "Person ID:".
    if ( getAuditMessage()!=null && getAuditMessage().length()>0 ) {
      buf.append(getAuditMessage());
    }
    return buf.toString();
  }

}
