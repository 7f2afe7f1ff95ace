/*
 * Defines a notification aimed at a team rather than a single recipient, built on
 * RecipientNotification. It carries a state, a timeframe, an emergency-device flag and the team's
 * worker notifications. It also holds a list of escalation delays, a list of escalation
 * notifications and an operation that escalates member notifications for an event. Two flags
 * control escalating and publishing on activation.
 */
package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Collection;
import java.util.List;

public interface TeamNotification extends RecipientNotification
{

    void setState(TeamNotificationState state);

    void setUseEmergencyDevice(boolean useEmergencyDevice);

    boolean isUseEmergencyDevice();

    Collection<RecipientNotification> getWorkerNotifications();

    void setTimeframe(CoverageTimeframe timeframe);

    CoverageTimeframe getTimeframe();

    List<Integer> getEscalationDelays();

    List<RecipientNotification> getEscalationNotifications();

    void setEscalationNotifications(
            List<RecipientNotification> escalationNotifications);

    void escalateMemberNotifications(NotificationEvent event);

    boolean isEscalateOnActivate();

    void setEscalateOnActivate(boolean escalateOnActivate);

    boolean isPublishOnActivate();

    void setPublishOnActivate(boolean publishOnActivate);

}
