/*
 * Builds the rows of an audit report for one event from its stored process audit events, either as
 * a tree of notifications or as a flat list. Both public report methods load the events through
 * AuditDAO, trying the runtime entity name first and the archive name second. Each event then
 * becomes a localized message through buildMessage and UserMessageService, and a row appended to
 * the shared resultRows list. The hierarchical path groups notification audit events by
 * notification id in auditEventMap and walks the event's source notifications and their children
 * depth first, sorted by first audit time, placing children's rows among their parent's rows where
 * the children start. The chronological path indexes every notification by id in notificationMap
 * and emits one row per event in DAO order. Rows and both maps live on the instance and are never
 * cleared, so a second report call on the same instance appends to the results of the first.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.reports.ActivityReportRowImpl;
import com.mitebex.apex.model.reports.EventAuditReportRow;
import com.mitebex.apex.model.reports.EventAuditReportRowImpl;
import com.mitebex.apex.web.messages.UserMessageType;
import com.mitebex.apex.web.services.UserMessageService;
import com.mitebex.foundation.audit.AuditEventImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the collaborators, the event and the entity-name maps given at construction; the two maps
 * and the row list below are filled as a side effect of the report methods.
 */
public class EventAuditReportImpl implements EventAuditReport {
	
	/**
	 * Whole-string pattern for an optional sign followed by one or more digits; stored messages
	 * matching it are read as epoch milliseconds and formatted as dates in buildMessage.
	 */
	private static final transient String IS_DATE_LONG = new String("^[-+]?\\d+$");
	
	/**
	 * Every report method appends to and returns this same list, so the caller receives the live
	 * list and repeated calls keep adding to it.
	 */
	private List<EventAuditReportRow> resultRows = new ArrayList<EventAuditReportRow>();
	
	
	/**
	 * Notification id to that notification's audit events, filled only by
	 * fillMapWithNotificationAuditEvents; each list holds at least one event and is kept sorted
	 * with the default audit event comparator. The comparator and the tree walk read it, so it
	 * must be filled before any notification sorting.
	 */
	private Map<Long, List<ProcessAuditEvent>> auditEventMap = new HashMap<Long, List<ProcessAuditEvent>>();
	/**
	 * Notification id to notification for every source notification and its descendants, filled by
	 * buildNotificationMap and read only by the chronological report to find a row's category.
	 */
	private Map<Long, Notification> notificationMap = new HashMap<Long, Notification>();
	private AuditDAO auditDAO;
	private RecipientDAO recipientDAO;
	
	private UserMessageService messageService;
	
	/**
	 * Placeholder shown in messages when a notification's recipient or an audit event's recorded
	 * recipient no longer resolves.
	 */
	public static String DELETED = "DELETED";
	
	private Event event;
	/**
	 * Both maps are looked up with the key "ProcessAuditEvent" to get the entity name handed to
	 * AuditDAO; the runtime name is tried first and the archive name when the runtime query
	 * returns nothing.
	 */
	private Map<String, String> archiveEntityNames;
	private Map<String, String> runtimeEntityNames;

	
	/**
	 * Only stores its arguments; no data is read until a report method runs, so the event and both
	 * entity-name maps must be non-null by then.
	 */
	public EventAuditReportImpl(AuditDAO auditDAO, 
									RecipientDAO recipientDAO, 
									UserMessageService messageService, 
									Event event,
									Map<String, String> archiveEntityNames,
									Map<String, String> runtimeEntityNames){ 
		this.auditDAO = auditDAO;
		this.messageService = messageService;
		this.recipientDAO = recipientDAO;
		setEvent(event);
		setArchiveEntityNames(archiveEntityNames);
		setRuntimeEntityNames(runtimeEntityNames);
	}


	/**
	 * Returns the tree-shaped report: each source notification's own rows at indent 0, followed by
	 * its descendants' rows indented one level per depth, then rows for process-termination events
	 * at indent 0. Non-notification events of other types are left out of this view.
	 * Message-building exceptions are caught per row for notification rows but not for the
	 * termination rows.
	 */
	public List<EventAuditReportRow> getHierarchicalEventAuditReportRows(Locale locale, TimeZone zone){
		
		
		
		Event event = getEvent();
		// The grouping step below must run before the sort, because the comparator reads
		// auditEventMap.
		List<ProcessAuditEvent> auditEvents = getProcessAuditEvents(event.getId());
		
		
		// Notification events go into auditEventMap by notification id; the rest come back here
		// for the termination rows at the end.
		List<ProcessAuditEvent> nonNotificationAuditEvents = fillMapWithNotificationAuditEvents(auditEvents);
		Set<SourceNotification> sourceSet = event.getCopySourceNotifications();
		
		// Roots are ordered by the time of their first audit event, with roots that have no events
		// first; see NotificationAuditEventComparator.
		List<SourceNotification> sortedNotifs = sortSourceByAuditEventTime(sourceSet, new NotificationAuditEventComparator(auditEventMap));
		
				
		Iterator<SourceNotification> sourceIter = sortedNotifs.iterator();
		
		List<EventAuditReportRow> resultList = getResultRows();
		
		while (sourceIter.hasNext()){
			SourceNotification rootNotif = sourceIter.next();
			// A root's own rows are all written first at depth 0; its descendants follow, so root
			// rows are not interleaved with children the way rows below the roots are.
			addReportRowsForNotification(locale, event, rootNotif, resultList, 0, zone);
			// Passes 0 because fillNotificationsRecursive increments the depth before placing
			// children, putting them at 1.
			fillNotificationsRecursive(locale, event, rootNotif, resultList, 0, zone);
		}
		
		//add terminated process events
		for (ProcessAuditEvent auditEvent : nonNotificationAuditEvents){
			
			// Only the three termination types become rows; they are appended after all
			// notification rows regardless of their timestamps.
			if(auditEvent.getApAuditEventType() == TelviRoAuditEventType.PROCESS_TERMINATED ||
			   auditEvent.getApAuditEventType() == TelviRoAuditEventType.PROCESS_TERMINATED_BY_MNG_SYS ||
			   auditEvent.getApAuditEventType() == TelviRoAuditEventType.PROCESS_TERMINATED_WITH_ERROR){
				
				EventAuditReportRow reportRow = new EventAuditReportRowImpl();
				
				String time = ActivityReportRowImpl.getPersonalizedDate(zone, auditEvent.getTimestamp());
				String cat = "EVENT";
				reportRow.setRecipientType(cat);
				reportRow.setTimeStamp(time);
				reportRow.setTimeStampAsDate(auditEvent.getTimestamp());
				
				reportRow.setMessage(buildMessage(locale, event, auditEvent, null, zone));
				reportRow.setIndentLevel(0);
				// flushLeft true keeps any team-type override at indent 0.
				processRowStyleOverrides(auditEvent, reportRow, true);
				resultList.add(reportRow);
				
			}
		}
		return resultList;
	}
	
	/**
	 * Returns one row per audit event, in the order the DAO returned them, all at indent 0. Unlike
	 * the hierarchical report, every event type is kept and exceptions from buildMessage are not
	 * caught here.
	 */
	public List<EventAuditReportRow> getChronologicalEventAuditReportRows(Locale locale, TimeZone zone){
		
		Event event = getEvent();
		List<ProcessAuditEvent> auditEvents = getProcessAuditEvents(event.getId());
		
		List<EventAuditReportRow> resultList = getResultRows();
		
		// Must run before the loop so notification audit events can be resolved to their
		// notification and category.
		buildNotificationMap(event);
		
		// A row's category is "EVENT" for non-notification events and for notification events
		// whose id is not in notificationMap; otherwise it is the notification category's name.
		for (ProcessAuditEvent auditEvent : auditEvents){
			
			String cat = "EVENT";
			Notification notif = null;
			if (auditEvent instanceof NotificationAuditEvent) {
				NotificationAuditEvent notifAuditEvent = (NotificationAuditEvent) auditEvent;
				long notifId = notifAuditEvent.getNotificationId();
				notif = notificationMap.get(new Long(notifId));
			
				if (notif != null){
					cat = notif.getCategory().getName();
				}
			}
			String message = buildMessage(locale, event, auditEvent, notif, zone);
			
			EventAuditReportRow reportRow = new EventAuditReportRowImpl();
			
			String time = ActivityReportRowImpl.getPersonalizedDate(zone, auditEvent.getTimestamp());
			
			reportRow.setRecipientType(cat);
			reportRow.setTimeStamp(time);
			reportRow.setTimeStampAsDate(auditEvent.getTimestamp());
			reportRow.setMessage(message);
			reportRow.setIndentLevel(0);
			// Runs after the category is set so that source and team event types can replace it.
			processRowStyleOverrides(auditEvent, reportRow, true);
			resultList.add(reportRow);
		}
		return resultList;
	}
	
	/**
	 * Queries with the runtime entity name and, if that yields no events, switches to the archive
	 * entity name. The second query runs in both cases and its result is returned: with the
	 * archive name after an empty runtime result, otherwise again with the runtime name.
	 */
	private List<ProcessAuditEvent> getProcessAuditEvents(long eventId){
		String entityName = getRuntimeEntityNames().get("ProcessAuditEvent");
		List<ProcessAuditEvent> auditEvents = auditDAO.getProcessAuditEvents(event.getId(), entityName);
		if(auditEvents.isEmpty()){
			entityName = getArchiveEntityNames().get("ProcessAuditEvent");
		}
		auditEvents = auditDAO.getProcessAuditEvents(event.getId(), entityName);
		return auditEvents;
	}
	
	private List<EventAuditReportRow> getResultRows(){
		return resultRows;
	}
	
	/**
	 * Groups NotificationAuditEvent instances by notification id into auditEventMap and returns
	 * every other event in input order. Example: events for notifications 7, 7 and 9 plus one
	 * termination event give entry 7 with two events, entry 9 with one, and a returned list
	 * holding only the termination event. Entries are added to the existing map, so calling this
	 * twice doubles each list.
	 */
	private List<ProcessAuditEvent> fillMapWithNotificationAuditEvents(List<ProcessAuditEvent> list){
		
		List<ProcessAuditEvent> nonNotificationAuditEvents = new ArrayList<ProcessAuditEvent>();
		
		for (ProcessAuditEvent processAuditEvent : list){
			
			if (processAuditEvent instanceof NotificationAuditEvent){
			
				NotificationAuditEvent notifAuditEvent = (NotificationAuditEvent) processAuditEvent;
			
				Long id = new Long(notifAuditEvent.getNotificationId());
				List<ProcessAuditEvent> subList = auditEventMap.get(id);
				if (subList == null){
					subList = new ArrayList<ProcessAuditEvent>();
					subList.add(notifAuditEvent);
					auditEventMap.put(id, subList);
				} else{
					subList.add(notifAuditEvent);
					// A list is re-sorted after each later addition, so it stays ordered whatever
					// order the DAO returned; a single-element list needs no sort.
					Collections.sort(subList, AuditEventImpl.getDefaultComparator());
				}	
			}
			else{
				nonNotificationAuditEvents.add(processAuditEvent);
			}
		}
		return nonNotificationAuditEvents;
	}
	
	/**
	 * Emits rows for the children of rootNotif one indent level below it and recurses into
	 * grandchildren. Each child's own audit rows are split at the first one later than its
	 * descendants' start time, so descendant rows appear between the child's earlier and later
	 * rows. Children with no audit rows of their own pass straight to their children, except LIVE
	 * ones, whose subtree is skipped.
	 */
	private void fillNotificationsRecursive(Locale locale, Event event, Notification rootNotif, List<EventAuditReportRow> listToFill, int depthLevel, TimeZone zone){
		
		// Children sit one level deeper than the notification passed in; the increment is local to
		// this call.
		depthLevel++;
		Set<Notification> notifications = rootNotif.getChildren();
		
		if (notifications == null){
			// no recursive elements
			return;
		}
		
		// Siblings are ordered by first audit event time, with event-less siblings first.
		List<Notification> sortedNotifs = sortByAuditEventTime(notifications, new NotificationAuditEventComparator(auditEventMap));
		
		Iterator<Notification> notifIter = sortedNotifs.iterator();
		int rowNumber = 0;
		while (notifIter.hasNext()){
			rowNumber++;
			Notification notif = notifIter.next();
			
			// Null when no descendant of notif has any audit event; used below both to place the
			// descendants' rows and to decide whether to recurse at all.
			Date childTime = getFirstChildTime(notif);
			
			NotificationCategory cat = notif.getCategory();
			
			List<ProcessAuditEvent> auditEventList = auditEventMap.get(new Long(notif.getId()));
			
			if (auditEventList != null && auditEventList.size() > 0){
			
				// Defaults to the list size, meaning all of notif's rows come before its
				// descendants when none of its events is later than childTime.
				int entryIndex = auditEventList.size();
				
				if (childTime != null){
					
					for (int i = 0; i < auditEventList.size(); i++) {
						ProcessAuditEvent auditEvent = auditEventList.get(i);
						// Strictly later: an event at exactly childTime stays before the
						// descendants. Example: events at 10:00, 10:05 and 10:10 with childTime
						// 10:05 give entryIndex 2, so 10:00 and 10:05 are written, then the
						// descendants, then 10:10.
						if (childTime.before(auditEvent.getTimestamp())){
							entryIndex = i;
							break;
						}
					}
					
				}
				
				for (int i = 0; i < entryIndex; i++) {
					
					ProcessAuditEvent auditEvent = auditEventList.get(i);
					addOneRow(auditEvent, locale, event, notif, listToFill, depthLevel, zone);
					
				}
				// Skipping the recursion when childTime is null loses no rows, since then no
				// descendant has audit events.
				if (childTime != null)
				{
					fillNotificationsRecursive(locale, event, notif, listToFill, depthLevel, zone);
				}
				for (int i = entryIndex; i < auditEventList.size(); i++) {
					
					ProcessAuditEvent auditEvent = auditEventList.get(i);
					addOneRow(auditEvent, locale, event, notif, listToFill, depthLevel, zone);
					
				}

			}else{
				// Reached only when notif has no audit rows of its own; a LIVE notification then
				// hides its whole subtree, while any other category passes through and its
				// children are written one level further in, as if the notification had rows.
				switch (cat)
				{
				case LIVE: 			
					break;
				default:
					fillNotificationsRecursive(locale, event, notif, listToFill, depthLevel, zone);
					break;					
				}
				
					
			}
		}
	}
	
	/**
	 * Returns a time used to place notif's descendants among its own rows. It takes the first
	 * event time of the direct child that sorts earliest among those with events; only when no
	 * direct child has events does it search each child's subtree depth first. Returns null for a
	 * leaf or when no descendant has events.
	 */
	private Date getFirstChildTime(Notification notif){
		
		Set children = notif.getChildren();
		
		if (children == null || children.size() == 0){
			// no children
			return null;
		}
		
		List<Notification> sortedChildren = sortByAuditEventTime(children, new NotificationAuditEventComparator(auditEventMap));
		
		
		// Children without events sort first, so the first child with a list found here is the one
		// whose first event has the earliest timestamp among the direct children.
		for (Notification child : sortedChildren){
			List<ProcessAuditEvent> auditEventList = auditEventMap.get(new Long(child.getId()));
			// Lists in auditEventMap are never empty, so a non-null list always has an element 0.
			if (auditEventList!= null){
				return auditEventList.get(0).getTimestamp();
			}
		}
		
		// Only reached when no direct child has events; the first non-null result in sorted child
		// order wins.
		for (Notification child : sortedChildren){
			Date recursedDate = getFirstChildTime(child);
			if (recursedDate != null){
				return recursedDate;
			}
		}
		return null;
	}
	
	/**
	 * Writes all audit rows of one notification at the given depth, in list order; used for the
	 * source notifications, whose rows are not interleaved with their children's.
	 */
	private void addReportRowsForNotification(Locale locale, Event event, Notification notif, List<EventAuditReportRow> listToFill, int depthLevel, TimeZone zone){
	
		List<ProcessAuditEvent> subList = auditEventMap.get(new Long(notif.getId()));

		if (subList == null){
			return;
		}
		// Sorts in place with the same comparator used when the list was filled.
		Collections.sort(subList, AuditEventImpl.getDefaultComparator());
		
		for (ProcessAuditEvent auditEvent : subList){
			addOneRow(auditEvent, locale, event, notif, listToFill, depthLevel, zone);
		}
	}
	
	/**
	 * Builds one row for a notification audit event at the given depth, with the notification's
	 * category name as recipient type, then applies the style overrides with flushLeft false so
	 * team rows move one level out.
	 */
	private void addOneRow(ProcessAuditEvent auditEvent, Locale locale, Event event, Notification notif, List<EventAuditReportRow> listToFill, int depthLevel, TimeZone zone){
		
		EventAuditReportRow reportRow = new EventAuditReportRowImpl();
		
		String time = ActivityReportRowImpl.getPersonalizedDate(zone, auditEvent.getTimestamp());
		reportRow.setTimeStamp(time);
		reportRow.setTimeStampAsDate(auditEvent.getTimestamp());
		String message = "";
		// Any exception from buildMessage, such as a split stored message with fewer parts than a
		// case indexes or a digit string too large for a long, leaves this row with the localized
		// audit-data-error text instead of failing the whole report.
		try {
			message = buildMessage(locale, event, auditEvent, notif, zone);

		} catch (Exception e) {
			message = messageService.getMessage(locale, UserMessageType.AUDIT_DATA_ERROR);
		}
		
		reportRow.setMessage(message);
		reportRow.setIndentLevel(depthLevel);
		
		NotificationCategory cat = notif.getCategory();
		
		reportRow.setRecipientType(cat.getName());
		// Runs last so its recipient type and indent replace the values set above.
		processRowStyleOverrides(auditEvent, reportRow, false);
		listToFill.add(reportRow);
	}	
	
	/**
	 * Indexes each source notification of the event and every notification in its recursive
	 * children by id; a repeated id keeps the notification put last. Entries are only added, never
	 * removed.
	 */
	private void buildNotificationMap(Event event){
		Iterator<? extends Notification> sourceIter = event.getCopySourceNotifications().iterator();
		while (sourceIter.hasNext()){
			Notification nextSource = sourceIter.next();
			notificationMap.put(new Long(nextSource.getId()), nextSource);
			Iterator<Notification> childIter = nextSource.getChildrenRecursive().iterator();
			while (childIter.hasNext()){
				Notification nextChild = childIter.next();
				notificationMap.put(new Long(nextChild.getId()), nextChild);
			}
		}
	}
	
	/**
	 * Turns one audit event into a localized message by choosing a UserMessageType from its type
	 * and passing the stored text and resolved names as arguments. notificationRecipient comes
	 * from the notification the row belongs to, and recipientNameFromData from the recipient id
	 * recorded in the audit event; each stays empty when its source is absent.
	 */
	private String buildMessage(Locale locale, Event event, ProcessAuditEvent auditEvent, Notification notif, TimeZone zone){
	
		String resultMessage = "";
		String notificationRecipient = "";
		String recipientNameFromData = "";
		String storedMessage = auditEvent.getAuditMessage();
		// Stays 0 unless notif is a recipient notification, so escalation messages for other
		// notification kinds show level 0.
		int escalationLevel = 0;
		
		// <<<------- Get notification recipient
		if(notif != null && notif.isRecipientNotification()) {
			// A recipient notification whose recipient is gone shows DELETED rather than a name.
			RecipientNotification recipNotif = (RecipientNotification) notif;
			if( recipNotif.getRecipient() == null ) {
				notificationRecipient = DELETED;
			}
			else {
				notificationRecipient = recipNotif.getRecipient().getDisplayName();
			}
			
			escalationLevel = ((RecipientNotification) notif).getEscalationLevel();
		}
		else if(notif != null && notif instanceof LiveNotification) {
			
			// The name for a LIVE notification is taken from the recipient of its parent, which is
			// cast to DeviceNotification, so the parent must be of that type.
			DeviceNotification deviceNotif	= (DeviceNotification) notif.getParent();
			if( deviceNotif.getRecipient() == null ){
				notificationRecipient = DELETED;
			}
			else {
				notificationRecipient = deviceNotif.getRecipient().getDisplayName();
			}
		}
		//Get notification recipient ------->>>
			
		// <<<---- Get recipient from process audit event
		if (auditEvent instanceof NotificationAuditEvent){
		
			NotificationAuditEvent notifAuditEvent = (NotificationAuditEvent) auditEvent;
			// Looked up for every notification audit event whether or not the chosen case uses it;
			// a missing recipient becomes DELETED.
			Recipient recipient = recipientDAO.getRecipient(notifAuditEvent.getRecipientId());

			if( recipient != null ) {
				recipientNameFromData = recipient.getDisplayName();
			}
			else {
				recipientNameFromData = DELETED;
			}
		}
		//Get recipient from process audit event ---->>>

		// Process audit event type
		switch( auditEvent.getApAuditEventType() ) {
		
		case CREATE_SUBSCRIPTION:
			resultMessage = messageService.getMessage(locale, UserMessageType.CREATE_SUBSCRIPTION, storedMessage);
			break;
		
		case CREATE_SUBSCRIPTION_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.CREATE_SUBSCRIPTION_NOTIFICATION, storedMessage);
			break;
		
		case DELETE_INCIDENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELETE_INCIDENT, storedMessage);
			break;
		
		case DELINK_EVENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT, storedMessage);
			break;
		
		// The _FROM_NOTIF cases share the message type of their plain counterpart and fall back to
		// the notification's recipient name when nothing was stored; StringUtils.isEmpty treats
		// both null and "" as empty.
		case DELINK_EVENT_FROM_NOTIF:
			if(!StringUtils.isEmpty(storedMessage)){
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT, storedMessage);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT, notificationRecipient);
			}
			break;
		
		case DELINK_EVENT_LIST:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT_LIST, storedMessage);	
			break;
		
		case DELINK_EVENT_ALL:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT_ALL, storedMessage);
			break;
		
		case DELINK_EVENT_ALL_FROM_NOTIF:
			if(! StringUtils.isEmpty(storedMessage)){
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT_ALL, storedMessage);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT_ALL, notificationRecipient);
			}
			break;
			
		case DELINK_EXCEPT:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EXCEPT, storedMessage);
			break;
		
		case DELINK_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_NOTIFICATION, storedMessage);
			break;
			
		case DELINK_NOTIFICATION_EXCLUDE_LIST:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_NOTIFICATION_EXCLUDE_LIST, storedMessage);
			break;
			
		case DELIVER_EVENT:
			
			// The stored text has the form first|second, giving both arguments; with no "|" the
			// whole text becomes the second argument and the first is empty. Example: "A|B" passes
			// "A" and "B"; "B" passes "" and "B".
			String[] splitted = storedMessage.split("\\|");
			if(splitted.length > 1) {
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, splitted[0], splitted[1]);
			}
			else {
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, "", splitted[0]);
			}
			break;
		
		case DELIVER_EVENT_FROM_NOTIF:
			if(!StringUtils.isEmpty(storedMessage)){
				splitted = storedMessage.split("\\|");
				if(splitted.length > 1) {
					resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, splitted[0], splitted[1]);
				}
				else {
					resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, "", splitted[0]);
				}
			}else{
				// With nothing stored, a separate message type is chosen that takes only the
				// notification's recipient.
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_NO_TRIGGER, notificationRecipient);
			}
			break;
		
		case DELIVER_EVENT_LIST:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_LIST, storedMessage);
			break;
			
		case DELIVER_EVENT_ALL:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_ALL, storedMessage);
			break;
		
		case DELIVER_EVENT_ALL_FROM_NOTIF:
			if(!StringUtils.isEmpty(storedMessage)){
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_ALL, storedMessage);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_ALL, notificationRecipient);
			}
			break;
			
		case DELIVER_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_NOTIFICATION, storedMessage);
			break;
		
		case DEVICE_CREATE_CONTACT_SESSION:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_CREATE_CONTACT_SESSION, notificationRecipient);
			break;
			
		case DEVICE_DELETED:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_DELETED, notificationRecipient);
			break;
			
		case DEVICE_DUPLICATE_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_DUPLICATE_NOTIFICATION, notificationRecipient);
			break;
		
		case DEVICE_IGNORE_TIMEFRAMES:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_IGNORE_TIMEFRAMES, notificationRecipient);
			break;
			
		case DEVICE_NOT_ACTIVE_AT_THIS_TIME:
			// The message type name differs from the event type name here; the mapping between the
			// two exists only in this switch.
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_NOT_ON_SCHEDULE, notificationRecipient);
			break;
		
		case DEVICE_NOTIFICATION_CREATED:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_NOTIFICATION_CREATED, notificationRecipient);
			break;
			
		case DEVICE_WILL_BE_NOTIFIED:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED, notificationRecipient);
			break;
		
		case DEVICE_WILL_BE_NOTIFIED_WITH_DELAY:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED_WITH_DELAY, notificationRecipient, storedMessage);
			break;
			
		case DEVICE_WILL_BE_NOTIFIED_LATER:
			
			// A stored digit string is read as epoch milliseconds and shown as yyyy/MM/dd HH:mm:ss
			// in the report's time zone; any other text is passed through unchanged. Example: "0"
			// in UTC shows as 1970/01/01 00:00:00.
			if(storedMessage.matches(IS_DATE_LONG)){
				// The pattern does not bound the number of digits, so a value outside the long
				// range throws NumberFormatException here.
				long gmtLong = Long.parseLong(storedMessage);
				Date date = new Date(gmtLong);
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				sdformat.setTimeZone(zone);
				resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED_LATER, notificationRecipient, sdformat.format(date));
			}
			else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED_LATER, notificationRecipient, storedMessage);
			}
			
			break;
			
		case DEVICE_MISSING_MESSAGE:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_MISSING_MESSAGE, notificationRecipient, storedMessage);	
			break;
		
		case DEVICE_OVERRIDE_FAILED_INVALID_PIN:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PIN, recipientNameFromData);	
			break;
			
		case DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER, recipientNameFromData);	
			break;
		
		case DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND, recipientNameFromData, storedMessage);	
			break;
			
		case DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE, recipientNameFromData, storedMessage);	
			break;
			
		case DEVICE_OVERRIDE:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE, recipientNameFromData, storedMessage);
			break;
			
		case DEVICE_OVERRIDE_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_NOTIFICATION, notificationRecipient, storedMessage);
			break;
			
		case EVENT_COMPLETED:
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_COMPLETED, storedMessage);
			break;
			
		case EVENT_CREATED:
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_CREATED, 
					auditEvent.getEventId(), event.getIncidentId(), event.getDomainName());
			break;
			
		case EVENT_CREATED_XML:
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_CREATED_XML, 
					auditEvent.getEventId(), event.getIncidentId(), event.getDomainName(), storedMessage);
			break;
			
		case EVENT_SUSPENDED:
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_SUSPENDED, storedMessage);
			break;
			
		case EVENT_RESUMED:
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_RESUMED, storedMessage);
			break;
			
		case GROUP_CIRCULAR_REFERENCE:
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_CIRCULAR_REFERENCE, notificationRecipient);
			break;
			
		case GROUP_NOTIFY_NO_ACTIVE_TEAM:
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_NOTIFY_NO_ACTIVE_TEAM, recipientNameFromData);
			break;
			
		case GROUP_NOTIFY_NO_TEAM:
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_NOTIFY_NO_TEAM, notificationRecipient);
			break;
			
		case GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE:
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE, notificationRecipient);
			break;
			
		case GROUP_NOTIFY_RECIPIENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_NOTIFY_RECIPIENT, notificationRecipient, storedMessage);
			break;
			
		case GROUP_DELETED:
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_DELETED, notificationRecipient);
			break;
			
		case INACTIVE_RECIPIENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.INACTIVE_RECIPIENT, 
					notificationRecipient, recipientNameFromData);
			break;
			
		case INACTIVE_PRIORITY_TOO_LOW:
			resultMessage = messageService.getMessage(locale, UserMessageType.INACTIVE_PRIORITY_TOO_LOW, 
					notificationRecipient, recipientNameFromData);
			break;

		case LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_MACHINE_DETECT:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_MACHINE_DETECT, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_CREATED:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_CREATED, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_DEVICE_DELIVERED:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DEVICE_DELIVERED, notificationRecipient);
			break;
			
		case LIVE_NOTIFICATION_DEVICE_READ:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DEVICE_READ, notificationRecipient);
			break;
			
		case LIVE_NOTIFICATION_DELIVERY_ERROR:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DELIVERY_ERROR, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_DELIVERY_FAILURE:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DELIVERY_FAILURE, notificationRecipient);
			break;
			
		case LIVE_NOTIFICATION_QUERY_FAILURE:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_QUERY_FAILURE, notificationRecipient);
			break;
			
		case LIVE_NOTIFICATION_SUSPENDED:
			
			if(storedMessage.matches(IS_DATE_LONG)){
				long gmtLong = Long.parseLong(storedMessage);
				Date date = new Date(gmtLong);
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				sdformat.setTimeZone(zone);
				resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_SUSPENDED, notificationRecipient, sdformat.format(date));
			}else{
				// Without a numeric stored time the message takes only the recipient name and the
				// stored text is not shown.
				resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_SUSPENDED, notificationRecipient);			
			}
			break;
	
		case LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES, notificationRecipient);
			break;
			
		case LIVE_NOTIFICATION_NO_PHONE_LINES:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_NO_PHONE_LINES, notificationRecipient);
			break;
			
		case LIVE_NOTIFICATION_PROVIDER_DELIVERED:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_PROVIDER_DELIVERED, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_PROVIDER_TIMEOUT:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_REPLY_RECEIVED:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_REPLY_RECEIVED, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_RETRY:
			// Only this case replaces a null stored message, with the fixed text "Not Available".
			if(storedMessage == null) {
				storedMessage = "Not Available";
			}
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_RETRY, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_TIMED_OUT:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_TIMED_OUT, notificationRecipient);
			break;
			
		case LIVE_NOTIFICATION_VALIDATION_REJECT:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_VALIDATION_REJECT, notificationRecipient, storedMessage);
			break;
			
		case LIVE_NOTIFICATION_DUPLICATED:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DUPLICATED, notificationRecipient);
			break;
			
		case PHONE_TRANSFER_CANCEL:
			resultMessage = messageService.getMessage(locale, UserMessageType.PHONE_TRANSFER_CANCEL, notificationRecipient);
			break;
			
		case PHONE_TRANSFER_IN_PROGRESS:
			resultMessage = messageService.getMessage(locale, UserMessageType.PHONE_TRANSFER_IN_PROGRESS, notificationRecipient);
			break;
			
		case PHONE_TRANSFER_SUCCESS:
			resultMessage = messageService.getMessage(locale, UserMessageType.PHONE_TRANSFER_SUCCESS, notificationRecipient);
			break;
			
		case PHONE_TRANSFER_FAILED:
			
			resultMessage = messageService.getMessage(locale, UserMessageType.PHONE_TRANSFER_FAILED, notificationRecipient, storedMessage);
			break;
			
		case PHONE_NOTIFICATION_PROVIDER_DELIVERED:
			resultMessage = messageService.getMessage(locale, UserMessageType.PHONE_NOTIFICATION_PROVIDER_DELIVERED, notificationRecipient, storedMessage);
			break;
			
		case USER_SERVICE_PROVIDER_EXHAUSTED:
			resultMessage = messageService.getMessage(locale, UserMessageType.USER_SERVICE_PROVIDER_EXHAUSTED, storedMessage);
			break;
		
		case USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE:
			resultMessage = messageService.getMessage(locale, UserMessageType.USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE, storedMessage);
			break;
		
		case PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE:
			resultMessage = messageService.getMessage(locale, UserMessageType.PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE, storedMessage);
			break;	
			
		case NOTIFICATION_RECEIVED_RESPONSE:
			resultMessage = messageService.getMessage(locale, UserMessageType.NOTIFICATION_RECEIVED_RESPONSE, recipientNameFromData, storedMessage);
			break;
			
		case NOTIFICATION_DELINKED_CANNOT_REQUEUE:
			resultMessage = messageService.getMessage(locale, UserMessageType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
			break;
		
		case NOTIFICATION_REQUEUE:
			resultMessage = messageService.getMessage(locale, UserMessageType.NOTIFICATION_REQUEUE);
			break;
			
		case PERSON_DELETED:
			resultMessage = messageService.getMessage(locale, UserMessageType.PERSON_DELETED, notificationRecipient);
			break;
			
		case PERSON_HAS_NOTIFIABLE_DEVICES:
			resultMessage = messageService.getMessage(locale, UserMessageType.NOTIFIABLE_DEVICES_FOR_PERSON, notificationRecipient, storedMessage);		
			break;
			
		case PERSON_NO_DEVICES_AFTER_FILTERING:
			resultMessage = messageService.getMessage(locale, UserMessageType.NO_DEVICES_AFTER_FILTERING, notificationRecipient, storedMessage);							
			break;
			
		case PERSON_NO_NOTIFIABLE_DEVICES:
			resultMessage = messageService.getMessage(locale, UserMessageType.NO_NOTIFIABLE_DEVICES_FOR_PERSON, notificationRecipient);				
			break;
			
		case PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS:
			resultMessage = messageService.getMessage(locale, UserMessageType.PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS, notificationRecipient);				
			break;
			
		case PERSON_NOTIFICATION_BROWSER_RESPONDED:
			resultMessage = messageService.getMessage(locale, UserMessageType.PERSON_NOTIFICATION_BROWSER_RESPONDED, notificationRecipient, storedMessage);
			break;
			
		case PERSON_NOTIFICATION_ESCALATED:
			resultMessage = messageService.getMessage(locale, UserMessageType.PERSON_NOTIFICATION_ESCALATED, notificationRecipient, escalationLevel);				
			break;
				
		case PERSON_NOTIFICATION_PHONE_RESPONDED:
			resultMessage = messageService.getMessage(locale, UserMessageType.PERSON_NOTIFICATION_PHONE_RESPONDED, notificationRecipient, storedMessage);
			break;
			
		case PERSON_USE_DEFAULT_DEVICES:
			resultMessage = messageService.getMessage(locale, UserMessageType.PERSON_USE_DEFAULT_DEVICES, notificationRecipient);	
			break;
			
		case PROCESS_TERMINATED_WITH_ERROR:
			resultMessage = messageService.getMessage(locale, UserMessageType.PROCESS_TERMINATED_WITH_ERROR, storedMessage);
			break;
			
		case PROCESS_TERMINATED:			
			resultMessage = messageService.getMessage(locale, UserMessageType.PROCESS_TERMINATED, storedMessage);
			break;
			
		case PROCESS_TERMINATED_BY_MNG_SYS:
			// Adds the event's last action user as a second argument after the stored text.
			resultMessage = messageService.getMessage(locale, UserMessageType.PROCESS_TERMINATED_BY_MNG_SYS, storedMessage, event.getLastActionUser());
			break;
			
		case RECIPIENT_NOT_FOUND:
			resultMessage = messageService.getMessage(locale, UserMessageType.RECIPIENT_NOT_FOUND, storedMessage);
			break;
			
		case REPLACEMENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.REPLACEMENT, recipientNameFromData, storedMessage);
			break;
			
		case REPLACEMENT_CIRCULAR_REFERENCE:
			resultMessage = messageService.getMessage(locale, UserMessageType.REPLACEMENT_CIRCULAR_REFERENCE, recipientNameFromData);
			break;

		case RESPONSE:
			resultMessage = messageService.getMessage(locale, UserMessageType.RESPONSE, storedMessage);
			break;
			
		case SCRIPT_REPORT:
			resultMessage = messageService.getMessage(locale, UserMessageType.SCRIPT_REPORT, storedMessage);
			break;
		
		case SCRIPT_PERSON_REPORT:
			resultMessage = messageService.getMessage(locale, UserMessageType.SCRIPT_PERSON_REPORT, recipientNameFromData, storedMessage);
			break;
			
		case SCRIPT_NOTIFICATION_REPORT:
			resultMessage = messageService.getMessage(locale, UserMessageType.SCRIPT_NOTIFICATION_REPORT, notificationRecipient, storedMessage);
			break;
			
		case SEND_EXTERNAL_REQUEST:
			resultMessage = messageService.getMessage(locale, UserMessageType.SEND_EXTERNAL_REQUEST, storedMessage);
			break;
			
		case SEND_EXTERNAL_MESSAGE:
			resultMessage = messageService.getMessage(locale, UserMessageType.SEND_EXTERNAL_MESSAGE, storedMessage);
			break;
		
		case SEND_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.SEND_NOTIFICATION);
			break;
			
		case SEND_NOTIFICATION_ENHANCED_MSG:
			resultMessage = messageService.getMessage(locale, UserMessageType.SEND_NOTIFICATION_ENHANCED_MSG);
			break;
			
		case SOURCE_NOTIFY_RECIPIENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFY_RECIPIENT, notificationRecipient);
			break;
			
		case SOURCE_NOTIFICATION_RECIPIENT_INACTIVE:
			resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_INACTIVE,
					recipientNameFromData);
			break;
			
		case SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE:
			resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE,
					recipientNameFromData);
			break;
			
		case SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE:
			// The stored text must hold at least two "|" parts: the first is shown as is, the
			// second as a formatted date when it is a digit string and raw otherwise. Example:
			// "X|0" in UTC passes "X" and 1970/01/01 00:00:00.
			String[] displayMessages = storedMessage.split("\\|");
			if(displayMessages[1].matches(IS_DATE_LONG)){
				long gmtLong = Long.parseLong(displayMessages[1]);
				Date date = new Date(gmtLong);
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				sdformat.setTimeZone(zone);
				resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE, 
						notificationRecipient, displayMessages[0], sdformat.format(date));			
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE, 
																			notificationRecipient, displayMessages[0], displayMessages[1]);			
			}
			break;
		
		case SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE:
			resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE, 
																		recipientNameFromData);
			break;
			
		case SOURCE_NOTIFICATION_MESSAGE:
			resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_MESSAGE);
			break;
			
		case SOURCE_NOTIFICATION_NO_RECIPIENTS:
			resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_NO_RECIPIENTS);
			break;
			
		case TEAM_NOTIFICATION_ESCALATED:
			// Argument order is the audit event's recipient first, then the notification's
			// recipient, then the escalation level.
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATED, 
					recipientNameFromData, notificationRecipient, escalationLevel);			
			break;
			
		case TEAM_NOTIFY_RECIPIENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFY_RECIPIENT, 
					notificationRecipient, recipientNameFromData);			
			break;
			
		case TEAM_NOTIFY_RECIPIENT_PLAN:
			// A stored "0" selects the first plan message, which omits the stored value; any other
			// value is passed as a third argument to the second plan message.
			if(storedMessage.equalsIgnoreCase("0")){
				resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFY_RECIPIENT_PLAN_1, 
						recipientNameFromData, notificationRecipient);			
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFY_RECIPIENT_PLAN_2, 
						recipientNameFromData, notificationRecipient, storedMessage);			
			}
			break;
			
		case TEAM_RECIPIENT_INACTIVE:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_RECIPIENT_INACTIVE, 
					notificationRecipient, recipientNameFromData);			
			break;
			
		case TEAM_RECIPIENT_INCOMPLETE:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_RECIPIENT_INCOMPLETE, 
					notificationRecipient, recipientNameFromData);			
			break;	
		
		case TEAM_NO_MEMBERS:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NO_MEMBERS, notificationRecipient);			
			break;
			
		case TEAM_DELETED:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_DELETED, notificationRecipient);			
			break;
			
		case TEAM_CIRCULAR_REFERENCE:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_CIRCULAR_REFERENCE, notificationRecipient);			
			break;
			
		case TERMINATED_EVENT_BY_USER:
			resultMessage = messageService.getMessage(locale, UserMessageType.TERMINATED_EVENT_BY_USER);			
			break;			
		
		case TEAM_MEMBER_REMOVED:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_MEMBER_REMOVED, notificationRecipient);			
			break;
			
		case TEAM_MEMBER_INVALID_TYPE:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_MEMBER_INVALID_TYPE, recipientNameFromData);			
			break;
			
		case TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS, storedMessage);
			break;
			
		case TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED:
			// Only the part before the first "|" is shown; these three bypass cases drop the rest.
			displayMessages = storedMessage.split("\\|");
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED, 
					displayMessages[0]);
			break;
			
		case TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION:
			displayMessages = storedMessage.split("\\|");
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION, 
					displayMessages[0]);
			break;
			
		case TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER:
			displayMessages = storedMessage.split("\\|");
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER, 
					displayMessages[0]);
			break;
		
		case UNDEFINED_DEFAULT_DOMAIN:
			resultMessage = messageService.getMessage(locale, UserMessageType.UNDEFINED_DEFAULT_DOMAIN);
			break;
			
		case UNDEFINED_DOMAIN:
			resultMessage = messageService.getMessage(locale, UserMessageType.UNDEFINED_DOMAIN, storedMessage);
			break;
			
		case USER_INTERACTION_SUCCESS:
			
			if( !StringUtils.isEmpty(storedMessage) ){
				resultMessage = messageService.getMessage(locale, UserMessageType.USER_INTERACTION_SUCCESS, storedMessage );
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.USER_INTERACTION_SUCCESS);
			}
			break;			
			
		default:
			// Event types without a case show their enum constant name, untranslated.
			resultMessage = auditEvent.getApAuditEventType().name();
			break;
		}
		return resultMessage;
	}
	
	/**
	 * For some event types we force the event/notification category (recipient type)
	 * and the indent level of the row. 
	 * @param auditEvent
	 * @param reportRow
	 * @param flushLeft
	 */
	void processRowStyleOverrides(ProcessAuditEvent auditEvent, EventAuditReportRow reportRow, boolean flushLeft) {
		// Source-notify rows are labelled SOURCE and placed at indent 0 in both reports.
		if (auditEvent.getApAuditEventType() == TelviRoAuditEventType.SOURCE_NOTIFY_RECIPIENT) {
			//show source notification
			reportRow.setRecipientType("SOURCE");
			reportRow.setIndentLevel(0);
		}
		
		if (auditEvent.getApAuditEventType() == TelviRoAuditEventType.SOURCE_NOTIFICATION_MESSAGE) {
			//show source message
			reportRow.setRecipientType("EVENT");
			reportRow.setIndentLevel(0);
		}
		
		// Team plan and team escalation rows are labelled TEAM; the chronological and termination
		// paths pass flushLeft true and put them at 0, while tree rows move one level out from the
		// indent already set. Example: a row built at depth 2 ends at indent 1.
		if((auditEvent.getApAuditEventType() == TelviRoAuditEventType.TEAM_NOTIFY_RECIPIENT_PLAN) ||
		    (auditEvent.getApAuditEventType() == TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATED)) {
			reportRow.setRecipientType("TEAM");
			
			if(flushLeft) {
				reportRow.setIndentLevel(0);	
			}
			else {
				// Relies on the indent set before this call, so callers must set it first.
				reportRow.setIndentLevel(reportRow.getIndentLevelInt() - 1);
			}
		}
	}
	
	/**
	 * Copies the set into a new list and sorts it with the comparator, leaving the set unchanged;
	 * a null set gives null. Collections.sort is stable, so notifications the comparator ties keep
	 * the set's iteration order.
	 */
	private List<SourceNotification> sortSourceByAuditEventTime(Set<SourceNotification> sourceSet, NotificationAuditEventComparator compare)
	{
		if (sourceSet == null)
		{
			return null;
		}
		List<SourceNotification> sortedList = new ArrayList<SourceNotification>();
		sortedList.addAll(sourceSet);
		
		Collections.sort(sortedList,compare);
		
		return sortedList;
		
	}
	
	/**
	 * Same as sortSourceByAuditEventTime but for a set of any Notification type; used for
	 * children.
	 */
	private List<Notification> sortByAuditEventTime(Set<Notification> sourceSet, NotificationAuditEventComparator compare)
	{
		if (sourceSet == null)
		{
			return null;
		}
		List<Notification> sortedList = new ArrayList<Notification>();
		sortedList.addAll(sourceSet);
		
		Collections.sort(sortedList,compare);
		
		return sortedList;
		
	}
	
	/**
	 * Orders notifications by the first entry of their audit event lists in the shared map:
	 * notifications without events first, then by that entry's timestamp, then by its audit event
	 * id. It reads the map at compare time, so the map must be filled before sorting.
	 */
	private class NotificationAuditEventComparator implements Comparator<Notification>{

		/**
		 * The same map as the outer auditEventMap, passed in by reference at each use.
		 */
		private Map<Long, List<ProcessAuditEvent>> auditEventMap;
		
		public NotificationAuditEventComparator(Map<Long, List<ProcessAuditEvent>> auditEventMap){
			this.auditEventMap = auditEventMap;
		}
		
		/**
		 * Throws ClassCastException if either argument is null; two notifications without events
		 * compare equal.
		 */
		public int compare(Notification not1, Notification not2) {
			if (not1 == null || not2==null)
			{
				throw new ClassCastException("Cannot compare to NULL notifs.");
			}
			
			
			List<ProcessAuditEvent> auditEventList1  = auditEventMap.get(new Long(not1.getId()));
			
			// A notification without audit rows is placed before one that has audit rows.
			if (auditEventList1 == null || auditEventList1.size() == 0){
				List<ProcessAuditEvent> otherList = auditEventMap.get(new Long(not2.getId()));
				return (otherList == null || otherList.size() == 0) ? 0 : -1;
			}
			ProcessAuditEvent ae1 = auditEventList1.get(0);
			
			List<ProcessAuditEvent> auditEventList2  = auditEventMap.get(new Long(not2.getId()));
			
			
			// Only not2 lacks events here, so not1 sorts after it, matching the -1 returned in the
			// mirror case above.
			if (auditEventList2 == null || auditEventList2.size() == 0){
				return 1;
			}
			ProcessAuditEvent ae2 = auditEventList2.get(0);
			
			
			
			int result =  ae1.getTimestamp().compareTo(ae2.getTimestamp());
			// Equal timestamps are ordered by audit event id, smaller first, so the result does
			// not depend on set iteration order; only equal ids keep 0.
			if (result == 0){
				if (ae1.getId()<ae2.getId()){
					return -1;
				}else if (ae1.getId()>ae2.getId()){
					return 1;
				}
			}
			return result;
			
		}
		
	}

	public Event getEvent() {
		return event;
	}

	/**
	 * Replacing the event does not clear the maps or rows filled for the previous one.
	 */
	public void setEvent(Event event) {
		this.event = event;
	}


	public Map<String, String> getArchiveEntityNames() {
		return archiveEntityNames;
	}


	public void setArchiveEntityNames(Map<String, String> archiveEntityNames) {
		this.archiveEntityNames = archiveEntityNames;
	}


	public Map<String, String> getRuntimeEntityNames() {
		return runtimeEntityNames;
	}


	public void setRuntimeEntityNames(Map<String, String> runtimeEntityNames) {
		this.runtimeEntityNames = runtimeEntityNames;
	}
	
}
