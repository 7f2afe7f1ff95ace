/*
 * Reports the delivery of an alert to one device from its audit events. Before each lookup it
 * calls loadAllAuditEvents with the device creation type, then lets the base class pick the
 * deciding state-change event using this class's weight table. getStatus maps the resulting status
 * back through the same table to a display state. Attempts are counted from contact-session audit
 * events, and the worker list holds only this alert.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.device.DeviceNotificationState;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An alert sent to one device. It is its own worker notification.
 */
public class DeviceAlertImpl extends RecipientAlertImpl {
    /**
     * Weight and display state for each delivery status; the map is filled once when the class
     * loads and only read afterwards. Statuses missing here are ignored when the deciding event is
     * picked. The higher weight wins: RESPONDED (Integer.MAX_VALUE) beats DELIVERED and its device
     * variants (5000), which beat CANCELLED and FAILED (1000), which beat NOTIFYING (500).
     */
    private static final Map<DeliveryStatus, State> DELIVERY_STATUS_WEIGHT = new HashMap<DeliveryStatus, State>();
    static {
        // A cancelled delivery is shown as delinked.
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.CANCELLED, new State(DeviceNotificationState.DELINKED.getFormattedName(), 1000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DELIVERED, new State(DeviceNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_DELIVERED, new State(DeviceNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_READ, new State(DeviceNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.FAILED, new State(LiveNotificationState.FAILURE.getFormattedName(), 1000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.NOTIFYING, new State(DeviceNotificationState.PROCESSING.getFormattedName(), 500));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.RESPONDED, new State(LiveNotificationState.RECEIVED_RESPONSE.getFormattedName(), Integer.MAX_VALUE));
    }

    public DeviceAlertImpl(Event event, NotificationAuditEvent auditEvent) {
        super(event, auditEvent);
    }

    public DeviceAlertImpl(Event event, List<NotificationAuditEvent> auditEvents) {
        super(event, auditEvents);
    }

    public DeliveryStatus getDeliveryStatus() {
        loadAllAuditEvents(TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED);
        // Both type arguments are the same, so only DELIVERY_STATE_CHANGED events count. Example:
        // the events NOTIFYING, DEVICE_READ and FAILED give DEVICE_READ, since 5000 beats 1000 and
        // 500.
        return getDeliveryStatus(TelviRoAuditEventType.DELIVERY_STATE_CHANGED, TelviRoAuditEventType.DELIVERY_STATE_CHANGED,
            DELIVERY_STATUS_WEIGHT);
    }

    public Date getDeliveryStatusChangedDate() {
        loadAllAuditEvents(TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED);
        return getDeliveryStatusChangedDate(TelviRoAuditEventType.DELIVERY_STATE_CHANGED,
            TelviRoAuditEventType.DELIVERY_STATE_CHANGED, DELIVERY_STATUS_WEIGHT);
    }

    public Collection<RecipientAlert> getWorkerNotifications() {
        // A new set is built on every call, so callers may change it without touching the alert.
        Collection<RecipientAlert> workers = new HashSet<RecipientAlert>();
        workers.add(this);
        return workers;
    }

    public int getNumberOfAttemptsMade() {
        // Each contact session opened with the device is one attempt.
        loadAllAuditEvents(TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED);
        // Example: three contact-session events give 3, however the delivery ended.
        return findAllEventsForAuditType(TelviRoAuditEventType.DEVICE_CREATE_CONTACT_SESSION).size();
    }

    /**
     * The state of the reported delivery status; processing while there is none.
     */
    public String getStatus() {
        // With no state-change events the status is NOTIFYING and so the processing state; a
        // RESPONDED event gives the received-response state.
        State state = DELIVERY_STATUS_WEIGHT.get(getDeliveryStatus());
        return state == null ? DeviceNotificationState.PROCESSING.getFormattedName() : state.state;
    }
}
