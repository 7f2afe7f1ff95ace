/*
 * An immutable pairing of a LiveNotification with a company name. Both references are final and
 * set only in the constructor, which does not check either for null.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.model.notifications.live.LiveNotification;

/**
 * A live notification together with the name of the company it belongs to.
 */
public class QualifiedNotification {

    private final LiveNotification notification;
    private final String companyName;

    public QualifiedNotification(LiveNotification notification, String companyName) {
        this.notification = notification;
        this.companyName = companyName;
    }

    public LiveNotification getNotification() {
        return notification;
    }

    public String getCompanyName() {
        return companyName;
    }
}
