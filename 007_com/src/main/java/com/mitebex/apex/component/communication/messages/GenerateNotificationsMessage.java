package com.mitebex.apex.component.communication.messages;

import java.util.Date;

/**
 * A special Event for the Notification Engine: asks for notifications to be
 * generated for an event at the given target date.
 * 
 *
 */
public class GenerateNotificationsMessage extends DelayableNotificationMessage {
    private long sourceNotificationId;

    public GenerateNotificationsMessage(long eventId,
                                        long sourceNotificationId,
                                        Date fireTime) {
        super();
        this.setEventId(eventId);
        this.setMessageType(EventMessageType.NOTIFY);
        this.setSourceNotificationId(sourceNotificationId);
        this.setTargetDate(fireTime);
    }

    public long getSourceNotificationId() {
        return sourceNotificationId;
    }

    private void setSourceNotificationId(long sourceNotificationId) {
        this.sourceNotificationId = sourceNotificationId;
    }
}
