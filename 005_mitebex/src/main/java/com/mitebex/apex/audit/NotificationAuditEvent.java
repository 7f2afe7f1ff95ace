package com.mitebex.apex.audit;

import java.util.List;

/**
 * Notification AuditEvent extends ProcessAuditEvent to add the notificationId.
 * <p/>
 * The eventId represents the id of the event that caused the notification, not necessarily the id of the notification itself.
 *
 */
public class NotificationAuditEvent extends ProcessAuditEvent {

  private long notificationId;
  private long recipientId;

  /**
   * A value of -1 marks recipient events that have no notification. The createEvent factories
   * store the caller's id instead, and the no-argument constructor leaves the field at 0.
   */
  private static final long INVALID_NOTIFICATION_ID = -1;

  public NotificationAuditEvent() {
  }

  public NotificationAuditEvent(TelviRoAuditEventType auditEventType) {
    super(auditEventType);
  }

  public long getNotificationId() {
    return notificationId;
  }

  public void setNotificationId(long notificationId) {
    this.notificationId = notificationId;
  }

  /**
   * Creates a recipient audit event
   *
   * @param eventId      - the eventId is the id of the process that caused this recipient to be notified
   * @param recipientId  - the Id of the recipient this audit event is being logged for
   * @param eventType    - the type of the audit event
   */
  public static NotificationAuditEvent createRecipientAuditEvent(long eventId, long recipientId,TelviRoAuditEventType eventType) {
    NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType);
    auditEvent.setEventId(eventId);
    // Uses -1 rather than 0 so that "no notification" is distinct from a field never set. toString
    // then prints "Notification ID:-1".
    auditEvent.setNotificationId(INVALID_NOTIFICATION_ID);
    auditEvent.setRecipientId(recipientId);
    return auditEvent;
  }

  /**
   * Creates a recipient audit event
   *
   * @param eventId      - the eventId is the id of the process that caused this recipient to be notified
   * @param recipientId  - the Id of the recipient this audit event is being logged for
   * @param eventType    - the type of the audit event
   * @param message      - the audit message
   */
  public static NotificationAuditEvent createRecipientAuditEvent(long eventId, long recipientId,TelviRoAuditEventType eventType, String message) {
    NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType);
    auditEvent.setEventId(eventId);
    auditEvent.setNotificationId(INVALID_NOTIFICATION_ID);
    auditEvent.setRecipientId(recipientId);
    auditEvent.setAuditMessage(message);
    return auditEvent;
  }

  /**
   * These factories leave recipientId at 0, while the recipient factories set it.
   */
  public static NotificationAuditEvent createEvent(long eventId, long notificationId, TelviRoAuditEventType eventType) {
    NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType);
    auditEvent.setEventId(eventId);
    auditEvent.setNotificationId(notificationId);
    return auditEvent;
  }

  /**
   * Create NotificationAuditEvent with audit message
   * @param eventId - id of the associated Notification Process
   * @param notificationId - id of the associated Notification
   * @param eventType - type of the NotificationAuditEvent
   * @param message - audit message
   * @return the new NotificationAuditEvent
   */
  public static NotificationAuditEvent createEvent(long eventId, long notificationId, TelviRoAuditEventType eventType, String message) {
    NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType);
    auditEvent.setEventId(eventId);
    auditEvent.setNotificationId(notificationId);
    auditEvent.setAuditMessage(message);
    return auditEvent;
  }

  /**
   * Create NotificationAuditEvent with audit message
   * @param eventId - id of the associated Notification Process
   * @param notificationId - id of the associated Notification
   * @param eventType - type of the NotificationAuditEvent
   * @param stringList - list of audit messages
   * @return the new NotificationAuditEvent
   */
  public static NotificationAuditEvent createEvent(long eventId, long notificationId, TelviRoAuditEventType eventType, List<String> stringList) {
    NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType);
    auditEvent.setEventId(eventId);
    auditEvent.setNotificationId(notificationId);
    auditEvent.setAuditMessage(stringList);
    return auditEvent;
  }

  @Override
  public String toString() {
    // Builds its own text without calling super.toString. For example, "DELIVER_NOTIFICATION Event
    // ID:5  Notification ID:7 sent", with two spaces before "Notification". recipientId is not
    // printed. A null event type throws here.
    StringBuffer buf = new StringBuffer();
    buf.append(getApAuditEventType().toString());
    buf.append(" Event ID:");
    buf.append(getEventId());
    buf.append(" ");
    buf.append(" Notification ID:");
    buf.append(getNotificationId());
    buf.append(" ");
    // A null or empty message is omitted, which leaves a trailing space.
    if (getAuditMessage() != null && getAuditMessage().length() > 0) {
      buf.append(getAuditMessage());
    }
    return buf.toString();
  }

  public long getRecipientId() {
    return recipientId;
  }

  public void setRecipientId(long recipientId) {
    this.recipientId = recipientId;
  }
}
