/*
 * Serves active-alert reports and single notification lookups by combining a newer alert store,
 * reached through AlertReportingDAO, with older per-type notification tables. The two paged report
 * methods take a page from the newer store, add the count of matching old rows to its totals, and
 * append old rows when the page has room, so the old rows form one tail after the newer ones. Each
 * single lookup first asks the newer store whether the notification can be read from audit events,
 * and falls back to the matching older DAO if not. Every DAO is supplied by a setter and must be
 * set before the methods that use it.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.AlertReportingDAO;
import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.RecipientNotificationDAO;
import com.mitebex.apex.dao.TeamNotificationDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.model.notifications.group.GroupAlert;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.team.TeamAlert;
import com.mitebex.apex.web.reports.PageUtility;
import com.mitebex.apex.web.reports.alerts.AlertPage;

import java.util.List;

public class AlertReportingServiceImpl extends TelviRoObject implements AlertReportingService {
	/**
	 * Both paged report methods share this one instance to work out which old rows fit into a page
	 * of newer alerts.
	 */
	private PageUtility<Alert> pageUtility = new PageUtility<Alert>();
	private AlertReportingDAO alertReportingDAO;
	private RecipientNotificationDAO recipientNotificationDAO;
	private TeamNotificationDAO teamNotificationDAO;
	private PersonNotificationDAO personNotificationDAO;
	private GroupNotificationDAO groupNotificationDAO;
	private RecipientDAO recipientDAO;

	@Override
	public long getPersonActiveAlertCount(Person person) {
		return getAlertReportingDAO().getPersonActiveAlertCount(person);
	}

	@Override
	public AlertPage getPersonActiveAlertReport(Person person, int pageNumber, int pageSize) {
		// The newer store answers first with its own totals and items, and the old-table rows are
		// merged into this same page object below.
		AlertPage page = getAlertReportingDAO().getPersonActiveAlertReport(person, pageNumber, pageSize);
		// The old person notification table's rows come after all rows of the newer alert store:
		// they count in the totals on every page, and fill the slots a short page leaves.
		int oldVersion = getPersonNotificationDAO().countActivePersonNotifications(person);
		if (oldVersion > 0) {
			// adata.firstRecord is the offset into the old rows and adata.size is how many of them
			// this page can take; a size of zero means newer alerts already fill the page.
			PageUtility<Alert>.PageAdjustData adata = pageUtility.getAdjustData(page, pageNumber, pageSize);
			int total = page.getTotalNumberOfItems() + oldVersion;
			// This is a ceiling division: 17 newer plus 6 old alerts with pageSize 10 give total
			// 23, and 23 / 10 = 2 with remainder 3, so there are 3 pages. pageSize must be
			// positive, because zero makes the division throw.
			int numberOfPages = total / pageSize;
			if (total % pageSize > 0)
				numberOfPages++;
			page.setTotalNumberOfPages(numberOfPages);
			page.setTotalNumberOfItems(page.getTotalNumberOfItems() + oldVersion);
			if (adata.size > 0) {
				@SuppressWarnings("unchecked")
				List<PersonNotification> oldNotifications = getPersonNotificationDAO().getActivePersonNotifications(
						person, adata.firstRecord, adata.size);
				page.getItems().addAll(oldNotifications);
			}
		}
		return page;
	}

	@Override
	public AlertPage getGroupActiveRelatedAlertReport(Person person, int pageNumber, int pageSize) {
		// The merge works as in the person report, but against the group notification tables; the
		// totals and free slots are worked out the same way.
		AlertPage page = getAlertReportingDAO().getGroupActiveRelatedAlertReport(person, pageNumber, pageSize);
		int oldVersion = getGroupNotificationDAO().countActiveNotifications(person);
		if (oldVersion > 0) {
			PageUtility<Alert>.PageAdjustData adata = pageUtility.getAdjustData(page, pageNumber, pageSize);
			int total = page.getTotalNumberOfItems() + oldVersion;
			int numberOfPages = total / pageSize;
			if (total % pageSize > 0)
				numberOfPages++;
			page.setTotalNumberOfPages(numberOfPages);
			page.setTotalNumberOfItems(page.getTotalNumberOfItems() + oldVersion);
			if (adata.size > 0) {
				@SuppressWarnings("unchecked")
				List<GroupNotification> oldNotifications = getGroupNotificationDAO().getOldActiveNotifications(person,
						adata.firstRecord, adata.size);
				page.getItems().addAll(oldNotifications);
			}
		}
		return page;
	}

	@Override
	public boolean isDelinked(long notificationId) {
		// The notification is always loaded from the person table, even when the status comes from
		// the audit store, because its event's version chooses the source.
		PersonNotification pntf = getPersonNotificationDAO().getNotification(notificationId);
		/*
		 * If the event's alert report is based on audit report data, get the delink status from the audit event
		 * store. Otherwise, extract it from the notification itself.
		 */
		Event event = pntf.getEvent();
		// Events at or above the supported version read the status from audit data, and older
		// events use the notification's completed flag as the delink status.
		if (event.getVersion() >= Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion())
			return getAlertReportingDAO().isPersonDelinked(notificationId);
		else
			return pntf.isCompleted();
	}

	@Override
	public RecipientAlert getRecipientNotification(long notificationId) {
		// The newer store decides by id alone whether this notification was recorded as audit
		// events; if it was not, the older recipient table holds it.
		if (alertReportingDAO.canExtractFromAuditEvent(notificationId))
			return alertReportingDAO.getRecipientNotification(notificationId);
		else
			return (RecipientAlert) recipientNotificationDAO.getNotification(notificationId);
	}

	@Override
	public GroupAlert getGroupNotification(long notificationId) {
		// Both branches cast a general notification to GroupAlert, so an id that belongs to
		// another kind of notification fails with a ClassCastException.
		if (alertReportingDAO.canExtractFromAuditEvent(notificationId))
			return (GroupAlert) alertReportingDAO.getRecipientNotification(notificationId);
		else
			return (GroupAlert) groupNotificationDAO.getNotification(notificationId);
	}

	@Override
	public TeamAlert getTeamNotification(long notificationId) {
		// The dispatch matches the group lookup, with casts to TeamAlert.
		if (alertReportingDAO.canExtractFromAuditEvent(notificationId))
			return (TeamAlert) alertReportingDAO.getRecipientNotification(notificationId);
		else
			return (TeamAlert) teamNotificationDAO.getNotification(notificationId);
	}

	@Override
	public TeamAlert getDynamicTeamNotification(long notificationId) {
		// For now, just get a basic TeamAlert
		return getTeamNotification(notificationId);
	}

	@Override
	public Recipient getRecipient(long recipientId) {
		// This goes straight to the recipient table, and no audit-event check applies here.
		return recipientDAO.getGroupableRecipient(recipientId);
	}

	/***************************************************************************************************
	 * Implementation-specific methods ***************************************************************************************
	 */
	public AlertReportingDAO getAlertReportingDAO() {
		return alertReportingDAO;
	}

	/**
	 * The private DAO fields get their values only through these setters, so each setter must run
	 * before any method that reads its field.
	 */
	public void setAlertReportingDAO(AlertReportingDAO alertReportingDAO) {
		this.alertReportingDAO = alertReportingDAO;
	}

	public PersonNotificationDAO getPersonNotificationDAO() {
		return personNotificationDAO;
	}

	public void setPersonNotificationDAO(PersonNotificationDAO personNotificationDAO) {
		this.personNotificationDAO = personNotificationDAO;
	}

	public GroupNotificationDAO getGroupNotificationDAO() {
		return groupNotificationDAO;
	}

	public void setGroupNotificationDAO(GroupNotificationDAO groupNotificationDAO) {
		this.groupNotificationDAO = groupNotificationDAO;
	}

	public TeamNotificationDAO getTeamNotificationDAO() {
		return teamNotificationDAO;
	}

	public void setTeamNotificationDAO(TeamNotificationDAO teamNotificationDAO) {
		this.teamNotificationDAO = teamNotificationDAO;
	}

	public RecipientNotificationDAO getRecipientNotificationDAO() {
		return recipientNotificationDAO;
	}

	public void setRecipientNotificationDAO(RecipientNotificationDAO recipientNotificationDAO) {
		this.recipientNotificationDAO = recipientNotificationDAO;
	}

	public RecipientDAO getRecipientDAO() {
		return recipientDAO;
	}

	public void setRecipientDAO(RecipientDAO recipientDAO) {
		this.recipientDAO = recipientDAO;
	}
}
