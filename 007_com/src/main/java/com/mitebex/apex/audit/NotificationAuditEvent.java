package com.mitebex.apex.audit;

import java.util.List;

/**
 * <p>Audit event concerning a single notification, or a recipient when no single
 * notification applies.</p>
 */

public class NotificationAuditEvent extends ProcessAuditEvent {

  //<editor-fold defaultstate="collapsed" desc="Class Data Members">
  private long notificationId;
  private long recipientId;

  private static final long INVALID_NOTIFICATION_ID = -1; // set notificationId to this if the audit event doesn't concern a single notification
  private static final String[] labels = new String[]{"", ""};
  //</editor-fold>

  public NotificationAuditEvent() {
  }

  public NotificationAuditEvent(TelviRoAuditEventType eventType) {
    super(eventType);
  }


  //<editor-fold defaultstate="collapsed" desc="Accessors">
  public long getNotificationId() {
    return notificationId;
  }

  public void setNotificationId(long value) {
    this.notificationId = value;
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Static Constructors">
  public static NotificationAuditEvent createRecipientAuditEvent(long eventId, long recipientId, TelviRoAuditEventType eventType) {
    NotificationAuditEvent naEvent = new NotificationAuditEvent(eventType);
    naEvent.setEventId(eventId);
    naEvent.setNotificationId(INVALID_NOTIFICATION_ID);
    naEvent.setRecipientId(recipientId);

    return naEvent;
  }

  public static NotificationAuditEvent createRecipientAuditEvent(
    long eventId, long recipientId, TelviRoAuditEventType eventType, String message) {
    NotificationAuditEvent naEvent = new NotificationAuditEvent(eventType);
    naEvent.setEventId(eventId);
    naEvent.setNotificationId(INVALID_NOTIFICATION_ID);
    naEvent.setRecipientId(recipientId);
    naEvent.setAuditMessage(message);

    return naEvent;
  }

  public static NotificationAuditEvent createEvent(long eventId, long notificationId, TelviRoAuditEventType eventType) {
    NotificationAuditEvent naEvent = new NotificationAuditEvent(eventType);
    naEvent.setEventId(eventId);
    naEvent.setNotificationId(notificationId);

    return naEvent;
  }

  public static NotificationAuditEvent createEvent(long eventId, long notificationId, TelviRoAuditEventType eventType, String message) {
    NotificationAuditEvent naEvent = new NotificationAuditEvent(eventType);
    naEvent.setEventId(eventId);
    naEvent.setNotificationId(notificationId);
    naEvent.setAuditMessage(message);

    return naEvent;
  }

  public static NotificationAuditEvent createEvent(long eventId, long notificationId, TelviRoAuditEventType eventType, List<String> messageList) {
    NotificationAuditEvent naEvent = new NotificationAuditEvent(eventType);
    naEvent.setEventId(eventId);
    naEvent.setNotificationId(notificationId);
    naEvent.setAuditMessage(messageList);

    return naEvent;
  }
  //</editor-fold>


  /**
   * <p>For a notification audit event, the string consists of:</p>
   * <ul>
   * <li>TelviRoAuditEventType::toString</li>
   * <li>eventId</li>
   * <li>notificationId</li>
   * <li>the audit message, if any</li>
   * </ul>
   * @return audit event string
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(this.getApAuditEventType().toString());
    sb.append(NotificationAuditEvent.labels[0]).append(this.getEventId()).append(" ");
    sb.append(NotificationAuditEvent.labels[1]).append(this.getNotificationId()).append(" ");
    if (this.getAuditMessage() != null && this.getAuditMessage().length() > 0) {
      sb.append(this.getAuditMessage());
    }
    return sb.toString();
  }

  public long getRecipientId() {
    return recipientId;
  }

  public void setRecipientId(long recipientId) {
    this.recipientId = recipientId;
  }
}
