/*
 * Pairs an event with one recipient's notification for display. Both are set once in the
 * constructor and only read afterwards through getters. The notification may be null, so a page
 * using it must allow for that.
 */
package com.mitebex.apex.web.view.alerts;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.RecipientNotification;

/**
 * An event as the alert details page shows it to a recipient: the event together with the
 * notification the recipient received for it (null when that notification is not found).
 */
public class EventViewImpl {

	private final Event event;
	private final RecipientNotification notification;

	public EventViewImpl(Event event, RecipientNotification notification) {
		this.event = event;
		this.notification = notification;
	}

	public Event getEvent() {
		return event;
	}

	public RecipientNotification getNotification() {
		return notification;
	}
}
