/*
 * Internal event that, when fired, asks the dispatcher listener to check dispatching
 * notifications; it holds nothing but that listener.
 */
package com.mitebex.apex.component.notification.dispatcher.events;

import com.mitebex.apex.component.notification.dispatcher.NotificationDispatcherInternalEventListener;
import com.mitebex.apex.component.thread.InternalEvent;

public class CheckDispatchingNotificationsEvent implements InternalEvent {
	private NotificationDispatcherInternalEventListener listener;
	
	public CheckDispatchingNotificationsEvent(final NotificationDispatcherInternalEventListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.thread.InternalEvent#fireEvent()
	 */
	@Override
	public void fireEvent() {
		// The listener is not checked when the event is built, so a null one fails only here, when
		// the event fires.
		listener.onCheckDispatchingNotifications();
	}
}
