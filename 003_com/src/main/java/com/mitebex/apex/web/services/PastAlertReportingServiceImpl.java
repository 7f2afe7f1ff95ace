/*
 * Answers past-alert queries mostly by passing them to PastAlertReportingDAO, and adds two pieces
 * of logic of its own. The find...CreatedAuditEvent methods climb from a notification through
 * parent notification ids until they reach the creation event of a given type. getChildren groups
 * a notification's child audit events by notification id and has AlertFactory turn each group into
 * one Alert. The report methods turn a selectFrom string into a runtime flag before querying.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.dao.PastAlertReportingDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.group.GroupAlert;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.reports.alerts.AlertFactory;
import com.mitebex.apex.web.reports.alerts.AlertPage;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PastAlertReportingServiceImpl extends TelviRoObject implements PastAlertReportingService {
	private PastAlertReportingDAO pastAlertReportingDAO;
	private AlertFactory alertFactory;

	@Override
	public AlertPage getPersonPastAlertReport(Person person, DateRange dateRange, Group group,
			PaginationSettings page, String selectFrom) {
		boolean isRuntime = isRuntime(selectFrom);
		// Page number and page size are read from the pagination settings, while person, range and
		// group pass to the DAO unchanged.
		return getPastAlertReportingDAO().getPastPersonAuditEvents(person, dateRange, group,
				page.getCurrentPageNumber(), page.getDisplayListSize(), isRuntime);
	}

	@Override
	public AlertPage getPersonSupervisedGroupPastAlertReport(Person person, List<Group> groupList, DateRange dateRange,
			Group group, PaginationSettings page, String selectFrom) {
		boolean isRuntime = isRuntime(selectFrom);
		return getPastAlertReportingDAO().getPastGroupAuditEvents(person, dateRange, group,
				page.getCurrentPageNumber(), page.getDisplayListSize(), isRuntime);
	}

	@Override
	public Alert getNotification(long id) {
		return pastAlertReportingDAO.getNotification(id);
	}

	@Override
	public GroupAlert getGroupNotification(long id) {
		return pastAlertReportingDAO.getGroupNotification(id);
	}

	@Override
	public List<NotificationAuditEvent> getChildAuditEvents(long notificationId) {
		return pastAlertReportingDAO.getChildAuditEvents(notificationId);
	}

	@Override
	public List<NotificationAuditEvent> getAllAuditEvents(long notificationId) {
		return pastAlertReportingDAO.getAllAuditEvents(notificationId);
	}

	@Override
	public NotificationAuditEvent findGroupCreatedAuditEvent(long teamNotificationId) {
		NotificationAuditEvent event = null;
		long id = teamNotificationId;
		// Each pass loads the creation event for id, and if that event exists but is not of the
		// group-created type, the search moves to its parent notification. For example, if team
		// notification 7 has a creation event whose parent is 3, and 3's event is
		// GROUP_NOTIFICATION_CREATED, 3's event is returned. The result is null when some id in
		// the chain has no creation event.
		while (true) {
			event = pastAlertReportingDAO.getCreationEvent(id);
			if ((event != null)
					&& (!event.getApAuditEventType().equals(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED)))
				id = event.getParentNotificationId();
			else
				break;
		}
		return event;
	}

	@Override
	public NotificationAuditEvent findPersonCreatedAuditEvent(long deviceNotificationId) {
		NotificationAuditEvent event = null;
		long id = deviceNotificationId;
		// The climb matches the group version, stopping at PERSON_NOTIFICATION_CREATED or at the
		// first id with no creation event, which gives null.
		while (true) {
			event = pastAlertReportingDAO.getCreationEvent(id);
			if ((event != null)
					&& (!event.getApAuditEventType().equals(TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED)))
				id = event.getParentNotificationId();
			else
				break;
		}
		return event;
	}

	@Override
	public List<Alert> getChildren(long notificationId) {
		List<NotificationAuditEvent> auditEvents = getChildAuditEvents(notificationId);
		// Group them up
		Map<Long, List<NotificationAuditEvent>> idMaps = new HashMap<Long, List<NotificationAuditEvent>>();
		// Events with the same notification id are collected into one list, in the order the DAO
		// returned them.
		for (NotificationAuditEvent event : auditEvents) {
			List<NotificationAuditEvent> events = idMaps.get(event.getNotificationId());
			if (events == null) {
				events = new ArrayList<NotificationAuditEvent>();
				idMaps.put(event.getNotificationId(), events);
			}
			events.add(event);
		}
		// Convert them
		List<Alert> result = new ArrayList<Alert>();
		// The order of the result follows HashMap iteration, not the order of the audit events,
		// and an empty event list gives an empty result.
		for (List<NotificationAuditEvent> events : idMaps.values()) {
			result.add(alertFactory.createAlert(events));
		}
		return result;
	}

	@Override
	public Event getEvent(long eventId) {
		return pastAlertReportingDAO.getEvent(eventId);
	}

	protected boolean isRuntime(String selectFrom) {
		// A selectFrom that StringUtility judges empty counts as runtime; otherwise only a
		// case-insensitive match of "runtime" gives true, so "RunTime" is true and "archive" is
		// false.
		return StringUtility.isEmptyString(selectFrom) ? true : selectFrom.equalsIgnoreCase("runtime");
	}

	/***************************************************************************************************
	 * Implementation-specific methods ***************************************************************************************
	 */
	public PastAlertReportingDAO getPastAlertReportingDAO() {
		return pastAlertReportingDAO;
	}

	public void setPastAlertReportingDAO(PastAlertReportingDAO pastAlertReportingDAO) {
		this.pastAlertReportingDAO = pastAlertReportingDAO;
	}

	protected AlertFactory getAlertFactory() {
		return alertFactory;
	}

	/**
	 * This must be set before getChildren runs, because that method calls the factory through the
	 * field directly.
	 */
	public void setAlertFactory(AlertFactory alertFactory) {
		this.alertFactory = alertFactory;
	}
}
