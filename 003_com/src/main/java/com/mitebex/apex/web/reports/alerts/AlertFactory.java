/*
 * Four overloads take one or several audit events, each with or without the Event they belong to,
 * and each returns a single Alert.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import java.util.List;

/**
 * Builds report alerts from notification audit events.
 */
public interface AlertFactory {

	Alert createAlert(NotificationAuditEvent aduitEvent);

	Alert createAlert(Event event, NotificationAuditEvent aduitEvent);

	Alert createAlert(List<NotificationAuditEvent> auditEvents);

	Alert createAlert(Event event, List<NotificationAuditEvent> auditEvents);
}
