/*
 * Picks the deciding audit event for a recipient alert and derives from it the delivery status and
 * the date that status was reached; subclasses supply the event types and the weight table. Both
 * results read the same event through findDeciding, so status and date always agree. getActions
 * and getBrowserMessage read the first audit event's recorded actions and content instead.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.RecipientAlert;

import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Base of the alerts sent to a recipient (group, team, person or device). The delivery status is
 * the one of the state-change audit events with the highest weight in the given table; of equal
 * weights the later event wins. Without such an event the alert is still notifying.
 */
public abstract class RecipientAlertImpl extends AlertImpl implements RecipientAlert {

    /**
     * Reads the notification actions, which the audit events hold as XStream XML.
     */
    protected static final XStream XSTREAM = new XStream();

    public RecipientAlertImpl(Event event, NotificationAuditEvent auditEvent) {
        super(event, auditEvent);
    }

    public RecipientAlertImpl(Event event, List<NotificationAuditEvent> auditEvents) {
        super(event, auditEvents);
    }

    /**
     * The delivery status of the state-change events (of either given type) with the highest
     * weight; NOTIFYING when there is none with a weight.
     */
    protected DeliveryStatus getDeliveryStatus(TelviRoAuditEventType stateChangedType,
            TelviRoAuditEventType otherStateChangedType, Map<DeliveryStatus, State> weights) {
        NotificationAuditEvent event = findDeciding(stateChangedType, otherStateChangedType, weights);
        // The event found always has a weighted status, so this valueOf repeats one that already
        // succeeded in findDeciding.
        return event == null ? DeliveryStatus.NOTIFYING : DeliveryStatus.valueOf(event.getAuditMessage());
    }

    /**
     * When the reported delivery status was reached: the time of the deciding state-change event,
     * or the creation date when there is none.
     */
    protected Date getDeliveryStatusChangedDate(TelviRoAuditEventType stateChangedType,
            TelviRoAuditEventType otherStateChangedType, Map<DeliveryStatus, State> weights) {
        NotificationAuditEvent event = findDeciding(stateChangedType, otherStateChangedType, weights);
        return event == null ? getCreationDate() : event.getTimestamp();
    }

    private NotificationAuditEvent findDeciding(TelviRoAuditEventType stateChangedType,
            TelviRoAuditEventType otherStateChangedType, Map<DeliveryStatus, State> weights) {
        NotificationAuditEvent deciding = null;
        // Starting at zero with a less-or-equal test lets the first weighted event win at once and
        // a later event of equal weight replace it. Example with weights 500, 5000, 1000 and 5000:
        // the fourth event decides.
        int highestWeight = 0;
        for (NotificationAuditEvent auditEvent : getAuditEvents()) {
            TelviRoAuditEventType auditType = auditEvent.getApAuditEventType();
            // Events of other types, such as creation or contact-session events, are skipped.
            if (auditType.equals(stateChangedType) || auditType.equals(otherStateChangedType)) {
                // Each state-change message must be a DeliveryStatus constant name, since valueOf
                // throws IllegalArgumentException otherwise; a status missing from weights gives
                // null and is skipped.
                State state = weights.get(DeliveryStatus.valueOf(auditEvent.getAuditMessage()));
                if (state != null && highestWeight <= state.weight) {
                    highestWeight = state.weight;
                    deciding = auditEvent;
                }
            }
        }
        return deciding;
    }

    /**
     * The actions offered with the notification, as recorded when it was created; empty when
     * none were recorded.
     */
    @SuppressWarnings("unchecked")
    public List<String> getActions() {
        // At least one audit event is needed, because get(0) throws on an empty list; the first
        // event in the list is the one read.
        NotificationAuditEvent auditEvent = getAuditEvents().get(0);
        String actions = auditEvent.getNotificationActions();
        // XStream turns the stored XML back into a list. A null value gives a fresh ArrayList, so
        // callers may add to it.
        return actions == null ? new ArrayList<String>() : (List<String>) XSTREAM.fromXML(actions);
    }

    /**
     * The message content as a browser shows it, without unresolved placeholders.
     */
    public String getBrowserMessage() {
        // Reads the content of the first audit event, so the same non-empty precondition holds,
        // and passes it through getSafeMessageContent.
        return getSafeMessageContent(getAuditEvents().get(0).getNotificationContent());
    }
}
