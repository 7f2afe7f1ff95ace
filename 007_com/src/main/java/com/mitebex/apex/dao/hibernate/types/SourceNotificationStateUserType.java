/*
 * Hibernate user type for SourceNotificationState. NotificationStateUserType does the mapping;
 * this subclass only names the state class.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.source.SourceNotificationState;

/**
 * Stores a {@link SourceNotificationState} as the name of its state.
 */
public class SourceNotificationStateUserType extends NotificationStateUserType<SourceNotificationState> {

    public SourceNotificationStateUserType() {
        super(SourceNotificationState.class);
    }
}
