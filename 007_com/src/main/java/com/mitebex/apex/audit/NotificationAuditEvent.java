/*
 * Records an audit event about one notification, or about a recipient when no single notification
 * applies. It builds on ProcessAuditEvent, which holds the event id. Factories fill it in one of
 * two ways: from a Notification object through updateAuditEvent, which copies its ids by concrete
 * type and takes the org id from the notification's event, or from raw ids, which leave the org,
 * category, parent and source fields empty. The recipient factories set notificationId to the
 * invalid marker. toString lists the type, event id, notification id and any message.
 */
package com.mitebex.apex.audit;

import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;

import java.util.List;

/**
 * <p>Audit event concerning a single notification, or a recipient when no single
 * notification applies.</p>
 */

public class NotificationAuditEvent extends ProcessAuditEvent {

  //<editor-fold defaultstate="collapsed" desc="Class Data Members">
  private long notificationId;
  /**
   * Set by the recipient factories and by the RecipientNotification branch. The live and source
   * branches set it to 0.
   */
  private long recipientId;

  private Long parentNotificationId;
  /**
   * For a live notification this holds the root's id, for a source notification its own id, and
   * for a recipient notification the id of its source, or null when it has none.
   */
  private Long sourceNotificationId;
  /**
   * No factory in this class sets the content or the actions, so they stay null until their
   * setters are called.
   */
  private String notificationContent;
  private String notificationActions;
  private NotificationCategory category;
  /**
   * Holds the device id for a live notification, 0 for a source notification, and the recipient id
   * for a recipient notification.
   */
  private Long notificationRecipientId;

  private static final long INVALID_NOTIFICATION_ID = -1; // set notificationId to this if the audit event doesn't concern a single notification
  /**
   * toString reads index 0 before the event id and index 1 before the notification id.
   */
  private static final String[] labels = new String[]{"", ""};
  //</editor-fold>

  public NotificationAuditEvent() {
  }

  public NotificationAuditEvent(TelviRoAuditEventType eventType) {
    super(eventType);
  }

  /**
   * The org id is passed up the chain and stored in TelviRoAuditEvent.
   */
  public NotificationAuditEvent(TelviRoAuditEventType eventType, Long orgId) {
    super(eventType, orgId);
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
    // Only the type, event id, recipient id and the invalid notification marker are set here. The
    // org id stays null.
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

  /**
   * notification and its event must be non-null. The org id comes from the event's company id;
   * the ids are copied by updateAuditEvent.
   */
  public static NotificationAuditEvent createEvent(Notification notification, TelviRoAuditEventType eventType) {
    NotificationAuditEvent naEvent = new NotificationAuditEvent(eventType, notification.getEvent().getCompanyId());
    // Runs after construction, so the type and org id are already fixed. It then overwrites the
    // event id and the notification fields.
    updateAuditEvent(naEvent, notification);
    return naEvent;
  }

  public static NotificationAuditEvent createEvent(Notification notification, TelviRoAuditEventType eventType, String message) {
    NotificationAuditEvent naEvent = createEvent(notification, eventType);
    // updateAuditEvent sets no message, so this is the only message the event carries.
    naEvent.setAuditMessage(message);
    return naEvent;
  }

  /**
   * Only the first matching branch applies. For any other Notification type the source and
   * notification-recipient ids stay null and recipientId stays 0.
   */
  private static void updateAuditEvent(NotificationAuditEvent auditEvent, Notification notification) {
    auditEvent.setEventId(notification.getEventId());
    auditEvent.setNotificationId(notification.getId());
    // A missing parent is stored as null, not 0, which lets it be told apart from an id.
    auditEvent.setParentNotificationId(notification.getParent() == null ? null : notification.getParent().getId());
    auditEvent.setCategory(notification.getCategory());

    // Live is tested before Source, so an object that is an instance of both takes the live
    // branch. A live notification's root must be non-null.
    if (notification instanceof LiveNotification) {
      LiveNotification liveNotification = (LiveNotification) notification;
      auditEvent.setSourceNotificationId(liveNotification.getRoot().getId());
      auditEvent.setRecipientId(0L);
      auditEvent.setNotificationRecipientId(liveNotification.getDeviceId());
    } else if (notification instanceof SourceNotification) {
      auditEvent.setSourceNotificationId(notification.getId());
      auditEvent.setRecipientId(0L);
      auditEvent.setNotificationRecipientId(0L);
    } else if (notification instanceof RecipientNotification) {
      RecipientNotification recipientNotification = (RecipientNotification) notification;
      SourceNotification source = recipientNotification.getSourceNotification();
      auditEvent.setSourceNotificationId(source == null ? null : source.getId());
      auditEvent.setRecipientId(recipientNotification.getRecipientId());
      // The recipient id is written to both fields, so the two match for this type.
      auditEvent.setNotificationRecipientId(recipientNotification.getRecipientId());
    }
  }

  /**
   * Raw-id factories set no org id, category, parent, source or recipient fields, and recipientId
   * stays 0.
   */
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
    // A null or empty list stores an empty message. Otherwise TelviRoAuditEvent joins the list
    // into a single string.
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
    // Does not call the superclass toString. The type must be non-null, which the constructors
    // ensure by setting it to UNDEFINED when none is given. For event id 42, notification id 7 and
    // message "sent", the result is the type text, label 0, "42 ", label 1, "7 " and then "sent".
    // A null or empty message adds nothing.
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

  public Long getParentNotificationId() {
    return parentNotificationId;
  }

  public void setParentNotificationId(Long parentNotificationId) {
    this.parentNotificationId = parentNotificationId;
  }

  public Long getSourceNotificationId() {
    return sourceNotificationId;
  }

  public void setSourceNotificationId(Long sourceNotificationId) {
    this.sourceNotificationId = sourceNotificationId;
  }

  public String getNotificationContent() {
    return notificationContent;
  }

  public void setNotificationContent(String notificationContent) {
    this.notificationContent = notificationContent;
  }

  public String getNotificationActions() {
    return notificationActions;
  }

  public void setNotificationActions(String notificationActions) {
    this.notificationActions = notificationActions;
  }

  public NotificationCategory getCategory() {
    return category;
  }

  public void setCategory(NotificationCategory category) {
    this.category = category;
  }

  public Long getNotificationRecipientId() {
    return notificationRecipientId;
  }

  public void setNotificationRecipientId(Long notificationRecipientId) {
    this.notificationRecipientId = notificationRecipientId;
  }
}
