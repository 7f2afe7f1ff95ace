/*
 * Declares loading and saving of team notifications and two int counts of a team notification's
 * children, each narrowed by a Notification argument named childClass.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.team.TeamNotification;

public interface TeamNotificationDAO {
    public TeamNotification getNotification(long id);

    public void saveOrUpdateNotification(TeamNotification note);

    public int unAttemptedChildCount(TeamNotification note, Notification childClass);

    public int nonFailedChildCount(TeamNotification note, Notification childClass);
}
