/*
 * An alert in a tree: it names its parent by id, lists its child alerts, refers to its Event by id
 * and by object, and reports which kind of recipient it was for.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.model.event.Event;
import java.util.Collection;
import java.util.Date;

public interface Alert {
    long getId();
    long getParentId();
    Date getCreationDate();
    long getEventId();
    Event getEvent();
    String getCompanyName();
    boolean isGroupNotification();
    boolean isPersonNotification();
    boolean isTeamNotification();
    boolean isDeviceNotification();
    Collection<Alert> getChildAlerts();
}
