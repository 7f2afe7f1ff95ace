/*
 * Hibernate user type for TeamNotificationState. NotificationStateUserType does the mapping; this
 * subclass only names the state class.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.team.TeamNotificationState;

/**
 * Stores a {@link TeamNotificationState} as the name of its state.
 */
public class TeamNotificationStateUserType extends NotificationStateUserType<TeamNotificationState> {

    public TeamNotificationStateUserType() {
        super(TeamNotificationState.class);
    }
}
