/*
 * Declares the queries for past alerts: paged reports for a person and for chosen supervised
 * groups, within a date range, and the audit events and related notifications that let one alert
 * be traced. The report methods take their paging as a PaginationSettings and return an AlertPage.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.group.GroupAlert;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.reports.alerts.AlertPage;

import java.util.List;

/**
 * Reports on past alerts, built from the notification audit trail.
 */
public interface PastAlertReportingService {

	AlertPage getPersonPastAlertReport(Person person, DateRange dateRange, Group group, PaginationSettings page,
			String selectFrom);

	/**
	 * Like getPersonPastAlertReport, but it is also given a list of groups.
	 */
	AlertPage getPersonSupervisedGroupPastAlertReport(Person person, List<Group> groupList, DateRange dateRange,
			Group group, PaginationSettings page, String selectFrom);

	Alert getNotification(long id);

	GroupAlert getGroupNotification(long id);

	/**
	 * Two audit queries for one notification id, one named for child events and one for all
	 * events.
	 */
	List<NotificationAuditEvent> getChildAuditEvents(long notificationId);

	List<NotificationAuditEvent> getAllAuditEvents(long notificationId);

	/**
	 * Finds the creating audit event, one method keyed by a team notification id and one by a
	 * device notification id.
	 */
	NotificationAuditEvent findGroupCreatedAuditEvent(long teamNotificationId);

	NotificationAuditEvent findPersonCreatedAuditEvent(long deviceNotificationId);

	List<Alert> getChildren(long notificationId);

	Event getEvent(long eventId);
}
