/*
 * Hibernate user type for LiveNotificationState. NotificationStateUserType does the mapping; this
 * subclass only names the state class.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.live.LiveNotificationState;

/**
 * Stores a {@link LiveNotificationState} as the name of its state.
 */
public class LiveNotificationStateUserType extends NotificationStateUserType<LiveNotificationState> {

    public LiveNotificationStateUserType() {
        super(LiveNotificationState.class);
    }
}
