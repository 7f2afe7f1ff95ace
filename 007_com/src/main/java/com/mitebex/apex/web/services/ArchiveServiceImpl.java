/*
 * Serves lookups and report data for events and notifications that may be stored in either runtime
 * or archive tables. Two lazily built static maps turn a logical entity key into its runtime or
 * archive Hibernate entity name. Single-item lookups try the runtime name first and fall back to
 * the archive name, while paged searches use one map chosen by a selectFrom string. DAO results
 * become report rows and pages (activity, live notification, notification detail, event data,
 * audit), with dates formatted in the caller's time zone. Collaborators are injected through
 * setters and must be set before the methods that use them run.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LiveNotificationsSearch;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.RecipientNotificationDAO;
import com.mitebex.apex.dao.SourceNotificationDAO;
import com.mitebex.apex.dao.hibernate.util.LiveNotificationsSearchImpl;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.ActivityReportRowImpl;
import com.mitebex.apex.model.reports.EventActivityPage;
import com.mitebex.apex.model.reports.EventActivityPageImpl;
import com.mitebex.apex.model.reports.EventAuditReportRow;
import com.mitebex.apex.model.reports.EventAuditReportRowComparator;
import com.mitebex.apex.model.reports.EventAuditReportRowFieldType;
import com.mitebex.apex.model.reports.EventDataBag;
import com.mitebex.apex.model.reports.EventDataPage;
import com.mitebex.apex.model.reports.EventDataPageImpl;
import com.mitebex.apex.model.reports.NotificationDetailsReportRow;
import com.mitebex.apex.model.reports.NotificationDetailsReportRowImpl;
import com.mitebex.apex.model.reports.ReportFilterer;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.services.ReportServiceImpl;
import com.mitebex.apex.services.model.DynamicTeamDomainService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.web.dao.ApplicationAuditReportDAO;
import com.mitebex.apex.web.reports.ApplicationAuditReport;
import com.mitebex.apex.web.reports.ApplicationAuditReportFactory;
import com.mitebex.apex.web.reports.EventAuditReport;
import com.mitebex.apex.web.reports.EventAuditReportImpl;
import com.mitebex.apex.web.reports.NotificationTimeComparator;
import com.mitebex.apex.web.view.alerts.EventViewImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.orm.hibernate3.HibernateSystemException;

public class ArchiveServiceImpl extends ReportServiceImpl implements ArchiveService {
	
	/**
	 * Domain name shown when an event has no domain, or when its domain has an empty name in the
	 * submitted-notification page.
	 */
	private static String UNKNOWN        = "UNKNOWN";
	private DynamicTeamDomainService dynamicTeamService;
	private AccessService accessService;
	private EventDAO eventDAO;
	private LiveNotificationDAO liveNotificationDAO;
	private SourceNotificationDAO sourceNotificationDAO;
	private NotificationDAO notificationDAO;
	private AuditDAO auditDAO;
	private ApplicationAuditReportDAO applicationAuditReportDAO;
	private OrganizationDAO organizationDAO;
	private RecipientDAO recipientDAO;

	private RecipientNotificationDAO recipientNotificationDAO;
	private ApplicationAuditReportFactory applicationAuditReportFactory;
	
	/**
	 * Created on the first filterEventAuditReport call if nothing was injected, then reused by
	 * later calls.
	 */
	private ReportFilterer reportFilterer;
	
	/**
	 * Both maps stay null until their static getters first run, so read them through the getters
	 * and not through these fields; they are shared by every instance.
	 */
	private static Map<String, String> archiveOnlyEntityNames;
	private static Map<String, String> runtimeOnlyEntityNames;
	
	public EventDAO getEventDAO() {
		return eventDAO;
	}
	
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}
	
	public LiveNotificationDAO getLiveNotificationDAO() {
		return liveNotificationDAO;
	}

	public void setLiveNotificationDAO(LiveNotificationDAO liveNotificationDAO) {
		this.liveNotificationDAO = liveNotificationDAO;
	}

	public NotificationDAO getNotificationDAO() {
		return notificationDAO;
	}
	
	public void setNotificationDAO(NotificationDAO notificationDAO) {
		this.notificationDAO = notificationDAO;
	}
	
	public SourceNotificationDAO getSourceNotificationDAO() {
		return sourceNotificationDAO;
	}

	public void setSourceNotificationDAO(SourceNotificationDAO sourceNotificationDAO) {
		this.sourceNotificationDAO = sourceNotificationDAO;
	}
	
	
	public RecipientDAO getRecipientDAO() {
		return recipientDAO;
	}

	public void setRecipientDAO(RecipientDAO recipientDAO) {
		this.recipientDAO = recipientDAO;
	}

	public AuditDAO getAuditDAO() {
		return auditDAO;
	}

	public void setAuditDAO(AuditDAO auditDAO) {
		this.auditDAO = auditDAO;
	}

	@Override
	public Event getEvent(long eventID) {
		// Both names come from the "EventImpl" key. For example, id 42 missing from
		// RuntimeEventImpl is then read from ArchiveEventImpl; if both miss, null is returned.
		String archiveOnlyEntityName = getArchiveOnlyEntityNames().get("EventImpl");
		String runtimeOnlyEntityName = getRuntimeOnlyEntityNames().get("EventImpl");
		
		// look in the runtime tables first, then fall back to the archive
		Event event = eventDAO.getEventFromEntity(runtimeOnlyEntityName, eventID);
		if (event == null) {
			event = eventDAO.getEventFromEntity(archiveOnlyEntityName, eventID);
		}
		
		return event;
	}
	
	@Override
	public List<Event> getEventsByIncidentId(String incidentId) {
		// The archive is queried when the runtime query gives null or an empty list; the archive
		// result is returned as is, so it may also be null or empty.
		String archiveOnlyEntityName = getArchiveOnlyEntityNames().get("EventImpl");
		String runtimeOnlyEntityName = getRuntimeOnlyEntityNames().get("EventImpl");
		
		List events = eventDAO.getEventsByIncidentId(runtimeOnlyEntityName, incidentId);
		if (events == null || events.isEmpty()) {
			events = eventDAO.getEventsByIncidentId(archiveOnlyEntityName, incidentId);
		}
		
		return events;
	}
	
	@Override
	public EventViewImpl getEventView(long eventId, long notificationId, ArchiveNotificationService archivenotificationService) {
		// The event and the recipient notification are loaded independently, and either may be
		// null when handed to EventViewImpl.
		Event event = getEvent(eventId);
		RecipientNotification recipientNtfn = archivenotificationService.getRecipientNotification(notificationId);
		
		return new EventViewImpl(event, recipientNtfn);
	}
	
	public Collection<Predicate> getRankedPredicates(Event event) {
		// The event is reloaded by id through getEvent, so the passed instance only supplies the
		// id; the predicates come from the reloaded event's domain.
		Event attachedEvent = getEvent(event.getId());
		
		return attachedEvent.getDomain().getRankedPredicates();
	}
	
	public Notification getNotification(long notificationId){
		// Same runtime-then-archive fallback as getEvent, using the "NotificationBase" key.
		String archiveOnlyEntityName = getArchiveOnlyEntityNames().get("NotificationBase");
		String runtimeOnlyEntityName = getRuntimeOnlyEntityNames().get("NotificationBase");
		Notification notification = notificationDAO.getNotificationFromEntity(runtimeOnlyEntityName, notificationId);
		if(notification == null){ 
			notification = notificationDAO.getNotificationFromEntity(archiveOnlyEntityName, notificationId);
		}
		
		return notification;
	}
	
    protected boolean isRecipientRelated(SourceNotification sn, String targetName) {   	
    	// The organization is found from the event's company id, then the recipient is found in it
    	// by target name, and the DAO checks whether that recipient relates to the source
    	// notification.
    	Organization org = getOrganizationDAO().getOrganizationById(sn.getEvent().getCompanyId());
    	Recipient recipient = getRecipientDAO().findRecipientInOrg(org, targetName);
    	// This entity name is fixed to the archive recipient-notification entity, not read from
    	// either map, so the check always runs against that entity.
    	String entity = "ArchiveRecipientNotificationImpl";
    	
		return getRecipientNotificationDAO().isRecipientRelated(entity, sn.getId(), recipient);
	}

	public DynamicTeamDomainService getDynamicTeamService() {
		return dynamicTeamService;
	}

	public void setDynamicTeamService(DynamicTeamDomainService dynamicTeamService) {
		this.dynamicTeamService = dynamicTeamService;
	}

	@Override
	public Event getInSynch(Event e) {
		// Persists the given instance through saveOrUpdate and returns that same instance.
		getEventDAO().saveOrUpdateEvent(e);		
		return e;
	}

	@Override
	public List<ActivityReportRow> getAllEventActivity(TimeZone zone) {
		// Reads every event from the DAO without an entity name and turns each one into one
		// activity row.
		List<Event> events = getEventDAO().getAllEvents();
		return getEventActivitiesFromEvents(events, zone);
	}
	
	@Override
	public EventActivityPage getPageOfEventActivity(long recipientId, List<SearchCriterion> criteria, String sort, boolean isAscending, TimeZone zone,
			int pageNumber, int pageSize, List<Object> detailsList, long orgId, String selectFrom) {

		// selectFrom must not be null, because getEntityNames calls equalsIgnoreCase on it.
		Map<String,String> entityNames = getEntityNames(selectFrom);
		
		EventDAO.EventsPage eventPage = getEventDAO().getPageOfEventsByRecipientAndCriteria(recipientId, criteria, sort, isAscending, pageNumber, pageSize, detailsList, orgId, entityNames);
    	List<ActivityReportRow> reportRows = getEventActivitiesFromEvents(eventPage.getEvents(), zone);
    	
		EventActivityPage reportPage = new EventActivityPageImpl();
		reportPage.setActivityReportRows(reportRows);    	
		reportPage.setNumberOfPages(eventPage.getNumberOfPages());
		// The recipient name is set only for a non-negative id that resolves to a recipient;
		// otherwise the page keeps no recipient name.
		if(recipientId >= 0) {
			Recipient recip = recipientDAO.getRecipient(recipientId);
			if(recip != null) {
				reportPage.setRecipientName(recip.getDisplayName());
			}
		}		
    	return reportPage;
	}
	
	/**
	 * Returns one row per event in list order; a null list gives an empty list rather than null.
	 */
	private List<ActivityReportRow> getEventActivitiesFromEvents(List<Event> events, TimeZone zone) {
		List<ActivityReportRow> resultList = new ArrayList<ActivityReportRow>();
		
		if (events == null) {
			return resultList;
		}
		
		for (Event e : events) {
			resultList.add(buildActivityReportRowFromEvent(e, zone));
		}
		
		return resultList;
	}
	
	@Override
	public ActivityReportRowImpl buildActivityReportRowFromEvent(long eventId, TimeZone zone) {
		// The event is read through getEvent, so it may come from the runtime or archive tables.
		Event e = getEvent(eventId);
		return buildActivityReportRowFromEvent(e, zone);
	}
	
	@Override
	public ActivityReportRowImpl buildActivityReportRowFromEvent(Event e, TimeZone zone) {

		// Details are added one per important predicate, in the order the domain returns them, and
		// only when the event has a commodity.
		ActivityReportRowImpl eventActivity = new ActivityReportRowImpl();

		String creationDate = ActivityReportRowImpl.getPersonalizedDate(zone, e.getCreationDate());
		eventActivity.setTimeStamp(creationDate);
		eventActivity.setIncidentId(String.valueOf(e.getIncidentId()));
		eventActivity.setEventId(String.valueOf(e.getId()));

		EventDomain domain = e.getDomain();
		if (domain == null) {
			eventActivity.setDomainName(UNKNOWN);
		} else {
			eventActivity.setDomainName(domain.getName());

			List<Predicate> predCollection = domain.getOrderedImportantPredicates();
			if (predCollection != null) {
				for (Predicate pred : predCollection) {
					String predKey = pred.getName();
					if (e.hasEventCommodity()) {
						// strip the surrounding brackets of the list's string form
						String values = e.getEventCommodity().getStringListValue(predKey).toString();
						// For values a and b the list prints as "[a, b]" and substring(1, length -
						// 1) gives "a, b"; an empty list prints "[]" and gives an empty detail.
						eventActivity.addDetail(values.substring(1, values.length() - 1));
					}
				}
			}
		}

		eventActivity.setSender(e.getSender());
		// The status is the enum constant's name, not a formatted label.
		eventActivity.setStatus(e.getStatus().name());

		return eventActivity;
	}
	
	@Override
	public EventActivityPage getPageOfActiveLiveNotifications(TimeZone zone, int pageNumber, int pageSize, long orgId) {
		// Only the runtime live-notification entity is searched, so archived live notifications
		// never appear on this page.
		String entityName = getRuntimeOnlyEntityNames().get("com.mitebex.apex.model.notifications.live.LiveNotification");
		
		LiveNotificationDAO.LiveNotificationPage activePage = getLiveNotificationDAO().getPageOfActiveLiveNotifications(pageNumber, pageSize, entityName, orgId);
		List<LiveNotification> activeNotifs = activePage.getLiveNotifications();
		
		EventActivityPage reportPage = new EventActivityPageImpl();
		// With no active notifications the page is returned with no rows and without its page
		// count set.
		if(activeNotifs == null || activeNotifs.size() == 0){
			return reportPage;
		}
		
		List<ActivityReportRow> resultList = fillLiveReport(activeNotifs, zone);		
		reportPage.setActivityReportRows(resultList);
		reportPage.setNumberOfPages(activePage.getNumberOfPages());
		
		return reportPage;
	}
	
	@Override
	public LiveNotificationDAO.LiveNotificationPage getPageOfTotalLiveNotifications(int pageNumber, int pageSize) {
		// Also reads only the runtime entity and returns the DAO's page unconverted.
		String entityName = getRuntimeOnlyEntityNames().get("com.mitebex.apex.model.notifications.live.LiveNotification");
		return getLiveNotificationDAO().getPageOfTotalLiveNotification(pageNumber, pageSize, entityName);
	}
	
    @Override
    public List<NotificationDetailsReportRow> getNotificationDetails(String notificationIdAsString, TimeZone zone) {
		// Long.parseLong throws NumberFormatException for a non-numeric id.
		return getNotificationDetails(Long.parseLong(notificationIdAsString), zone);
	}
	
	public List<NotificationDetailsReportRow> getNotificationDetails(long notificationId, TimeZone zone) {

		List<NotificationDetailsReportRow> resultList = new ArrayList<NotificationDetailsReportRow>();
		// The root may come from the runtime or archive tables; a missing root gives an empty
		// list.
		Notification rootNotif = getNotification(notificationId);
		if (rootNotif == null) {
            return resultList;
		}

		List<LiveNotification> lnList = new ArrayList<LiveNotification>();
		// Flattens every live notification below the root into lnList before rows are built.
		getAllLiveFromNotificationRecursive(rootNotif, lnList, zone);

		for(LiveNotification ln : lnList) {
			NotificationDetailsReportRow reportRow = new NotificationDetailsReportRowImpl();
			// This eventId column holds the live notification's own id.
			reportRow.setEventId(String.valueOf(ln.getId()));
			// A live notification without a device PIN is shown with the DELETED marker.
			if (ln.getDevicePIN() != null) {
				reportRow.setRecipient(ln.getDevicePIN().toString());
			} else {
				reportRow.setRecipient(ReportServiceImpl.DELETED);
			}
			
			// "NONE" is shown when the date is missing, so a null date never reaches the
			// formatter.
			String creation = "NONE";
			Date creationDate = ln.getCreationDate();
			if(creationDate != null) {
				creation = ActivityReportRowImpl.getPersonalizedDate(zone, creationDate);
			}			
			reportRow.setCreatedTime(creation);
			
			String lastUpdate = "NONE";
			// The completed time is the last attempted delivery date.
			Date lastUpdateDate = ln.getLastAttemptedDate();
			if(lastUpdateDate != null) {
				lastUpdate = ActivityReportRowImpl.getPersonalizedDate(zone, lastUpdateDate);
			}			
			reportRow.setCompletedTime(lastUpdate);
			
			reportRow.setStatus(ln.getState().getFormattedName());
			resultList.add(reportRow);
		}
		
		return resultList;	
	}

	@Override
	public EventActivityPage getSubmittedNotificationPage(LiveNotificationsSearch liveSearch, TimeZone zone, 
			String selectFrom) {
		Map<String,String> entityNames = getEntityNames(selectFrom);
		// Picks the live-notification entity from whichever map selectFrom chose.
		String entityName = entityNames.get("com.mitebex.apex.model.notifications.live.LiveNotification");
		
		LiveNotificationDAO.LiveNotificationPage page = getLiveNotificationDAO().getPageOfLiveNotifications(liveSearch, entityName);
		
		return buildReportPageFromNotificationPage(page, zone);		
	}

	/**
	 * "Archive" in any letter case, such as "ARCHIVE", selects the archive map; any other value,
	 * including an empty string, selects the runtime map.
	 */
	private Map<String,String> getEntityNames(String selectFrom) {
		boolean archiveOnly = selectFrom.equalsIgnoreCase("Archive");
		return (archiveOnly ? getArchiveOnlyEntityNames() : getRuntimeOnlyEntityNames());
	}

	/**
	 * Builds one row per live notification on the page and copies the page count from the DAO
	 * page.
	 */
	private EventActivityPage buildReportPageFromNotificationPage(
			LiveNotificationDAO.LiveNotificationPage page, TimeZone zone) {
		EventActivityPage resultPage = new EventActivityPageImpl();
		List<ActivityReportRow> resultList = new ArrayList<ActivityReportRow>();
		List<LiveNotification> notificationList =  page.getLiveNotifications();
		for(LiveNotification notif : notificationList) {
			ActivityReportRowImpl reportRow = new ActivityReportRowImpl();
			Event event = notif.getEvent();
			
			String creationDate = ActivityReportRowImpl.getPersonalizedDate(zone, notif.getCreationDate());
			reportRow.setTimeStamp(creationDate);
			reportRow.setIncidentId(String.valueOf(event.getIncidentId()));
			reportRow.setEventId(String.valueOf(event.getId()));
			EventDomain domain = event.getDomain();
			// A domain whose name is empty falls back to UNKNOWN as well.
			if(domain != null && domain.getName().length() > 0) {
				reportRow.setDomainName(domain.getName());
			} else {
				reportRow.setDomainName(UNKNOWN);
			}
			
			String recipientName = null;
			
			// The parent is reloaded through getNotification before the cast, so it may come from
			// either table. A recipient with target t1 and display name Ops gives "(t1) Ops".
			if(notif.getParent().isRecipientNotification()) {
				Notification loadedNotif = getNotification(notif.getParent().getId());
				Recipient recipient = ((RecipientNotification)loadedNotif).getRecipient();
				if(recipient != null) {
					recipientName = "(" + recipient.getTargetName() + ") " + recipient.getDisplayName();
				}
			}
			
			// Covers parents that are not recipient notifications as well as recipient
			// notifications whose recipient is null.
			if(recipientName == null) {
				recipientName = ReportServiceImpl.DELETED;
			}
			
			reportRow.setRecipient(recipientName);
			// The message is the body of the root notification's generic content.
			reportRow.setMessage(notif.getRoot().getGenericContent().getBody());
			resultList.add(reportRow);
		}

		resultPage.setActivityReportRows(resultList);
		resultPage.setNumberOfPages(page.getNumberOfPages());
		return resultPage;
	}

	@Override
    public List<ActivityReportRow> getNotificationExpanded(String notificationIdAsString, Person user) {
		return getNotificationExpanded(Long.parseLong(notificationIdAsString), user);
	}
	
	@Override
	public List<ActivityReportRow> getNotificationExpanded(long notificationId, Person user) {

		// If the root is a recipient notification it gets its own row at depth 0 before
		// fillNotificationsRecursive adds rows for the tree below it, with no recipient filter.
		List<ActivityReportRow> resultList = new ArrayList<ActivityReportRow>();
		Notification rootNotif = getNotification(notificationId);
		if (rootNotif == null) {
            return resultList;
		}

		if(rootNotif instanceof RecipientNotification) {
			Notification loadedRootNotif = getNotification(rootNotif.getId());
			// Times are formatted in the user's preferred time zone.
			addNotificationToReportRowList((RecipientNotification)loadedRootNotif, resultList, 0, user.getPreferredTimezone().getTimeZone());
		}
		
		fillNotificationsRecursive(rootNotif, resultList, 0, user, null);

		return resultList;
	}
	
	@Override
    public List<ActivityReportRow> getNotificationSummary(String eventIdAsString, Person user, Recipient recipientFilter) {	
		return getNotificationSummary(Long.parseLong(eventIdAsString), user, recipientFilter);
	}
	
	@Override
	public List<ActivityReportRow> getNotificationSummary(long eventId, Person user, Recipient recipientFilter) {

		// Source notifications are walked in the order given by NotificationTimeComparator. Each
		// recipient-notification root adds its own row first and then its subtree, filtered by
		// recipientFilter.
		List<ActivityReportRow> resultList = new ArrayList<ActivityReportRow>();
	
		Event event = getEvent(eventId);		
		// The event must exist, since it is dereferenced directly; a null set of source
		// notifications gives an empty list.
		Set<SourceNotification> sourceNotifs = event.getCopySourceNotifications();
		if (sourceNotifs == null) {
            return resultList;
		}

		try {
			for(SourceNotification rootNotif : sortSourceByTime(sourceNotifs, new NotificationTimeComparator()) ) {
				if(rootNotif instanceof RecipientNotification) {
					Notification loadedRootNotif = getNotification(rootNotif.getId());
					addNotificationToReportRowList((RecipientNotification)loadedRootNotif, resultList, 0, user.getPreferredTimezone().getTimeZone());		
				}
				fillNotificationsRecursive(rootNotif, resultList, 0, user, recipientFilter);
			}			
		} catch (HibernateSystemException e) {
			return null;
		} catch(org.hibernate.InstantiationException ie) {
			return null;
		}
			
		return resultList;
	}
	
	// collects the live notifications below the given notification, oldest first
	public void getAllLiveFromNotificationRecursive(Notification rootNotif, List<LiveNotification> listToFill, TimeZone zone) {	
		// A notification with no children adds nothing.
		Set notifications = rootNotif.getChildren();		
		if(notifications == null){
			return;
		}
		
		// Children are sorted before they are walked, and the walk is depth-first. Children A
		// (non-live, with live child L1) and L2 (live), sorted A then L2, give [L1, L2].
		List sortedNotifications = ArchiveServiceImpl.sortByTime(notifications, new NotificationTimeComparator());

		for (Iterator iterator = sortedNotifications.iterator(); iterator
				.hasNext();) {			
			Notification n = (Notification) iterator.next();
			NotificationCategory cat = n.getCategory();
			// A LIVE child is added without looking below it; every other category is searched
			// recursively.
			switch (cat)
			{				
				case LIVE:
					listToFill.add((LiveNotification)n);
					break;
				default:
					getAllLiveFromNotificationRecursive(n, listToFill, zone);
					break;
			}
		}
	}	

	/**
	 * Builds one row per live notification; device and person columns are filled only when the
	 * parent is a device notification.
	 */
	public List<ActivityReportRow> fillLiveReport(List<LiveNotification> notificationList, TimeZone zone) {

		List<ActivityReportRow> resultList = new ArrayList<ActivityReportRow>();

		for (LiveNotification ln : notificationList) {
			ActivityReportRowImpl reportRow = new ActivityReportRowImpl();
			
			String creationDate = ActivityReportRowImpl.getPersonalizedDate(zone, ln.getCreationDate());
			reportRow.setTimeStamp(creationDate);

			if(ln.getParent().isDeviceNotification()) {
				// The parent is reloaded through getNotification, which may read it from either
				// table, before the cast to DeviceNotification.
				Notification loadedNotif = getNotification(ln.getParent().getId());
				DeviceNotification dn = (DeviceNotification)loadedNotif;
				Device device = dn.getDevice();
				if(device != null) {
					reportRow.setDeviceInfo(device.getDisplayName());
					reportRow.setPersonInfo(device.getOwnerFullName());
				} else {
					reportRow.setDeviceInfo(ReportServiceImpl.DELETED);
					reportRow.setPersonInfo("");
				}
				
			}

			reportRow.setNotificationId(String.valueOf(ln.getId()));

			// For a FAILURE state the status column shows the error message instead of the state
			// label.
			if (ln.getState() == LiveNotificationState.FAILURE) {
				reportRow.setStatus(ln.getErrorMessage());
			} else {
				reportRow.setStatus(ln.getState().getFormattedName());
			}

			reportRow.setRetries(String.valueOf(ln.getRetryAttempts()));
			resultList.add(reportRow);
		}

		return resultList;
	}
	
	@Override
	public List<EventAuditReportRow> getHierarchicalEventAuditReportRows(long eventId, TimeZone zone, UserMessageService messageService, Locale locale) {
		// Hibernate failures while building the rows return null instead of a list.
		EventAuditReport eaReport = createEventAuditReport(messageService, eventId);
		
		List<EventAuditReportRow> eventAuditReportRows = null;
		try {
			eventAuditReportRows = eaReport.getHierarchicalEventAuditReportRows(locale, zone);
		} catch (HibernateSystemException e) {
			return null;
		} catch(org.hibernate.InstantiationException ie) {
			return null;
		}
		
		return eventAuditReportRows;
	}
	
	@Override
	public List<EventAuditReportRow> getChronologicalEventAuditReportRows(long eventId, TimeZone zone, UserMessageService messageService, Locale locale) {
		// Same as the hierarchical report, except for the row order; Hibernate failures also
		// return null.
		EventAuditReport eaReport = createEventAuditReport(messageService, eventId);
		
		List<EventAuditReportRow> eventAuditReportRows = null;
		try {
			eventAuditReportRows = eaReport.getChronologicalEventAuditReportRows(locale, zone);
		} catch (HibernateSystemException e) {
			return null;
		} catch(org.hibernate.InstantiationException ie) {
			return null;
		}
		
		return eventAuditReportRows;
	}
	
	/**
	 * Repeats getEvent's runtime-then-archive lookup inline. Both maps are passed so the report
	 * can resolve entity names itself, and the recipient DAO comes from accessService, which must
	 * be set. The event may be null when handed on.
	 */
	public EventAuditReport createEventAuditReport(UserMessageService messageService, long eventId) {
		String archiveOnlyEntityName = getArchiveOnlyEntityNames().get("EventImpl");
		String runtimeOnlyEntityName = getRuntimeOnlyEntityNames().get("EventImpl");
		
		Event event = eventDAO.getEventFromEntity(runtimeOnlyEntityName, eventId);
		if (event == null) {
			event = eventDAO.getEventFromEntity(archiveOnlyEntityName, eventId);
		}
		
		return new EventAuditReportImpl(auditDAO, accessService.getRecipientDAO(), messageService, event, 
				getRuntimeOnlyEntityNames(), getArchiveOnlyEntityNames());		
	}
	
	public void sortEventAuditReport(ArrayList<EventAuditReportRow> rowList, String sortField, boolean isAscending) {
		// "type" selects TYPE and "message" selects MESSAGE; any other value, including
		// differently cased ones, keeps TIME. The list is sorted in place.
		EventAuditReportRowFieldType type = EventAuditReportRowFieldType.TIME;
		
		if (sortField.equals("type")) {
			type = EventAuditReportRowFieldType.TYPE;
		} else if (sortField.equals("message")) {
			type = EventAuditReportRowFieldType.MESSAGE;
		}
		
		EventAuditReportRowComparator comp = new EventAuditReportRowComparator(type, isAscending);
		Collections.sort(rowList, comp);	
	}
	
	public ArrayList<EventAuditReportRow> filterEventAuditReport(ArrayList<EventAuditReportRow> rowList, List<SearchCriterion> criteria) {
		// Returns whatever the filterer returns; the given list and criteria are passed unchanged.
		if (reportFilterer == null) {
			reportFilterer = new ReportFilterer();
		}
		
		return reportFilterer.filterEventAuditReport(rowList, criteria);
	}

	@Override
	public LiveNotificationsSearch getLiveNotificationsSearchInstance() {
		// Each call returns a new, separate search object.
		return new LiveNotificationsSearchImpl();
	}
	
	@Override
	public EventDataPage getEventDataPage(long eventId, TimeZone zone) {
		EventDataPage page = new EventDataPageImpl();
		Event event = getEvent(eventId);
		// The id shown is the argument; the incident id comes from the loaded event, which must
		// exist.
		page.setEventId(String.valueOf(eventId));
		page.setIncidentId(event.getIncidentId());
		
		String creationDate = ActivityReportRowImpl.getPersonalizedDate(zone, event.getCreationDate());
		page.setTimeStamp(creationDate);
		
		if(event.hasEventCommodity())
		{
			EventCommodity commod = event.getEventCommodity();
			Iterator fieldIter = commod.getFieldIterator();
			
			while(fieldIter.hasNext())
			{
				CommodityField field = (CommodityField)fieldIter.next();
				String name = field.getName();
				
				EventDataBag bag = new EventDataBag();
				bag.setKey(name);
				bag.setValues(field.getValues());	
				page.addEventDataBag(bag);
			}
		}
		
		page.sortEventData(true);
		return page;
	}
	
	@Override
	public EventDataPage getEventTemplateDataPage(EventTemplate evTemp, TimeZone zone) {
		// Unlike the event data page, no incident id is set, and field names are replaced with
		// display labels.
		EventDataPage page = new EventDataPageImpl();
		page.setEventId(String.valueOf(evTemp.getId()));
		
		String creationDate = ActivityReportRowImpl.getPersonalizedDate(zone, evTemp.getCreationDate());
		page.setTimeStamp(creationDate);
		
		if(evTemp.hasEventCommodity())
		{
			EventCommodity commod = evTemp.getEventCommodity();
			Iterator fieldIter = commod.getFieldIterator();
			
			while(fieldIter.hasNext())
			{
				CommodityField field = (CommodityField)fieldIter.next();
				String name = field.getName();
				
				EventDataBag bag = new EventDataBag();
				bag.setValues(field.getValues());
				// map commodity field names to display labels
				if(name.equals("devicefilter")) {
					name = "Device Filter";
					// allDevices stays true only if every viewable device type name is among the
					// field values. With types X and Y, values [X, Y, Z] show "All Devices" while
					// [X] keeps the listed values. With no viewable types it stays true.
					boolean allDevices = true;
					Collection<String> deviceTypeNames = DeviceType.getViewableDeviceTypeNames();
					for(String deviceType : deviceTypeNames) {
						if(! field.getValues().contains(deviceType)) {
							allDevices = false;
						}
					}
					
					if(allDevices) {	
						bag.setValue("All Devices");
					}
				} else if(name.equals("firstname")) {
					name = "Sender First Name";
				} else if(name.equals("lastname")) {
					name = "Sender Last Name";
				} else if(name.equals("organization")) {
					name = "Company";
				} else if(name.equals("payload")) {
					name = "Message";
				} else if(name.equals("recipients")) {
					name = "Recipients";
				} else if(name.equals("sender")) {
					name = "Sender User ID";
				}
				// Field names that match no label are kept as is.
				bag.setKey(name);
				page.addEventDataBag(bag);
			}
		}
		
		page.sortEventData(true);
		return page;
	}

	@Override
	public ApplicationAuditReport getApplicationAuditReport(String reportType, List<SearchCriterion> criteria, Organization org, TimeZone userTimeZone) {
		// An unknown report type gives a null template, which is returned without calling the DAO;
		// otherwise the DAO fills the template in place.
		ApplicationAuditReport auditReport = getApplicationAuditReportTemplate(reportType);
		
		if (auditReport != null) {
			getApplicationAuditReportDAO().populateReport(auditReport, criteria, org, userTimeZone);
		}
		
		return auditReport;
	}
	
	@Override
	public ApplicationAuditReport getApplicationAuditReportTemplate(String reportType) {
		ApplicationAuditReportFactory reportFactory = getApplicationAuditReportFactory();
		ApplicationAuditReport auditReport = reportFactory.getReportTemplate(reportType);
		
		return auditReport;
	}

	@Override
	public Collection<String> getReportableTableNames() {
		// Returns the display names the factory reports as reportable.
		return getApplicationAuditReportFactory().getReportableTableDisplayNames();
	}
	
	public ApplicationAuditReportDAO getApplicationAuditReportDAO() {
		return applicationAuditReportDAO;
	}

	public void setApplicationAuditReportDAO(
			ApplicationAuditReportDAO applicationAuditReportDAO) {
		this.applicationAuditReportDAO = applicationAuditReportDAO;
	}

	public ApplicationAuditReportFactory getApplicationAuditReportFactory() {
		return applicationAuditReportFactory;
	}

	public void setApplicationAuditReportFactory(
			ApplicationAuditReportFactory applicationAuditReportFactory) {
		this.applicationAuditReportFactory = applicationAuditReportFactory;
	}

	public AccessService getAccessService() {
		return accessService;
	}

	public void setAccessService(AccessService accessService) {
		this.accessService = accessService;
	}

	/**
	 * Copies the set into a new list, so the set itself is not reordered; a null set gives null.
	 * Collections.sort is stable, so ties keep the set's iteration order.
	 */
	public static List<SourceNotification> sortSourceByTime(Set<SourceNotification> sourceSet, NotificationTimeComparator compare) {
		if(sourceSet == null){
			return null;
		}
		List<SourceNotification> sortedList = new ArrayList<SourceNotification>();
		sortedList.addAll(sourceSet);
		Collections.sort(sortedList, compare);
		return sortedList;		
	}
	
	/**
	 * Same as sortSourceByTime, for any notification set.
	 */
	public static List<Notification> sortByTime(Set<Notification> sourceSet, NotificationTimeComparator compare) {
		if(sourceSet == null){
			return null;
		}
		List<Notification> sortedList = new ArrayList<Notification>();
		sortedList.addAll(sourceSet);
		Collections.sort(sortedList, compare);
		return sortedList;		
	}

	/**
	 * @return the archiveOnlyEntityNames
	 */
	public static Map<String, String> getArchiveOnlyEntityNames() {
		// Built once, on first use, with five keys; the runtime map uses the same keys, so one key
		// resolves to either table's entity name.
		if(archiveOnlyEntityNames == null){
			archiveOnlyEntityNames = new HashMap<String, String>();
			
			archiveOnlyEntityNames.put("EventImpl", "ArchiveEventImpl");
			archiveOnlyEntityNames.put("com.mitebex.apex.model.notifications.RecipientNotification", "ArchiveRecipientNotificationImpl");
			archiveOnlyEntityNames.put("ProcessAuditEvent", "ArchiveProcessAuditEvent");
			archiveOnlyEntityNames.put("NotificationBase", "ArchiveNotificationBase");
			archiveOnlyEntityNames.put("com.mitebex.apex.model.notifications.live.LiveNotification", "ArchiveLiveNotificationImpl");
		}
		return archiveOnlyEntityNames;
	}

	/**
	 * @return the runtimeOnlyEntityNames
	 */
	public static Map<String, String> getRuntimeOnlyEntityNames() {
		// Runtime counterpart of the archive map, with the same five keys mapped to runtime entity
		// names.
		if(runtimeOnlyEntityNames == null){
			runtimeOnlyEntityNames = new HashMap<String, String>();
			
			runtimeOnlyEntityNames.put("EventImpl", "RuntimeEventImpl");
			runtimeOnlyEntityNames.put("com.mitebex.apex.model.notifications.RecipientNotification", "RuntimeRecipientNotificationImpl");
			runtimeOnlyEntityNames.put("ProcessAuditEvent", "RuntimeProcessAuditEvent");
			runtimeOnlyEntityNames.put("NotificationBase", "RuntimeNotificationBase");
			runtimeOnlyEntityNames.put("com.mitebex.apex.model.notifications.live.LiveNotification", "RuntimeLiveNotificationImpl");
		}		
		return runtimeOnlyEntityNames;
	}

	public RecipientNotificationDAO getRecipientNotificationDAO() {
		return recipientNotificationDAO;
	}

	public void setRecipientNotificationDAO(
			RecipientNotificationDAO recipientNotificationDAO) {
		this.recipientNotificationDAO = recipientNotificationDAO;
	}
	public OrganizationDAO getOrganizationDAO() {
		return organizationDAO;
	}

	public void setOrganizationDAO(OrganizationDAO organizationDAO) {
		this.organizationDAO = organizationDAO;
	}

    
}
