/*
 * Internal event that, when fired, tells the resolution engine listener to handle notification
 * event expiry; the listener is its only state.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.component.thread.InternalEvent;

public class NotificationEventExpiryEvent implements InternalEvent {

	private NotificationResolutionEngineInternalEventListener listener;


	public NotificationEventExpiryEvent(NotificationResolutionEngineInternalEventListener listener) {
		super();
		// The listener can only be set here, since the setter is private, so it stays fixed for
		// the event's lifetime.
		this.setListener(listener);
	}

	@Override
	public void fireEvent() {
		getListener().onNotificationEventExpiryEvent();
	}


	private NotificationResolutionEngineInternalEventListener getListener() {
		return listener;
	}


	private void setListener(NotificationResolutionEngineInternalEventListener listener) {
		this.listener = listener;
	}
}
