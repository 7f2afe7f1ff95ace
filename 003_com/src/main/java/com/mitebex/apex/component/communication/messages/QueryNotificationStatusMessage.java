/*
 * Asks for the current status of a live notification; the live notification is handed to the
 * shared abstract base, and this type only marks the request's kind.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.notifications.live.LiveNotification;

/**
 * Queries the status of a LiveNotification.
 * 
 */
public class QueryNotificationStatusMessage 
    extends AbstractLiveNotificationMessage
{
    public QueryNotificationStatusMessage(LiveNotification live)
    {
        super(live);
    }
}
