package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Collection;
import java.util.List;

/**
 * Interface for a team notification.
 * <p>
 * A team notification is a master notification that encapsulates worker notifications.
 * When the team is notified, an instance of this notification will be processed, which is
 * responsible for processing the underlying worker notifications in the manner specified
 * by the team members.
 * <p>
 * The nature of how the worker notifications are processed determines the type of team
 * notification. Depending on the type, different escalations are possible. For example, a
 * sequential team notification may escalate to the next sequential team member.
 */
public interface TeamNotification extends RecipientNotification {
    /**
     * @param state the state
     */
    void setState(TeamNotificationState state);

    /**
     * Set whether this notification should always use the group member's
     * emergency device.
     *
     * @param emergency true to use emergency device
     */
    void setUseEmergencyDevice(boolean emergency);

    /**
     * Get whether this notification should always use the group member's
     * emergency device.
     *
     * @return true if emergency device should always be used
     */
    boolean isUseEmergencyDevice();

    /**
     * The notifications to process, typically one per group member.
     *
     * @return the set of notifications
     */
    Collection<RecipientNotification> getWorkerNotifications();

    /**
     * Set the coverage timeframe that applies to this notification.
     *
     * @param timeframe the timeframe
     */
    void setTimeframe(CoverageTimeframe timeframe);

    /**
     * Get the team's coverage timeframe that applies to this notification.
     *
     * @return the timeframe
     */
    CoverageTimeframe getTimeframe();

    /**
     * Gets a list with the delays for each escalation level containing the milliseconds delay for each one
     * this list can be null in case on escalations defined.
     *
     * @return the milliseconds delays
     */
    List<Integer> getEscalationDelays();

    /**
     * Get the set of child notifications that are culminated from escalations.
     * <p>
     * The {@link RecipientNotification#getParent()} call to any notification in this list should be
     * this team notification.
     *
     * @return the list of escalated notifications
     */
    List<RecipientNotification> getEscalationNotifications();

    /**
     * Set the list of escalation notifications.
     *
     * @param escalationNotifications notifications
     */
    void setEscalationNotifications(List<RecipientNotification> escalationNotifications);

    /**
     * Escalate from the specified member notification.
     * <p>
     * This clones the given notification, resets the state, increments the escalation count, and
     * adds it to the current worker notifications and {@link TeamNotification#setEscalationNotifications(List)}
     * list.
     *
     * @param recipientNotification the notification to clone from to create the escalation notifications
     */
    void escalateMemberNotifications(NotificationEvent recipientNotification);

    /**
     * This flag has no stated rule in this interface. Whether escalation starts when the
     * notification is activated depends entirely on the implementing class.
     */
    boolean isEscalateOnActivate();

    /**
     * Setter for the flag above. Nothing here ties it to getEscalationDelays, so it may be true
     * even when that list is null.
     */
    void setEscalateOnActivate(boolean escalateOnActivate);

    /**
     * This is independent of the escalation flag, and the interface allows any combination of the
     * two.
     */
    boolean isPublishOnActivate();

    /**
     * Setter for the publish flag above. Like the escalation flag, it carries no ordering rule
     * relative to setState or the escalation list.
     */
    void setPublishOnActivate(boolean publishOnActivate);

    /**
     * Whether or not this notification has been escalated, if escalation is supported and configured.
     *
     * @return whether this notification has escalated
     */
    @Override
    boolean isEscalated();

}
