/*
 * Binds NotificationEventStatus to the shared enum user type; the constructor passes the enum
 * class up to EnumUserType.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.NotificationEventStatus;

/**
 * Stores a {@link NotificationEventStatus} as the name of its constant.
 */
public class NotificationEventStatusUserType extends EnumUserType<NotificationEventStatus> {

    public NotificationEventStatusUserType() {
        super(NotificationEventStatus.class);
    }
}
