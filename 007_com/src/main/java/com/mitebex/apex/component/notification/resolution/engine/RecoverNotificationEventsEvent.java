/*
 * Internal event that, when fired, calls its listener's recovery callback. The listener is fixed
 * at construction, and firing has no other effect.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.component.thread.InternalEvent;

public class RecoverNotificationEventsEvent implements InternalEvent {

	private NotificationResolutionEngineInternalEventListener listener;


	public RecoverNotificationEventsEvent(NotificationResolutionEngineInternalEventListener listener) {
		super();
		this.setListener(listener);
	}

	@Override
	public void fireEvent() {
		// A null listener passed to the constructor is not checked, so it first shows up here as a
		// NullPointerException.
		getListener().onRecoverNotificationEventsEvent();
	}


	private NotificationResolutionEngineInternalEventListener getListener() {
		return listener;
	}


	private void setListener(NotificationResolutionEngineInternalEventListener listener) {
		this.listener = listener;
	}
}
