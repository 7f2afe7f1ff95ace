/*
 * Hibernate user type for PersonNotificationState. NotificationStateUserType does the mapping;
 * this subclass only names the state class.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.person.PersonNotificationState;

/**
 * Stores a {@link PersonNotificationState} as the name of its state.
 */
public class PersonNotificationStateUserType extends NotificationStateUserType<PersonNotificationState> {

    public PersonNotificationStateUserType() {
        super(PersonNotificationState.class);
    }
}
