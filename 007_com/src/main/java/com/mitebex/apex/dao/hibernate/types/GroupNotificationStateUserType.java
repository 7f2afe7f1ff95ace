/*
 * Hibernate user type for GroupNotificationState. NotificationStateUserType does the mapping; this
 * subclass only names the state class.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.group.GroupNotificationState;

/**
 * Stores a {@link GroupNotificationState} as the name of its state.
 */
public class GroupNotificationStateUserType extends NotificationStateUserType<GroupNotificationState> {

    public GroupNotificationStateUserType() {
        super(GroupNotificationState.class);
    }
}
