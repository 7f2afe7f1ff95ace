/*
 * Builds an Alert from one or more notification audit events. Every overload wraps its input into
 * a list and forwards to createAlert(Event, List), which validates the list and picks the alert
 * class from the first event's category. The event argument is passed through unchanged, and may
 * be null.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.NotificationCategory;

import java.util.ArrayList;
import java.util.List;

public class AlertFactoryImpl extends TelviRoObject implements AlertFactory {

	@Override
	public Alert createAlert(NotificationAuditEvent aduitEvent) {
		// Forwards with no event; the single audit event is wrapped in a list by the next
		// overload.
		return createAlert(null, aduitEvent);
	}


	@Override
	public Alert createAlert(Event event, NotificationAuditEvent aduitEvent) {
		List<NotificationAuditEvent> evs = new ArrayList<NotificationAuditEvent>();
		evs.add(aduitEvent);
		return createAlert(event, evs);
	}


	@Override
	public Alert createAlert(List<NotificationAuditEvent> auditEvents) {
		return createAlert(null, auditEvents);
	}


	@Override
	public Alert createAlert(Event event, List<NotificationAuditEvent> auditEvents) {
		sanityCheck(auditEvents);
		// Only the first audit event's category decides the alert type; later events are not
		// checked.
		NotificationAuditEvent aduitEvent = auditEvents.get(0);
		if (aduitEvent.getCategory().equals(NotificationCategory.GROUP)) {
			return new GroupAlertImpl(event, auditEvents);
		} else if (aduitEvent.getCategory().equals(NotificationCategory.TEAM)) {
			return new TeamAlertImpl(event, auditEvents);
		} else if (aduitEvent.getCategory().equals(NotificationCategory.PERSON)) {
			return new PersonAlertImpl(event, auditEvents);
		} else if (aduitEvent.getCategory().equals(NotificationCategory.DEVICE)) {
			return new DeviceAlertImpl(event, auditEvents);
		}
		// A category other than GROUP, TEAM, PERSON or DEVICE gives null, so callers must handle a
		// null alert.
		return null;
	}

	/**
	 * Throws TelviRoInvalidDataException for a null or empty list, or when the first element is
	 * null, because createAlert reads that element next.
	 */
	protected void sanityCheck(List<NotificationAuditEvent> auditEvents) {
		if (auditEvents == null || auditEvents.isEmpty()) {
			throw new TelviRoInvalidDataException();
		}
		if (auditEvents.get(0) == null) {
			throw new TelviRoInvalidDataException();
		}
	}
}
