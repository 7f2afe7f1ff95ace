/*
 * Binds SessionType to the shared enum user type by passing its class to EnumUserType.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.notifications.SessionType;

/**
 * Stores a {@link SessionType} as the name of its constant.
 */
public class SessionTypeUserType extends EnumUserType<SessionType> {

    public SessionTypeUserType() {
        super(SessionType.class);
    }
}
