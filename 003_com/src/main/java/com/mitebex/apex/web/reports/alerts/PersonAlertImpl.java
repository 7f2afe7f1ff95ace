/*
 * Reports the delivery of an alert to a person. Status and its date come from the audit events,
 * which are loaded with the person creation type and then weighed by the base class using this
 * class's table. Attempts and worker notifications come from the child alerts rather than from
 * audit events. getStatus maps the status back through the same table to a person display state.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.person.PersonNotificationState;
import com.mitebex.apex.model.notifications.person.PersonAlert;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An alert sent to a person. The person is notified through devices; those device alerts are
the worker notifications.
 */
public class PersonAlertImpl extends RecipientAlertImpl implements PersonAlert {
    /**
     * The weights match the device alert table. Only the delinked, delivered and processing labels
     * come from the person states; failure and received response use the live notification states.
     */
    private static final Map<DeliveryStatus, State> DELIVERY_STATUS_WEIGHT = new HashMap<DeliveryStatus, State>();
    static {
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.CANCELLED, new State(PersonNotificationState.DELINKED.getFormattedName(), 1000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DELIVERED, new State(PersonNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_DELIVERED, new State(PersonNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_READ, new State(PersonNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.FAILED, new State(LiveNotificationState.FAILURE.getFormattedName(), 1000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.NOTIFYING, new State(PersonNotificationState.PROCESSING.getFormattedName(), 500));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.RESPONDED, new State(LiveNotificationState.RECEIVED_RESPONSE.getFormattedName(), Integer.MAX_VALUE));
    }

    public PersonAlertImpl(Event event, NotificationAuditEvent auditEvent) {
        super(event, auditEvent);
    }

    public PersonAlertImpl(Event event, List<NotificationAuditEvent> auditEvents) {
        super(event, auditEvents);
    }

    public DeliveryStatus getDeliveryStatus() {
        // The audit events are loaded with the person creation type before the base class reads
        // them.
        loadAllAuditEvents(TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED);
        // A RESPONDED event at any point outweighs a later DELIVERED one, so the result stays
        // RESPONDED.
        return getDeliveryStatus(TelviRoAuditEventType.DELIVERY_STATE_CHANGED, TelviRoAuditEventType.DELIVERY_STATE_CHANGED,
            DELIVERY_STATUS_WEIGHT);
    }

    public Date getDeliveryStatusChangedDate() {
        // Gives the time of the same event that getDeliveryStatus picks, or the creation date when
        // no weighted event exists.
        loadAllAuditEvents(TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED);
        return getDeliveryStatusChangedDate(TelviRoAuditEventType.DELIVERY_STATE_CHANGED,
            TelviRoAuditEventType.DELIVERY_STATE_CHANGED, DELIVERY_STATUS_WEIGHT);
    }

    public Collection<RecipientAlert> getWorkerNotifications() {
        Collection<RecipientAlert> workers = new HashSet<RecipientAlert>();
        for (Alert alert : getChildAlerts()) {
            // Every child alert must be a RecipientAlert; any other kind fails the cast with a
            // ClassCastException. A new set is built on every call.
            workers.add((RecipientAlert) alert);
        }
        return workers;
    }

    /**
     * Unlike the status methods, this does not load audit events first; it reads only the child
     * alerts.
     */
    public int getNumberOfAttemptsMade() {
        // Each device of the person notified is one attempt.
        return getChildAlerts().size();
    }

    /**
     * The state of the reported delivery status; processing while there is none.
     */
    public String getStatus() {
        // With no state-change events the status is NOTIFYING, which shows as the person
        // processing state.
        State state = DELIVERY_STATUS_WEIGHT.get(getDeliveryStatus());
        return state == null ? PersonNotificationState.PROCESSING.getFormattedName() : state.state;
    }
}
