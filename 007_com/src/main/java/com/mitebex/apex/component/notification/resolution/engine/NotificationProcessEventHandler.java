/*
 * Contract for turning a delayable notification message into notification events, or for passing a
 * ready-made event straight on.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.component.communication.messages.DelayableNotificationMessage;
import com.mitebex.apex.model.notifications.NotificationEvent;

public interface NotificationProcessEventHandler {

	public void process(DelayableNotificationMessage delayableNotificationMessage);
	
	public void handleEvent(NotificationEvent notificationEvent);
}
