/*
 * Records a step in notification processing for auditing, with notification, recipient, person,
 * device and delivery-status identifiers. Each createEvent overload builds the event through the
 * type-aware constructor, which derives the person delivery status from the event type. It then
 * copies identifiers from the Notification via updateAuditEvent and sets the optional person,
 * device, response, message or initiation flag. The createRecipientAuditEvent factories take no
 * Notification and mark the notification id as -1. Responses over 256 characters are logged and
 * truncated.
 */
package com.mitebex.apex.audit;

import com.mitebex.apex.audit.messages.LogMessages;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatusConstant;

import java.util.List;

import org.apache.log4j.Level;

public class NotificationAuditEvent extends ProcessAuditEvent  {

    /**
     * Limit applied by setResponse; longer responses are logged at WARN and cut to this length.
     */
    private static int MAX_RESPONSE_LENGTH = 256;

    /**
     * Primitive, so it reads 0 until set; recipient-only events store INVALID_NOTIFICATION_ID
     * here.
     */
    private long notificationId;

    /**
     * Set to 0 by updateAuditEvent for live and source notifications; only recipient notifications
     * and createRecipientAuditEvent put a real recipient id here.
     */
    private long recipientId;

    private Long personId;

    private Long deviceId;

    private String response;

    /**
     * Filled by the type-aware constructor from the event type; stays null when the type has no
     * mapping.
     */
    private PersonDeliveryStatus personDeliveryStatus;
    
    /**
     * The ordinal of personDeliveryStatus, so its value follows the enum's declaration order.
     */
    private Integer personDeliveryStatusOrder;
    
    /**
     * Taken from the display-order map, so it can differ from personDeliveryStatusOrder.
     */
    private Integer personStatusDisplayOrder;
    
    /**
     * Notification id given to events built by createRecipientAuditEvent.
     */
    private static final long INVALID_NOTIFICATION_ID = -1L;

    private Long parentNotificationId;
    
    private Long sourceNotificationId;
    
    private String notificationContent;

    private String notificationActions;

    private NotificationCategory category;
    
    /**
     * Device id for live notifications, recipient id for recipient notifications, 0 for source
     * notifications.
     */
    private Long notificationRecipientId;

    /**
     * Starts as false rather than null.
     */
    private Boolean trackPerformance = false;

    public NotificationAuditEvent() {
        
    }
    
    public NotificationAuditEvent(Long orgId) {
        super(orgId);
    }
    
    /**
     * The status, its ordinal and its display order are set together, which keeps the three fields
     * consistent. When the type is null or absent from PERSON_DELIVERY_STATUS_MAP, all three stay
     * null.
     */
    public NotificationAuditEvent(TelviRoAuditEventType auditEventType, Long orgId) {
        super(auditEventType, orgId);

        if (auditEventType != null && PersonDeliveryStatusConstant.PERSON_DELIVERY_STATUS_MAP.containsKey(auditEventType)) {
            personDeliveryStatus = PersonDeliveryStatusConstant.PERSON_DELIVERY_STATUS_MAP.get(auditEventType);
            personDeliveryStatusOrder = Integer.valueOf(personDeliveryStatus.ordinal());
            personStatusDisplayOrder = PersonDeliveryStatusConstant.PERSON_DELIVERY_STATUS_DISPLAY_ORDER_MAP.get(personDeliveryStatus);
        }
    }

    /**
     * Builds an event for a recipient without a Notification. The notification id becomes -1, and
     * the parent, source, category and notification-recipient fields stay null.
     */
    public static NotificationAuditEvent createRecipientAuditEvent(long eventId, long recipientId, TelviRoAuditEventType eventType, Long orgId) {
        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        auditEvent.setEventId(eventId);
        auditEvent.setNotificationId(INVALID_NOTIFICATION_ID);
        auditEvent.setRecipientId(recipientId);
        
        return(auditEvent);
    }
    
    /**
     * Same as the overload above, plus an audit message.
     */
    public static NotificationAuditEvent createRecipientAuditEvent(long eventId, long recipientId, TelviRoAuditEventType eventType, String message, Long orgId) {
        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        auditEvent.setEventId(eventId);
        auditEvent.setNotificationId(INVALID_NOTIFICATION_ID);
        auditEvent.setRecipientId(recipientId);
        auditEvent.setAuditMessage(message);
        return(auditEvent);
    }
    
    /**
     * The org id comes from the notification's event, so the notification and its event must both
     * be non-null or a NullPointerException is thrown.
     */
    public static NotificationAuditEvent createEvent(Notification notification, TelviRoAuditEventType eventType) {
        long orgId = notification.getEvent().getCompanyId();
        
        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        return auditEvent;
    }
    
    public static NotificationAuditEvent createEvent(Notification notification, TelviRoAuditEventType eventType, String message) {
        long orgId = notification.getEvent().getCompanyId();
        
        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setAuditMessage(message);
        return auditEvent;
    }
    
    /**
     * The message list is handed to the parent's list form of setAuditMessage.
     */
    public static NotificationAuditEvent createEvent(Notification notification, TelviRoAuditEventType eventType, List<String> messages) {
        long orgId = notification.getEvent().getCompanyId();
        
        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setAuditMessage(messages);
        return auditEvent;
    }
    
    public static NotificationAuditEvent createEvent(Notification notification, Long personId, Long deviceId, TelviRoAuditEventType eventType) {
        long orgId = notification.getEvent().getCompanyId();

        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setPersonId(personId);
        auditEvent.setDeviceId(deviceId);
        return auditEvent;
    }

    /**
     * The response is stored twice. The response field goes through setResponse and so is cut to
     * 256 characters, while the audit message receives the full text.
     */
    public static NotificationAuditEvent createEvent(Notification notification, Long personId, Long deviceId, String response, TelviRoAuditEventType eventType) {
        long orgId = notification.getEvent().getCompanyId();

        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setPersonId(personId);
        auditEvent.setDeviceId(deviceId);
        auditEvent.setResponse(response);
        auditEvent.setAuditMessage(response);
        return auditEvent;
    }
    
    public static NotificationAuditEvent createEvent(Notification notification, Long personId, Long deviceId, TelviRoAuditEventType eventType, String message) {
        long orgId = notification.getEvent().getCompanyId();

        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setAuditMessage(message);
        auditEvent.setPersonId(personId);
        auditEvent.setDeviceId(deviceId);
        return auditEvent;
    }
    
    public static NotificationAuditEvent createEvent(Notification notification, Long personId, Long deviceId, TelviRoAuditEventType eventType, List<String> messages) {
        long orgId = notification.getEvent().getCompanyId();

        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setPersonId(personId);
        auditEvent.setDeviceId(deviceId);
        auditEvent.setAuditMessage(messages);
        return auditEvent;
    }

    /**
     * Passes initiationOrConclusion to the parent's setter after the notification identifiers are
     * copied.
     */
    public static NotificationAuditEvent createEvent(Notification notification, TelviRoAuditEventType eventType, boolean initiationOrConclusion) {
        long orgId = notification.getEvent().getCompanyId();
        
        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setInitiationOrConclusion(initiationOrConclusion);
        return auditEvent;
    }
    
    public static NotificationAuditEvent createEvent(Notification notification, TelviRoAuditEventType eventType, String message, boolean initiationOrConclusion) {
        long orgId = notification.getEvent().getCompanyId();
        
        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setAuditMessage(message);
        auditEvent.setInitiationOrConclusion(initiationOrConclusion);
        return auditEvent;
    }
    
    public static NotificationAuditEvent createEvent(Notification notification, Long personId, Long deviceId, TelviRoAuditEventType eventType, boolean initiationOrConclusion) {
        long orgId = notification.getEvent().getCompanyId();

        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setPersonId(personId);
        auditEvent.setDeviceId(deviceId);
        auditEvent.setInitiationOrConclusion(initiationOrConclusion);
        return auditEvent;
    }

    /**
     * Combines the person, device, response and initiation-flag variants. As above, the response
     * is truncated only in the response field.
     */
    public static NotificationAuditEvent createEvent(Notification notification, Long personId, Long deviceId, String response, TelviRoAuditEventType eventType, boolean initiationOrConclusion) {
        long orgId = notification.getEvent().getCompanyId();

        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setPersonId(personId);
        auditEvent.setDeviceId(deviceId);
        auditEvent.setResponse(response);
        auditEvent.setAuditMessage(response);
        auditEvent.setInitiationOrConclusion(initiationOrConclusion);
        return auditEvent;
    }
    
    public static NotificationAuditEvent createEvent(Notification notification, Long personId, Long deviceId, TelviRoAuditEventType eventType, String message, boolean initiationOrConclusion) {
        long orgId = notification.getEvent().getCompanyId();

        NotificationAuditEvent auditEvent = new NotificationAuditEvent(eventType, orgId);
        updateAuditEvent(auditEvent, notification);
        auditEvent.setAuditMessage(message);
        auditEvent.setPersonId(personId);
        auditEvent.setDeviceId(deviceId);
        auditEvent.setInitiationOrConclusion(initiationOrConclusion);
        return auditEvent;
    }
    
    /**
     * Copies the common identifiers, then checks the notification's concrete type in order; the
     * first matching branch wins. A notification of none of these three types leaves recipientId
     * at 0 and the source and notification-recipient ids null.
     */
    private static void updateAuditEvent(NotificationAuditEvent auditEvent, Notification notification) {
        auditEvent.setEventId(notification.getEventId());
        auditEvent.setNotificationId(notification.getId());
        auditEvent.setParentNotificationId(notification.getParentId());
        auditEvent.setCategory(notification.getCategory());
        
        if(notification instanceof LiveNotification) {
            LiveNotification liveNotification = (LiveNotification)notification;
            // A live notification's source is the id of its root, and its device id becomes the
            // notification recipient id.
            auditEvent.setSourceNotificationId(liveNotification.getRoot().getId());
            auditEvent.setRecipientId(0L);
            auditEvent.setNotificationRecipientId(liveNotification.getDeviceId());
        } else if(notification instanceof SourceNotification) {
            SourceNotification sourceNotification = (SourceNotification)notification;
            // A source notification is its own source.
            auditEvent.setSourceNotificationId(sourceNotification.getId());
            auditEvent.setRecipientId(0L);
            auditEvent.setNotificationRecipientId(0L);
        }
        else if(notification instanceof RecipientNotification) {
            RecipientNotification recipientNotification = (RecipientNotification)notification;
            // A recipient notification's recipient id fills both recipient fields.
            auditEvent.setSourceNotificationId(recipientNotification.getRootNotificationId());
            auditEvent.setRecipientId(recipientNotification.getRecipientId());
            auditEvent.setNotificationRecipientId(recipientNotification.getRecipientId());
        }
    }
    
    /**
     * Joins the type, ids, person, device, response, delivery status and message on one line.
     * Nulls print as "null", but a null event type throws here. The trailing space after each
     * value plus the leading space of the next label yields double spaces, e.g. " Event ID:7
     * Notification ID:9".
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(getApAuditEventType().toString());
        buf.append(" ID:");
        buf.append(getId());
        buf.append(" ");
        buf.append(" Event ID:");
        buf.append(getEventId());
        buf.append(" ");
        buf.append(" Notification ID:");
        buf.append(getNotificationId());
        buf.append(" ");
        buf.append(" Recipient ID:");
        buf.append(getRecipientId());
        buf.append(" ");
        buf.append(" Person ID:");
        buf.append(getPersonId());
        buf.append(" ");
        buf.append(" Device ID:");
        buf.append(getDeviceId());
        buf.append(" ");
        buf.append(" Response:");
        buf.append(getResponse());
        buf.append(" ");
        buf.append(" Person Delivery Status:");
        buf.append(getPersonDeliveryStatus());
        buf.append(" ");
        buf.append(" Audit Message:");
        buf.append(getAuditMessage());
        
        return (buf.toString());
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(long recipientId) {
        this.recipientId = recipientId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }
    
    public Long getDeviceId() {
        return deviceId;
    }
    
    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }
    
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        // Example: a 300-character response logs a warning with the limit and the full text, then
        // keeps the first 256 characters. Null and shorter responses are stored as given.
        if (response != null && response.length() > MAX_RESPONSE_LENGTH) {
            log(Level.WARN, LogMessages.TRUNCATING_RESPONSE, new Object[] { MAX_RESPONSE_LENGTH,  response });
            this.response = response.substring(0, MAX_RESPONSE_LENGTH);
        }
        else {
            this.response = response;
        }
    }

    public PersonDeliveryStatus getPersonDeliveryStatus() {
        return personDeliveryStatus;
    }

    /**
     * Does not update personDeliveryStatusOrder or personStatusDisplayOrder; those must be set
     * separately to stay consistent.
     */
    public void setPersonDeliveryStatus(PersonDeliveryStatus personDeliveryStatus) {
        this.personDeliveryStatus = personDeliveryStatus;
    }

    public Integer getPersonDeliveryStatusOrder() {
        return personDeliveryStatusOrder;
    }

    public void setPersonDeliveryStatusOrder(Integer personDeliveryStatusOrder) {
        this.personDeliveryStatusOrder = personDeliveryStatusOrder;
    }

    public Integer getPersonStatusDisplayOrder() {
        return personStatusDisplayOrder;
    }

    public void setPersonStatusDisplayOrder(Integer personDeliveryStatusDisplayOrder) {
        this.personStatusDisplayOrder = personDeliveryStatusDisplayOrder;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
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

    /**
     * Returns a Boolean, which is null if setTrackPerformance(null) was called.
     */
    public Boolean isTrackPerformance() {
        return trackPerformance;
    }

    public void setTrackPerformance(Boolean trackPerformance) {
        this.trackPerformance = trackPerformance;
    }

}
