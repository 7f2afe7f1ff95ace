/*
 * Base for alerts built from a list of notification audit events, where the first event supplies
 * the id, parent id and event id. The creation date and the is*Notification flags are found by
 * scanning event types. The event, child alerts and extra audit events are fetched lazily from the
 * PastAlertReportingService, which must be set through its setter before those methods run.
 * compareTo orders alerts by creation date, with the id as tie-breaker.
 */
package com.mitebex.apex.web.reports.alerts;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.web.services.AlertReportingService;
import com.mitebex.apex.web.services.PastAlertReportingService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public abstract class AlertImpl extends TelviRoObject implements Alert, Comparable<AlertImpl> {

	private static final String FIRST_NAME_REPLACE_TOKEN = "${person.lastName}";
	private static final String LAST_NAME_REPLACE_TOKEN = "${person.firstName}";
	/**
	 * Created on first use by getAuditEvents; the constructors ensure at least one element, which
	 * the index-0 lookups below rely on.
	 */
	private List<NotificationAuditEvent> auditEvents;
	private Event event;
	/**
	 * Both services are transient, so they are not serialized and must be set again after
	 * deserialization.
	 */
	private transient AlertReportingService alertReportingService;
	private transient PastAlertReportingService pastAlertReportingService;

	public AlertImpl(Event event, NotificationAuditEvent auditEvent) {
		this.event = event;
		getAuditEvents().add(auditEvent);
		// The event is added before this check, but the constructor still throws, so no alert
		// exists with a null audit event.
		if (auditEvent == null) {
			throw new TelviRoInvalidDataException("Audit event is null. Cannot create an alert.");
		}
	}


	public AlertImpl(Event event, List<NotificationAuditEvent> auditEvents) {
		this.event = event;
		getAuditEvents().addAll(auditEvents);
		if (auditEvents == null || auditEvents.isEmpty()) {
			throw new TelviRoInvalidDataException("Cannot create an alert without an audit event.");
		}
	}


	@Override
	public long getId() {
		return auditEvents.get(0).getNotificationId();
	}


	@Override
	public long getParentId() {
		return auditEvents.get(0).getParentNotificationId();
	}


	@Override
	public Date getCreationDate() {
		// Returns the timestamp of the first event, in list order, whose type is one of the four
		// *_NOTIFICATION_CREATED types, or null when none is held.
		for (NotificationAuditEvent auditEvent : auditEvents) {
			TelviRoAuditEventType type = auditEvent.getApAuditEventType();
			if (type.equals(TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED) ||
			    type.equals(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED) ||
			    type.equals(TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED) ||
			    type.equals(TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED)) {
				return auditEvent.getTimestamp();
			}
		}
		return null;
	}


	@Override
	public long getEventId() {
		return auditEvents.get(0).getEventId();
	}


	@Override
	public Event getEvent() {
		// Fetched once by event id and cached in the field; this needs pastAlertReportingService
		// to be set.
		if (event == null) {
			event = pastAlertReportingService.getEvent(getEventId());
		}
		return event;
	}


	@Override
	public String getCompanyName() {
		return getEvent().getCompanyName();
	}


	@Override
	public boolean isGroupNotification() {
		return auditTypeExist(TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED);
	}


	@Override
	public boolean isPersonNotification() {
		return auditTypeExist(TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED);
	}


	@Override
	public boolean isTeamNotification() {
		return auditTypeExist(TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED);
	}


	@Override
	public boolean isDeviceNotification() {
		return auditTypeExist(TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED);
	}


	@Override
	public Collection<Alert> getChildAlerts() {
		return pastAlertReportingService.getChildren(auditEvents.get(0).getNotificationId());
	}

	@Override
	public int compareTo(AlertImpl o) {
		Date a = getCreationDate();
		Date b = o.getCreationDate();
		// When either date is null, the dates count as equal and the ids decide.
		int result = 0;
		if (a != null && b != null) {
			result = a.compareTo(b);
		}
		if (result == 0) {
			// Example: equal dates with ids 10 and 7 give 3, so the alert with id 7 sorts first.
			return new Long(getId() - o.getId()).intValue();
		} else {
			return result;
		}
	}


	/**
	 * @return the audit event list, created on first use
	 */
	public List<NotificationAuditEvent> getAuditEvents() {
		if (auditEvents == null) {
			auditEvents = new ArrayList<NotificationAuditEvent>();
		}
		return auditEvents;
	}


	/**
	 * Shared by the is*Notification methods: true as soon as any held event has the given type.
	 */
	protected boolean auditTypeExist(TelviRoAuditEventType targetType) {
		for (NotificationAuditEvent auditEvent : getAuditEvents()) {
			if (auditEvent.getApAuditEventType().equals(targetType)) {
				return true;
			}
		}
		return false;
	}


	protected List<NotificationAuditEvent> findAllEventsForAuditType(TelviRoAuditEventType targetType) {
		List<NotificationAuditEvent> result = new ArrayList<NotificationAuditEvent>();
		for (NotificationAuditEvent auditEvent : getAuditEvents()) {
			if (auditEvent.getApAuditEventType().equals(targetType)) {
				result.add(auditEvent);
			}
		}
		return result;
	}


	protected NotificationAuditEvent findEventForAuditTypeOrFirstEvent(TelviRoAuditEventType targetType) {
		for (NotificationAuditEvent auditEvent : getAuditEvents()) {
			if (auditEvent.getApAuditEventType().equals(targetType)) {
				return auditEvent;
			}
		}
		// Falls back to the first held event when no event matches.
		return getAuditEvents().get(0);
	}


	/**
	 * Loads all audit events of this alert when none are held yet, or when the only one held
	 * is of the given type.
	 * @param checkType
	 */
	protected void loadAllAuditEvents(TelviRoAuditEventType checkType) {
		// Example: one held event of checkType triggers the fetch, while two held events or one
		// event of another type leave the list as it is.
		if (getAuditEvents().isEmpty() || 
				(getAuditEvents().size() == 1 && getAuditEvents().get(0).getApAuditEventType().equals(checkType))) {
			// The fetched events are appended after those already held.
			getAuditEvents().addAll(getPastAlertReportingService().getAllAuditEvents(getId()));
		}
	}

	protected String getSafeMessageContent(String content) {
		// null becomes "". The two person-name placeholders become bracketed labels, and then any
		// other "${" becomes "{", so "Hi ${site}" turns into "Hi {site}".
		return content == null ? "" :
			content.replace(FIRST_NAME_REPLACE_TOKEN, "[First Name]")
			.replace(LAST_NAME_REPLACE_TOKEN, "[Last Name]")
			.replace("${", "{");
	}

	public AlertReportingService getAlertReportingService() {
		return alertReportingService;
	}


	public void setAlertReportingService(AlertReportingService alertReportingService) {
		this.alertReportingService = alertReportingService;
	}


	public PastAlertReportingService getPastAlertReportingService() {
		return pastAlertReportingService;
	}


	public void setPastAlertReportingService(PastAlertReportingService pastAlertReportingService) {
		this.pastAlertReportingService = pastAlertReportingService;
	}

}
