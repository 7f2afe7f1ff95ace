/*
 * Declares the queries for the live side of alert reporting: a count and paged reports for a
 * person and the person's groups, a delink check, and lookups of a notification, by id, in each of
 * its forms. Paged reports take a page number and a page size and return an AlertPage.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.group.GroupAlert;
import com.mitebex.apex.model.notifications.team.TeamAlert;
import com.mitebex.apex.web.reports.alerts.AlertPage;

/**
 * Reports on the active (live) alerts of a person and of the groups the person belongs to.
 */
public interface AlertReportingService {

	long getPersonActiveAlertCount(Person person);

	AlertPage getPersonActiveAlertReport(Person person, int pageNumber, int pageSize);

	AlertPage getGroupActiveRelatedAlertReport(Person person, int pageNumber, int pageSize);

	boolean isDelinked(long notificationId);

	/**
	 * Lookups by notification id, one per kind of notification: recipient, group, team and dynamic
	 * team.
	 */
	RecipientAlert getRecipientNotification(long notificationId);

	GroupAlert getGroupNotification(long notificationId);

	TeamAlert getTeamNotification(long notificationId);

	TeamAlert getDynamicTeamNotification(long notificationId);

	Recipient getRecipient(long recipientId);
}
