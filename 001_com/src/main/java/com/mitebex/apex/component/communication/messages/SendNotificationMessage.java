/*
 * Builds a live notification message that expires after three hours. Its transient content comes
 * from the context's notification service and is compressed when the context asks for it.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import jakarta.validation.constraints.NotNull;

import java.util.concurrent.TimeUnit;

@Deprecated
public class SendNotificationMessage extends AbstractLiveNotificationMessage {

	/**
	 * Three hours expressed in milliseconds.
	 */
	private static final long DEFAULT_TTL = TimeUnit.MILLISECONDS.convert(3,TimeUnit.HOURS);

	public SendNotificationMessage(LiveNotification live, @NotNull  NotificationEventContext context) {
		super(live);
		setTransientContent(context.getNotificationService().getSerializableTransientContent(live), context.isCompressLiveNotifications());
		setTimeToLive(DEFAULT_TTL);
	}

}
