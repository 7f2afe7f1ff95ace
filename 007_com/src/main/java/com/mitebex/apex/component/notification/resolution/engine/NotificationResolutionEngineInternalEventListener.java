package com.mitebex.apex.component.notification.resolution.engine;

/**
 * Receives the timed internal events of the Notification Resolution Engine.
 */
public interface NotificationResolutionEngineInternalEventListener {

	/**
	 * Recover the notification events that were not processed.
	 */
	void onRecoverNotificationEventsEvent();

	/**
	 * Delete the notification events that have expired.
	 */
	void onNotificationEventExpiryEvent();
}
