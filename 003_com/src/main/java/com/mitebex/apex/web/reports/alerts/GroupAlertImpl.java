/*
 * Builds the report view of an alert sent to a group, working out its status and dates from the
 * alert's audit events. Each delivery-state-change event holds a DeliveryStatus name. The weight
 * table maps that name to a display state and a rank. getFinalState keeps the highest-ranked state
 * and backs getStatus, getLastAttemptedState and getLastAttemptedDate, while getDeliveryStatus and
 * its date counterpart pass the same table to the superclass. Status methods call
 * loadAllAuditEvents with the group-created type before reading events, and worker notifications
 * are gathered through child team alerts.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.group.GroupAlert;
import com.mitebex.apex.model.notifications.group.GroupNotificationState;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.team.TeamAlert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("groupAlert")
public class GroupAlertImpl extends RecipientAlertImpl implements GroupAlert {
    /**
     * Ranks each delivery status for getFinalState, where the higher weight wins. DELIVERED and
     * its two device variants (5000) outrank FAILED and CANCELLED (1000), which outrank NOTIFYING
     * (500). RESPONDED, at Integer.MAX_VALUE, cannot be outranked. Statuses missing from this map
     * are skipped.
     */
    private static Map<DeliveryStatus, State> DELIVERY_STATUS_WEIGHT = new HashMap<DeliveryStatus, State>();
    static {
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.CANCELLED, new State(GroupNotificationState.DELINKED.getFormattedName(), 1000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DELIVERED, new State(GroupNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_DELIVERED, new State(GroupNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_READ, new State(GroupNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.FAILED, new State(LiveNotificationState.FAILURE.getFormattedName(), 1000));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.NOTIFYING, new State(GroupNotificationState.PROCESSING.getFormattedName(), 500));
        DELIVERY_STATUS_WEIGHT.put(DeliveryStatus.RESPONDED, new State(LiveNotificationState.RECEIVED_RESPONSE.getFormattedName(), Integer.MAX_VALUE));
    }

    public GroupAlertImpl(Event event, NotificationAuditEvent auditEvent) {
        super(event, auditEvent);
    }

    public GroupAlertImpl(Event event, List<NotificationAuditEvent> auditEvents) {
        super(event, auditEvents);
    }

    @Override
    public DeliveryStatus getDeliveryStatus() {
        // Loads the full audit history before the superclass reads it. Both the group-level and
        // the generic state-change event types count.
        loadAllAuditEvents(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);

        DeliveryStatus deliveryStatus = getDeliveryStatus(
            TelviRoAuditEventType.GROUP_DELIVERY_STATE_CHANGED, TelviRoAuditEventType.DELIVERY_STATE_CHANGED, 
            DELIVERY_STATUS_WEIGHT);

        // A no-team event turns any outcome except RESPONDED into NOT_DELIVERED, so a response
        // still wins over it.
        if (!deliveryStatus.equals(DeliveryStatus.RESPONDED) && auditTypeExist(TelviRoAuditEventType.GROUP_NOTIFY_NO_TEAM)) {
            deliveryStatus = DeliveryStatus.NOT_DELIVERED;
        }
        return deliveryStatus;
    }

    @Override
    public Date getDeliveryStatusChangedDate() {
        // Uses the same loading and weight table as getDeliveryStatus, but applies no no-team
        // override.
        loadAllAuditEvents(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);
        return getDeliveryStatusChangedDate(
            TelviRoAuditEventType.GROUP_DELIVERY_STATE_CHANGED, TelviRoAuditEventType.DELIVERY_STATE_CHANGED, 
            DELIVERY_STATUS_WEIGHT);
    }

    @Override
    public Collection<RecipientAlert> getWorkerNotifications() {
        // need to take into account the children are notifications to teams
        Collection<RecipientAlert> workers = new HashSet<RecipientAlert>();
        // Each child is cast to TeamAlert, so a child of any other type throws ClassCastException.
        // The HashSet drops workers reached through more than one team, going by RecipientAlert
        // equality.
        for (Alert alert : getChildAlerts()) {
            workers.addAll(((TeamAlert) alert).getWorkerNotifications());
        }
        return workers;
    }

    @Override
    public int getNumberOfAttemptsMade() {
        // Attempts are not counted at group level, so the result is always zero.
        return 0;
    }

    @Override
    public String getStatus() {
        return getFinalState().state;
    }

    @Override
    public List<String> getActions() {
        NotificationAuditEvent auditEvent = findEventForAuditTypeOrFirstEvent(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);
        // The notification actions are stored as XStream XML and read back as a list of strings.
        // With no created or first event, an empty list is returned.
        return auditEvent == null ? new ArrayList<String>() : (List<String>) XSTREAM.fromXML(auditEvent.getNotificationActions());
    }

    @Override
    public String getBrowserMessage() {
        NotificationAuditEvent auditEvent = findEventForAuditTypeOrFirstEvent(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);
        // Returns an empty string when there is no created or first event.
        return auditEvent == null ? "" : getSafeMessageContent(auditEvent.getNotificationContent());
    }

    public Date getLastAttemptedDate() {
        // Timestamp of the event that getFinalState picked: the winning state change, or the
        // created or first event when no weighted change exists.
        return getFinalState().auditEvent.getTimestamp();
    }

    public String getLastAttemptedState() {
        return this.getStatus();
    }

    /**
     * Scans every audit event for state changes and keeps the one with the heaviest weight;
     * because the test is <=, a later event of equal weight replaces an earlier one. Example:
     * NOTIFYING (500), DELIVERED (5000), FAILED (1000) gives DELIVERED with its event, since 1000
     * < 5000. With no weighted change, PROCESSING and the created or first event remain.
     */
    FinalState getFinalState() {
        FinalState finalState = new FinalState();
        finalState.state = GroupNotificationState.PROCESSING.getFormattedName();
        finalState.auditEvent = findEventForAuditTypeOrFirstEvent(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);
        int highestWeight = 0;

        loadAllAuditEvents(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);
        for (NotificationAuditEvent auditEvent : getAuditEvents()) {
            TelviRoAuditEventType auditType = auditEvent.getApAuditEventType();
            if (auditType.equals(TelviRoAuditEventType.GROUP_DELIVERY_STATE_CHANGED) || auditType.equals(TelviRoAuditEventType.DELIVERY_STATE_CHANGED)) {
                // valueOf throws IllegalArgumentException if the audit message is not exactly the
                // name of a DeliveryStatus constant.
                DeliveryStatus deliveryStatus = DeliveryStatus.valueOf(auditEvent.getAuditMessage());
                State state = DELIVERY_STATUS_WEIGHT.get(deliveryStatus);
                if (state != null) {
                    if (highestWeight <= state.weight) {
                        finalState.state = state.state;
                        highestWeight = state.weight;
                        finalState.auditEvent = auditEvent;
                    }
                }
            }
        }
        return finalState;
    }

    /**
     * Result pair from getFinalState: the display state and the audit event that set it. As an
     * inner class, each instance is tied to its alert.
     */
    public class FinalState {
        String state;
        NotificationAuditEvent auditEvent;
    }
}
