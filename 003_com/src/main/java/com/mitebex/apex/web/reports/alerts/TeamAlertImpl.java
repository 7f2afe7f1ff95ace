/*
 * Builds the report view of an alert sent to a team, working out status and dates from the team's
 * audit events. Delivery-state-change events name a DeliveryStatus, which the weight table ranks.
 * getFinalState keeps the top-ranked state and backs getStatus, getLastAttemptedState and
 * getLastAttemptedDate, while getDeliveryStatus and its date counterpart pass the same table to
 * the superclass. Status methods call loadAllAuditEvents with the team-created type before reading
 * events. Worker notifications flatten person children and keep other children as they are.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.group.GroupNotificationState;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.person.PersonAlert;
import com.mitebex.apex.model.notifications.team.TeamAlert;
import com.mitebex.apex.model.notifications.team.TeamNotificationState;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("teamAlert")
public class TeamAlertImpl extends RecipientAlertImpl implements TeamAlert {
    /**
     * Same weights as the group ranking, but delinked and delivered use team display names, while
     * failure, processing and response reuse live and group names. RESPONDED, at
     * Integer.MAX_VALUE, outranks every other status.
     */
    private static Map<DeliveryStatus, State> DELIVEY_STATUS_WEIGHT = new HashMap<DeliveryStatus, State>();

    static {
        DELIVEY_STATUS_WEIGHT.put(DeliveryStatus.CANCELLED, new State(TeamNotificationState.DELINKED.getFormattedName(), 1000));
        DELIVEY_STATUS_WEIGHT.put(DeliveryStatus.DELIVERED, new State(TeamNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVEY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_DELIVERED, new State(TeamNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVEY_STATUS_WEIGHT.put(DeliveryStatus.DEVICE_READ, new State(TeamNotificationState.DELIVERED.getFormattedName(), 5000));
        DELIVEY_STATUS_WEIGHT.put(DeliveryStatus.FAILED, new State(LiveNotificationState.FAILURE.getFormattedName(), 1000));
        DELIVEY_STATUS_WEIGHT.put(DeliveryStatus.NOTIFYING, new State(GroupNotificationState.PROCESSING.getFormattedName(), 500));
        DELIVEY_STATUS_WEIGHT.put(DeliveryStatus.RESPONDED, new State(LiveNotificationState.RECEIVED_RESPONSE.getFormattedName(), Integer.MAX_VALUE));
    }

    public TeamAlertImpl(Event event, List<NotificationAuditEvent> auditEvents) {
        super(event, auditEvents);
    }

    public TeamAlertImpl(Event event, NotificationAuditEvent auditEvent) {
        super(event, auditEvent);
    }

    @Override
    public DeliveryStatus getDeliveryStatus() {
        loadAllAuditEvents(TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED);
        // Only the generic state-change type applies to teams, so it is passed for both event-type
        // parameters.
        DeliveryStatus deliveryStatus = getDeliveryStatus(
            TelviRoAuditEventType.DELIVERY_STATE_CHANGED, TelviRoAuditEventType.DELIVERY_STATE_CHANGED, 
            DELIVEY_STATUS_WEIGHT);

        // A no-members event turns any outcome except RESPONDED into NOT_DELIVERED.
        if (!deliveryStatus.equals(DeliveryStatus.RESPONDED) && auditTypeExist(TelviRoAuditEventType.TEAM_NO_MEMBERS)) {
            deliveryStatus = DeliveryStatus.NOT_DELIVERED;
        }
        return deliveryStatus;
    }

    @Override
    public Date getDeliveryStatusChangedDate() {
        loadAllAuditEvents(TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED);
        // Same loading and weight table as getDeliveryStatus, without the no-members override.
        return getDeliveryStatusChangedDate(
            TelviRoAuditEventType.DELIVERY_STATE_CHANGED, TelviRoAuditEventType.DELIVERY_STATE_CHANGED, 
            DELIVEY_STATUS_WEIGHT);
    }

    @Override
    public String getBrowserMessage() {
        // The message comes from an audit event that the past-alert reporting service fetches for
        // this alert's id, not from this alert's own events. A missing event gives an empty
        // string.
        NotificationAuditEvent auditEvent = getPastAlertReportingService().findGroupCreatedAuditEvent(getId());
        return auditEvent == null ? "" : getSafeMessageContent(auditEvent.getNotificationContent());
    }

    @Override
    public Collection<RecipientAlert> getWorkerNotifications() {
        Collection<RecipientAlert> workers = new HashSet<RecipientAlert>();
        for (Alert alert : getChildAlerts()) {
            // Person children expand into their own worker notifications. Any other child counts
            // as a worker itself and is cast to RecipientAlert. The HashSet drops duplicates.
            if (alert.isPersonNotification()) {
                workers.addAll(((PersonAlert) alert).getWorkerNotifications());
            } else {
                workers.add((RecipientAlert) alert);
            }
        }
        return workers;
    }

    @Override
    public int getNumberOfAttemptsMade() {
        // Attempts are not counted at team level, so the result is always zero.
        return 0;
    }

    @Override
    public String getStatus() {
        return getFinalState().state;
    }

    public Date getLastAttemptedDate() {
        // Timestamp of the event that getFinalState picked, or of the created or first event when
        // no weighted change exists.
        return getFinalState().auditEvent.getTimestamp();
    }

    public String getLastAttemptedState() {
        return this.getStatus();
    }

    /**
     * Unlike the group version, only DELIVERY_STATE_CHANGED events count here. Ties go to the
     * later event because of <=. For example, CANCELLED then FAILED, both weighted 1000, yields
     * the failure state with the FAILED event. With no weighted change, PROCESSING and the created
     * or first event remain.
     */
    FinalState getFinalState() {
        FinalState finalState = new FinalState();
        finalState.state = TeamNotificationState.PROCESSING.getFormattedName();
        finalState.auditEvent = findEventForAuditTypeOrFirstEvent(TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED);
        int highestWeight = 0;

        loadAllAuditEvents(TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED);
        for (NotificationAuditEvent auditEvent : getAuditEvents()) {
            if (auditEvent.getApAuditEventType().equals(TelviRoAuditEventType.DELIVERY_STATE_CHANGED)) {
                // valueOf throws IllegalArgumentException when the audit message is not the exact
                // name of a DeliveryStatus constant.
                DeliveryStatus deliveryStatus = DeliveryStatus.valueOf(auditEvent.getAuditMessage());
                State state = DELIVEY_STATUS_WEIGHT.get(deliveryStatus);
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
     * Result pair from getFinalState: the display state and the audit event that produced it, read
     * by getStatus and getLastAttemptedDate.
     */
    public class FinalState {
        String state;
        NotificationAuditEvent auditEvent;
    }
}
