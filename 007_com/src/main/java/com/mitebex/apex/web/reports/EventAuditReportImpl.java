/*
 * Turns one event's process audit events into localized report rows, either as a tree that follows
 * the event's notification hierarchy or as a flat list in the order the audit DAO returns them.
 * Both paths load events through getProcessAuditEvents, build text with buildMessage, append rows
 * to the shared resultRows list and finish each row with processRowStyleOverrides. The tree path
 * first groups notification audit events by notification id in auditEventMap, which must be filled
 * before NotificationAuditEventComparator sorts siblings; fillNotificationsRecursive then places
 * each subtree among its parent's rows by time. The flat path instead fills notificationMap to
 * find each event's category.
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
 * Holds one event together with the DAOs and message service it needs. The report methods read the
 * event through getEvent on each call, so after setEvent later calls report the new event, while
 * rows already in resultRows stay.
 */
public class EventAuditReportImpl implements EventAuditReport {
  /**
   * Matches an optional leading + or - followed by one or more digits and nothing else, so "123"
   * and "-5" match but "12a", "1.5" and "" do not. buildMessage uses it to decide whether an audit
   * message holds a millisecond timestamp to format as a date.
   */
  private final static transient String IS_DATE_LONG = new String("^[-+]?\\d+$");

	private Event event;
	/**
	 * Maps a logical name to the entity name handed to auditDAO. Only the key "ProcessAuditEvent"
	 * is read, and this archive mapping is used only when the runtime mapping yields no audit
	 * events.
	 */
	private Map<String, String> archiveEntityNames;
	/**
	 * Runtime counterpart of archiveEntityNames, queried first by getProcessAuditEvents.
	 */
	private Map<String, String> runtimeEntityNames;
	/**
	 * Every row built by either report method is appended here, and this same list object is
	 * returned. A second call on the same instance therefore returns the earlier rows followed by
	 * the new ones.
	 */
	private List<EventAuditReportRow> resultRows = null;
	/**
	 * Maps a notification id to that notification's audit events. Only
	 * fillMapWithNotificationAuditEvents fills it, in the hierarchical path, and the comparator,
	 * getFirstChildTime and fillNotificationsRecursive read it. Each stored list holds at least
	 * one element, and lists are appended to on every fill without being cleared.
	 */
	private Map<Long, List<ProcessAuditEvent>> auditEventMap = null;

	/**
	 * Maps a notification id to its notification, covering each source notification and every
	 * descendant returned by getChildrenRecursive. Only buildNotificationMap fills it, for the
	 * chronological path.
	 */
	private Map<Long, Notification> notificationMap = null;

	private AuditDAO auditDAO;
	private RecipientDAO recipientDAO;
	private UserMessageService messageService;
	
	/**
	 * Name returned in place of a recipient name when the recipient record or reference is null.
	 */
	public static String DELETED = "DELETED";
	
	/**
	 * Creates the three working collections, then stores the collaborators, the event and its two
	 * entity-name maps. Nothing is loaded until a report method runs.
	 */
	public EventAuditReportImpl(AuditDAO auditDAO, RecipientDAO recipientDAO, UserMessageService messageService,
	    Event event, Map<String, String> archiveEntityNames, Map<String, String> runtimeEntityNames) {
	  resultRows = new ArrayList<EventAuditReportRow>();
	  auditEventMap = new HashMap<Long, List<ProcessAuditEvent>>();
	  notificationMap = new HashMap<Long, Notification>();
	  
	  this.auditDAO = auditDAO;
	  this.messageService = messageService;
	  this.recipientDAO = recipientDAO;
	  
	  this.setEvent(event);
	  this.setArchiveEntityNames(archiveEntityNames);
	  this.setRuntimeEntityNames(runtimeEntityNames);
	}

	/**
	 * Produces rows grouped by notification tree. Each source notification, taken in order of its
	 * first audit event, contributes its own rows at indent 0 followed by its descendants. The
	 * event's process-termination audit events are appended last at indent 0, whatever their
	 * timestamps. Audit events that are neither tied to a notification nor one of the three
	 * termination types produce no row.
	 */
	@Override
	public List<EventAuditReportRow> getHierarchicalEventAuditReportRows(Locale locale, TimeZone zone) {
		Event event = getEvent();
		
		// The split must come before sorting, because the comparator built below reads
		// auditEventMap, which fillMapWithNotificationAuditEvents fills. With an empty map every
		// source would compare equal.
		List<ProcessAuditEvent> auditEvents = getProcessAuditEvents(event.getId());
		List<ProcessAuditEvent> nonNotificationAuditEvents = 
									fillMapWithNotificationAuditEvents(auditEvents);

		Set<SourceNotification> sourceSet = event.getCopySourceNotifications();
		// Sources with no audit events come first. Sources with events follow, ordered by their
		// first audit event's timestamp and then by id.
		List<SourceNotification>  sortedNotifs =
					sortSourceByAuditEventTime(sourceSet, 
							new NotificationAuditEventComparator(auditEventMap));
		
		Iterator<SourceNotification> sourceIter = sortedNotifs.iterator();
		// New rows join whatever resultRows already holds from earlier report calls on this
		// instance.
		List<EventAuditReportRow> resultList = getResultRows();

		while(sourceIter.hasNext()){
			Notification rootNotif = (Notification) sourceIter.next();
			
			// A root's own rows are all written before any of its children. At deeper levels, by
			// contrast, fillNotificationsRecursive may place children between a notification's
			// rows. Children start at depth 1 because the recursive call increments the 0 passed
			// here.
			addReportRowsForNotification(locale, event, rootNotif, resultList, 0, zone);

			fillNotificationsRecursive(locale, event, rootNotif, resultList, 0, zone);			
		}

		// Add the process termination events, which aren't linked to notifications.
		for (ProcessAuditEvent auditEvent : nonNotificationAuditEvents) {
			// Only PROCESS_TERMINATED, PROCESS_TERMINATED_BY_MNG_SYS and
			// PROCESS_TERMINATED_WITH_ERROR pass; any other non-notification event is skipped.
			if (auditEvent.getApAuditEventType() != TelviRoAuditEventType.PROCESS_TERMINATED &&
					auditEvent.getApAuditEventType() != TelviRoAuditEventType.PROCESS_TERMINATED_BY_MNG_SYS &&
					auditEvent.getApAuditEventType() != TelviRoAuditEventType.PROCESS_TERMINATED_WITH_ERROR)
				continue;
			
			EventAuditReportRow reportRow = new EventAuditReportRowImpl();
			
			String time = ActivityReportRowImpl.getPersonalizedDate(zone, auditEvent.getTimestamp());
			String cat = "EVENT";
			reportRow.setRecipientType(cat);
			reportRow.setTimeStamp(time);
			reportRow.setTimeStampAsDate(auditEvent.getTimestamp());
			
			// No parent notification is passed. The three termination types use only the stored
			// message and, for the management-system case, the event's last action user. An
			// exception from buildMessage is not caught here, unlike in addOneRow, and leaves this
			// method.
			reportRow.setMessage(buildMessage(locale, event, auditEvent, null, zone));
			reportRow.setIndentLevel(0);
			processRowStyleOverrides(auditEvent, reportRow, true);
			
			resultList.add(reportRow);
		}
		
    return resultList;
	}

	/**
	 * Produces one row per audit event, whether or not it is tied to a notification, in the order
	 * getProcessAuditEvents returns them. All rows start at indent 0 before style overrides, and
	 * nothing is filtered or reordered. An exception from buildMessage is not caught in this path
	 * and ends the report.
	 */
	@Override
  public List<EventAuditReportRow> getChronologicalEventAuditReportRows(Locale locale,
      TimeZone zone) {
		Event event = getEvent();

    List<ProcessAuditEvent> auditEvents = getProcessAuditEvents(event.getId());
		
	  List<EventAuditReportRow> resultList = getResultRows();
	  
	  // Must run before the loop so that notificationMap can resolve each audit event's
	  // notification id. A notification audit event whose id is missing from the map keeps
	  // category EVENT and gets a null parent, so the recipient-name parts of its message become
	  // empty strings.
	  buildNotificationMap(event);
		for (ProcessAuditEvent auditEvent : auditEvents) {
			String cat = "EVENT";
	    Notification notif = null;
	    
			// Only NotificationAuditEvent carries a notification id. For such events, when the
			// notification is found, the recipient type becomes its category's name.
			if (auditEvent instanceof NotificationAuditEvent){
				long notifId = ((NotificationAuditEvent)auditEvent).getNotificationId();
				notif = notificationMap.get(new Long(notifId));
				if (notif != null){
					cat = notif.getCategory().getName();
				}
			}
			
			// this controls the message.
			String message = buildMessage(locale, event, auditEvent, notif, zone);
			
			// create the report row now.
			EventAuditReportRow reportRow = new EventAuditReportRowImpl();
			
			String time = ActivityReportRowImpl.getPersonalizedDate(zone, auditEvent.getTimestamp());
			reportRow.setRecipientType(cat);
			reportRow.setTimeStamp(time);
			reportRow.setTimeStampAsDate(auditEvent.getTimestamp());
			
			reportRow.setMessage(message);
			reportRow.setIndentLevel(0);
			// Passing true keeps TEAM-type rows at indent 0 instead of moving them one level left,
			// which from 0 would give -1.
			processRowStyleOverrides(auditEvent, reportRow, true);
			
			resultList.add(reportRow);
		}
		
    return resultList;
	}

  /**
   * Loads the current event's audit events from the runtime entity, or from the archive entity
   * when the runtime query returns an empty list. Both report methods call this first, and the
   * list it returns drives every row they build.
   */
  private List<ProcessAuditEvent> getProcessAuditEvents(long eventId) {
    String entityName = getRuntimeEntityNames().get("ProcessAuditEvent");
    
    List<ProcessAuditEvent> auditEvents = auditDAO.getProcessAuditEvents(event.getId(), entityName);
    
    // An empty runtime result is the only signal used to switch to the archive entity name.
    if (auditEvents.isEmpty()) {
      entityName = getArchiveEntityNames().get("ProcessAuditEvent");
    }
    
    // The returned list always comes from this second query. It uses the archive name when the
    // runtime query found nothing and the runtime name again otherwise.
    auditEvents = auditDAO.getProcessAuditEvents(event.getId(), entityName);
    
    return auditEvents;
  }
	
	/**
	 * Returns the shared accumulator itself, not a copy, so callers append straight into
	 * resultRows.
	 */
	private List<EventAuditReportRow> getResultRows() {
		return this.resultRows;
	}

	/**
	 * Create the map of Notification auditevent lists from the full list.  Each map
	 * value will be a list of audit events for that notification's.  Any non-notification
	 * events are returned in a separate list.
	 */
	private List<ProcessAuditEvent> fillMapWithNotificationAuditEvents(List<ProcessAuditEvent> list){
		// Events that are not NotificationAuditEvent are collected here in input order. The
		// hierarchical caller later keeps only the termination types among them.
		List<ProcessAuditEvent> nonNotificationAuditEvents = new ArrayList<ProcessAuditEvent>();
		
		for (ProcessAuditEvent processAuditEvent : list) {
			if (processAuditEvent instanceof NotificationAuditEvent) {
				NotificationAuditEvent notifAuditEvent = (NotificationAuditEvent)processAuditEvent;

				Long id = new Long(notifAuditEvent.getNotificationId());
				List<ProcessAuditEvent> subList = auditEventMap.get(id);
				// A new list starts with one element, so no list stored in the map is ever empty.
				// getFirstChildTime relies on this when it reads index 0 after only a null check.
				if (subList == null){
					// need to initialize the list for this notification.
					subList = new ArrayList<ProcessAuditEvent>();
					subList.add(notifAuditEvent);
					auditEventMap.put(id, subList);
				}else{
					// add it to the list.
					subList.add(notifAuditEvent);
					// Sorting again after each later addition keeps every list ordered by
					// AuditEventImpl's default comparator, so index 0 is the first event in that
					// order. A notification with n events has its list sorted n-1 times here.
					Collections.sort(subList, AuditEventImpl.getDefaultComparator());
				}
			}
			else {
				nonNotificationAuditEvents.add(processAuditEvent);
			}
		}
		
		return nonNotificationAuditEvents;
	}
	
	/**
	 * Appends rows for every descendant of rootNotif, one tree level per call, into listToFill. A
	 * child with audit events writes its rows in order and inserts its own subtree before the
	 * first of those rows that is later than the subtree's earliest audit time. A child without
	 * audit events writes nothing itself, but its subtree is still visited unless its category is
	 * LIVE.
	 */
	private void fillNotificationsRecursive(Locale locale, Event event, 
			Notification rootNotif, List<EventAuditReportRow> listToFill, 
			int depthLevel, TimeZone zone){
		// The caller passes the parent's depth, so children are one level deeper. The hierarchical
		// report passes 0, giving a source's direct children indent 1 and its grandchildren indent
		// 2.
		depthLevel++;
		
		// what to do with the children?
		Set<Notification> notifications = rootNotif.getChildren();
		Iterator<Notification> notifIter = null;
		
		if (notifications != null) {
			// Siblings are visited in comparator order: those with no audit events first, then the
			// rest by first audit timestamp and id.
			List<Notification>  sortedNotifs =
				sortByAuditEventTime(notifications, new NotificationAuditEventComparator(auditEventMap));
			 notifIter = sortedNotifs.iterator();

			int rowNumber = 0;
			while (notifIter.hasNext()) {
				rowNumber++;
				Notification notif = (Notification) notifIter.next();
				// This is the earliest known audit time below this child, from getFirstChildTime.
				// It is null when no descendant has audit events.
				Date childTime = getFirstChildTime(notif);
  			
  			NotificationCategory cat = notif.getCategory();
        List<ProcessAuditEvent> auditEventList = auditEventMap.get(new Long(notif.getId()));
        
             // Does this notification have any audit events?  
        if (auditEventList != null && auditEventList.size() > 0) {  
          // Does this notifications' first child have a time that is later than
          // one of this notifications audit events?
          int entryIndex = auditEventList.size();
          // entryIndex is the index of the first audit event strictly later than childTime, or the
          // list size if none is. With audit times 10, 20, 30 and childTime 15 it becomes 1: the
          // row at 10 is written, then the subtree, then the rows at 20 and 30. With childTime 30
          // nothing is strictly later, so all three rows come before the subtree.
          if (childTime != null) {
            // Step through notification audit events until we find one that a child is
            // greater than.
            for(int i = 0; i < auditEventList.size(); i++) {
              ProcessAuditEvent auditEvent = auditEventList.get(i);
              if (childTime.before(auditEvent.getTimestamp())) {
                // This child should fit in right before this row.
                entryIndex = i;
                break;
              }
            }
          }

          // At this point, we found which index to do the insertion at.
          
          // add all of the rows from this notification up to the audit position.
          for(int i = 0; i < entryIndex; i++) {
            ProcessAuditEvent auditEvent = (ProcessAuditEvent) auditEventList.get(i);
            // These rows are written at depthLevel, the same indent as the notification's
            // siblings.
            addOneRow(auditEvent, locale, event, notif, listToFill, depthLevel, zone);
          }
          
          // The subtree is visited only when some descendant has audit events. When childTime is
          // null, entryIndex equals the list size, so the first loop writes every row and the
          // second loop adds none.
          if (childTime != null) {
            fillNotificationsRecursive(locale, event, notif, listToFill, depthLevel, zone);
          }
          
          // Now add the remaining rows of this notification.
          for(int i = entryIndex; i < auditEventList.size(); i++) {
            ProcessAuditEvent auditEvent = (ProcessAuditEvent) auditEventList.get(i);
            addOneRow(auditEvent, locale, event, notif, listToFill, depthLevel, zone);
          }
          // Skips the category switch below, which handles only notifications that have no audit
          // events.
          continue;
        } // no audit entries at all.  
				
			  // Reached only when the notification has no audit events. A LIVE notification is
			  // dropped together with its whole subtree. Any other category is passed through so
			  // that its descendants can still add rows one level deeper.
			  switch(cat)
				{
				case LIVE:
					// no event entries for a live notification, skip it
					// and its children
					break;
				default:
					fillNotificationsRecursive(locale, event, notif, listToFill, depthLevel, zone);
				}

			}
		}
	}
	
	/**
	 * Finds the time used to place this notification's subtree among its own rows. Direct children
	 * are checked first in comparator order, and the first one with audit events supplies its
	 * first event's timestamp. Only when no direct child has events does the search descend, child
	 * by child in the same order, returning the first non-null result. The result is null when
	 * there are no children or no descendant has audit events.
	 */
	private Date getFirstChildTime(Notification notif) {
    Date time = null;
    
    Set<Notification> children = notif.getChildren();
    if (children == null || children.size() == 0) {
      return null;
    }
    
    // The comparator puts children without events first and orders the rest by first timestamp.
    // The first child found with events in this order therefore also has the earliest first
    // timestamp among the direct children.
    List<Notification> sortedChildren = sortByAuditEventTime(children, new NotificationAuditEventComparator(auditEventMap));
    
    Notification nextNotif;
    
    // get this notifications first child.  if that child has audit events, return
    // that time.  If not, recurse to that child's children.
    for (Notification nextNotification : sortedChildren) {
      nextNotif = nextNotification;
      
      List<ProcessAuditEvent> subList = auditEventMap.get(new Long(nextNotif.getId()));
      // A non-null list always has at least one element, so index 0 exists.
      if (subList != null) {
        // The child has audit entries, so return the time for this child.
        time = subList.get(0).getTimestamp();
        return time;
      }
    }
    
    // If we get here, the next notifications didn't have audit entries, So, check their
    // children.
    for (Notification nextNotification : sortedChildren) {
      nextNotif = nextNotification;
      
      // The search is depth-first: the first child whose subtree has any audit event wins, even if
      // a later child's subtree holds an earlier time.
      Date recursedDate = getFirstChildTime(nextNotif);
      if (recursedDate != null) {
        return recursedDate;
      }
    }
    
    return null;
	}
	
	/**
	 * Writes every audit event of one notification as a row at depthLevel. A notification with no
	 * entry in auditEventMap produces no rows.
	 */
	private void addReportRowsForNotification(Locale locale, Event event, 
			Notification notif, List<EventAuditReportRow> listToFill, 
			int depthLevel, TimeZone zone){
		List<ProcessAuditEvent> subList = auditEventMap.get(new Long(notif.getId()));

		if (subList == null){
			return;
		}
		
		// make sure they are sorted.
		Collections.sort(subList, AuditEventImpl.getDefaultComparator());
		
		// The sort above works in place on the list stored in auditEventMap, which the comparator
		// and getFirstChildTime also read.
		Iterator<ProcessAuditEvent> iter = subList.iterator();

		// Create one row for each audit event of the notification.
		while (iter.hasNext()) {
			ProcessAuditEvent auditEvent = (ProcessAuditEvent) iter.next();
			addOneRow(auditEvent, locale, event, notif, listToFill, depthLevel, zone);
		}
	}
	
	/**
	 * Builds and appends one row for an audit event under its notification. The row gets the
	 * timestamp, the message, the given indent and the notification's category name as recipient
	 * type, then any style override with flushLeft false.
	 */
	private void addOneRow(ProcessAuditEvent auditEvent, Locale locale, Event event, 
			Notification notif, List<EventAuditReportRow> listToFill, 
			int depthLevel, TimeZone zone) { 
		EventAuditReportRow reportRow = new EventAuditReportRowImpl();
		
		String time = ActivityReportRowImpl.getPersonalizedDate(zone, auditEvent.getTimestamp());
		reportRow.setTimeStamp(time);
		reportRow.setTimeStampAsDate(auditEvent.getTimestamp());
		
		String message = "";
		// Any exception while building the message becomes the AUDIT_DATA_ERROR text, and the row
		// is still added. An example is a stored message missing the expected "|" separator.
		try { 
			// this controls the message.
			message = buildMessage(locale, event, auditEvent, notif, zone);
		}
		catch (Exception ex) { 
			message = messageService.getMessage(locale, UserMessageType.AUDIT_DATA_ERROR);
		}
		reportRow.setMessage(message);

		reportRow.setIndentLevel(depthLevel);

    // Add this row to the list we are filling.
		NotificationCategory cat = notif.getCategory();
		// notif must be non-null here. Its category name becomes the recipient type before
		// processRowStyleOverrides may replace it.
		reportRow.setRecipientType(cat.getName());
		// This call comes after setIndentLevel because the TEAM override derives its indent from
		// the one already set.
		processRowStyleOverrides(auditEvent, reportRow, false);
		
		listToFill.add(reportRow);
	}

  /**
   * Loads each source notification and all of its descendants into notificationMap by id. A
   * notification reached from two sources is stored once, with the later put replacing the earlier
   * value for that id.
   */
  private void buildNotificationMap(Event event){
    Set<Notification> notifications = null;
    
    Set<SourceNotification> sourceNotifs = event.getCopySourceNotifications();
    
    Iterator<SourceNotification> sourceIter = sourceNotifs.iterator();
    Iterator<Notification> childIter = null;
    Notification nextChild = null;
    Notification nextSource = null;
    
    while(sourceIter.hasNext()){
      nextSource = (Notification)sourceIter.next();
      
      // load the source
      notificationMap.put(new Long(nextSource.getId()), nextSource);
      
      // getChildrenRecursive is iterated directly, so it must return a non-null set even for a
      // source with no children.
      notifications = nextSource.getChildrenRecursive();
      
      childIter = notifications.iterator();
      
      while(childIter.hasNext()) {
        nextChild = (Notification)childIter.next();
        
        notificationMap.put(new Long(nextChild.getId()), nextChild);
      }
    }
  }
  
  /**
	 * Returns a localized version of the given audit event.
	 */
	private String buildMessage(Locale locale, Event event, ProcessAuditEvent auditEvent, 
			Notification parentNotification, TimeZone zone) { 
		// Starts empty and is overwritten by exactly one branch of the switch. The default branch
		// ensures that every audit type yields some text.
		String resultMessage = "";
		// Depending on the type, this raw audit message is shown as is, split on "|", parsed as a
		// timestamp, replaced, or ignored.
		String storedMessage = auditEvent.getAuditMessage();
		String[] displayMessages = null;

		// Each case picks a UserMessageType and its arguments. getNotificationRecipientName names
		// the recipient of the notification the row hangs under, while getRecipientDisplayName
		// looks up, through recipientDAO, the recipient id stored on the audit event. Several
		// cases call methods on storedMessage directly, so a null stored message makes them throw.
		switch(auditEvent.getApAuditEventType()) { 
		case CREATE_SUBSCRIPTION: 
			resultMessage = messageService.getMessage(locale, UserMessageType.CREATE_SUBSCRIPTION, storedMessage);
			break;
		case CREATE_SUBSCRIPTION_NOTIFICATION: 
			resultMessage = messageService.getMessage(locale, UserMessageType.CREATE_SUBSCRIPTION_NOTIFICATION, storedMessage);
			break;
		case DELETE_INCIDENT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DELETE_INCIDENT, storedMessage);
			break;
		case UPDATE_INCIDENT:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.UPDATE_INCIDENT, storedMessage);
			break;
		case DELIVER_EVENT: 
			// The stored message is split on a literal "|", escaped because split takes a regular
			// expression. "A|B" gives the arguments A and B, "A|B|C" drops C, and "B" without a
			// separator gives an empty first argument and B.
			String[] splitted = storedMessage.split("\\|");
			if(splitted.length > 1){
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, splitted[0], splitted[1]);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, "", splitted[0]);
			}
			break;
		case DELIVER_EVENT_FROM_NOTIF: 
			// isEmpty is true for null and for "". In that case the row uses
			// DELIVER_EVENT_NO_TRIGGER and names the parent notification's recipient instead.
			if(!StringUtils.isEmpty(storedMessage)){
				splitted = storedMessage.split("\\|");
				if(splitted.length > 1){
					resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, splitted[0], splitted[1]);
				}else{
					resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT, "", splitted[0]);
				}
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_NO_TRIGGER,
						getNotificationRecipientName(parentNotification));
			}
			break;
		case DELIVER_EVENT_ALL: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_ALL, storedMessage);
			break;

		case DELIVER_EVENT_LIST:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.DELIVER_EVENT_LIST, storedMessage);
			break;

		case DELIVER_EVENT_ALL_FROM_NOTIF: 
			// The message type is the same either way. The stored message fills the argument when
			// present; otherwise the parent notification's recipient name does.
			if(!StringUtils.isEmpty(storedMessage)){
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_ALL, storedMessage);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_EVENT_ALL,
						getNotificationRecipientName(parentNotification));
			}
			break;
		case DELIVER_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELIVER_NOTIFICATION,
					storedMessage);
			break;
		case DELINK_EVENT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT, storedMessage);
			break;
		case DELINK_EVENT_FROM_NOTIF:
			if(!StringUtils.isEmpty(storedMessage)){
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT, storedMessage);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT,
						getNotificationRecipientName(parentNotification));
			}
			break;
		case DELINK_EVENT_LIST:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.DELINK_EVENT_LIST, storedMessage);
			break;

		case DELINK_EVENT_ALL: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT_ALL, storedMessage);
			break;
		case DELINK_EVENT_ALL_FROM_NOTIF:
			if(!StringUtils.isEmpty(storedMessage)){
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT_ALL, storedMessage);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EVENT_ALL,
						getNotificationRecipientName(parentNotification));
			}
			break;
		case DELINK_EXCEPT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_EXCEPT, storedMessage);
			break;
		case DELINK_NOTIFICATION:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_NOTIFICATION,
					storedMessage);
			break;
		case DELINK_NOTIFICATION_EXCLUDE_LIST:
			resultMessage = messageService.getMessage(locale, UserMessageType.DELINK_NOTIFICATION_EXCLUDE_LIST, 
					storedMessage);
			break;
		case DEVICE_NOTIFICATION_CREATED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_NOTIFICATION_CREATED,
					getNotificationRecipientName(parentNotification));
			break;

		case DEVICE_WILL_BE_NOTIFIED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED,
					getNotificationRecipientName(parentNotification));
			break;
		case DEVICE_WILL_BE_NOTIFIED_WITH_DELAY: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED_WITH_DELAY,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case DEVICE_MISSING_MESSAGE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_MISSING_MESSAGE,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case DEVICE_NOT_ACTIVE_AT_THIS_TIME: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_NOT_ON_SCHEDULE,
					getNotificationRecipientName(parentNotification));
			break;
		case DEVICE_WILL_BE_NOTIFIED_LATER:
			// A signed whole number is read as milliseconds since the epoch and shown in the
			// report's time zone as yyyy/MM/dd HH:mm:ss, so "0" in UTC becomes 1970/01/01
			// 00:00:00. Any other text is passed through unchanged. A digit string too long for a
			// long makes parseLong throw NumberFormatException.
			if(storedMessage.matches(IS_DATE_LONG)){ 
				// This is a really nasty way of telling if the delay is a date or a relative number.
				long gmtLong = Long.parseLong(storedMessage);
				Date date = new Date(gmtLong);  
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				sdformat.setTimeZone(zone);
				resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED_LATER,
						getNotificationRecipientName(parentNotification), sdformat.format(date));
			}else{
				// Assume it's just an integer number.
				resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_WILL_BE_NOTIFIED_LATER,
						getNotificationRecipientName(parentNotification), storedMessage);
			}
			break;
		case DEVICE_DUPLICATE_NOTIFICATION: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_DUPLICATE_NOTIFICATION,
					getNotificationRecipientName(parentNotification));
			break;
		case DEVICE_CREATE_CONTACT_SESSION: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_CREATE_CONTACT_SESSION,
					getNotificationRecipientName(parentNotification));
			break;
		case DEVICE_DELETED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_DELETED,
					getNotificationRecipientName(parentNotification));
			break;

		case DEVICE_IGNORE_TIMEFRAMES:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.DEVICE_IGNORE_TIMEFRAMES, getNotificationRecipientName(parentNotification));
			break;

		// These override cases name the recipient stored on the audit event rather than the
		// recipient of the notification.
		case DEVICE_OVERRIDE_FAILED_INVALID_PIN: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PIN,
					getRecipientDisplayName(auditEvent));
			break;
		case DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER,
					getRecipientDisplayName(auditEvent));
			break;
		case DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND,
					getRecipientDisplayName(auditEvent), storedMessage);
			break;
		case DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE,
					getRecipientDisplayName(auditEvent), storedMessage);
			break;
		case DEVICE_OVERRIDE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE,
					getRecipientDisplayName(auditEvent), storedMessage);
			break;
		case DEVICE_OVERRIDE_NOTIFICATION: 
			resultMessage = messageService.getMessage(locale, UserMessageType.DEVICE_OVERRIDE_NOTIFICATION,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case PERSON_NOTIFICATION_BROWSER_RESPONDED:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.PERSON_NOTIFICATION_BROWSER_RESPONDED, 
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case PERSON_NOTIFICATION_PHONE_RESPONDED: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.PERSON_NOTIFICATION_PHONE_RESPONDED, getNotificationRecipientName(parentNotification), storedMessage);
			break;
    // The event id comes from the audit event itself, boxed with Long.valueOf. The incident id and
    // domain name come from the event being reported.
    case EVENT_CREATED:
      resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_CREATED,
          Long.valueOf(auditEvent.getEventId()), event.getIncidentId(), event.getDomainName());
      break;
		case EVENT_CREATED_XML: 
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_CREATED_XML, 
					Long.valueOf(auditEvent.getEventId()), event.getIncidentId(), event.getDomainName(), storedMessage);
			break;
		case EVENT_COMPLETED:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.EVENT_COMPLETED, storedMessage);
			break;

		case GROUP_DELETED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_DELETED,
					getNotificationRecipientName(parentNotification));
			break;

		case GROUP_NOTIFY_NO_ACTIVE_TEAM:
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_NOTIFY_NO_ACTIVE_TEAM,
					getRecipientDisplayName(auditEvent));
			break;

		case GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.GROUP_NOTIFY_NO_TEAM_FOR_SCHEDULE, getNotificationRecipientName(parentNotification));
			break;

		case GROUP_NOTIFY_NO_TEAM:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.GROUP_NOTIFY_NO_TEAM, getNotificationRecipientName(parentNotification));
			break;
		case GROUP_NOTIFY_RECIPIENT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_NOTIFY_RECIPIENT,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case GROUP_CIRCULAR_REFERENCE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.GROUP_CIRCULAR_REFERENCE,
					getNotificationRecipientName(parentNotification));
			break;

		case INACTIVE_RECIPIENT:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.INACTIVE_RECIPIENT, getNotificationRecipientName(parentNotification), 
					getRecipientDisplayName(auditEvent));
			break;
		case INACTIVE_PRIORITY_TOO_LOW:
			resultMessage = messageService.getMessage(locale, UserMessageType.INACTIVE_PRIORITY_TOO_LOW,
					getNotificationRecipientName(parentNotification), getRecipientDisplayName(auditEvent));
			break;

		case LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_MACHINE_DETECT:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_MACHINE_DETECT,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;

		case LIVE_NOTIFICATION_CREATED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_CREATED,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case LIVE_NOTIFICATION_DEVICE_DELIVERED:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_DEVICE_DELIVERED, getNotificationRecipientName(parentNotification));
			break;
		case LIVE_NOTIFICATION_DEVICE_READ: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_DEVICE_READ, getNotificationRecipientName(parentNotification));
			break;
		case LIVE_NOTIFICATION_DELIVERY_FAILURE: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_DELIVERY_FAILURE, getNotificationRecipientName(parentNotification));
			break;
		case LIVE_NOTIFICATION_QUERY_FAILURE: 
			resultMessage = messageService.getMessage(locale,
					UserMessageType.LIVE_NOTIFICATION_QUERY_FAILURE, getNotificationRecipientName(parentNotification));
			break;
		case LIVE_NOTIFICATION_SUSPENDED: 
			// Uses the same timestamp test as DEVICE_WILL_BE_NOTIFIED_LATER, but text that is not
			// a number is dropped and the message takes only the recipient name.
			if(storedMessage.matches(IS_DATE_LONG)){ 
				// This is a really nasty way of telling if the delay is a date or a relative number.
				long gmtLong = Long.parseLong(storedMessage);
				Date date = new Date(gmtLong);  
				SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				sdformat.setTimeZone(zone);
				resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_SUSPENDED,
						getNotificationRecipientName(parentNotification), sdformat.format(date));
			}else{
				resultMessage = messageService.getMessage(locale, 
						UserMessageType.LIVE_NOTIFICATION_SUSPENDED, getNotificationRecipientName(parentNotification));
			}
			break;
		case LIVE_NOTIFICATION_DELIVERY_ERROR: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_DELIVERY_ERROR, getNotificationRecipientName(parentNotification),
					storedMessage);
			break;
		case LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES, getNotificationRecipientName(parentNotification));
			break;

		case LIVE_NOTIFICATION_PROVIDER_DELIVERED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_PROVIDER_DELIVERED,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case LIVE_NOTIFICATION_DUPLICATED: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_DUPLICATED, getNotificationRecipientName(parentNotification));
			break;
		case PHONE_NOTIFICATION_PROVIDER_DELIVERED:
			resultMessage = messageService.getMessage(locale, UserMessageType.PHONE_NOTIFICATION_PROVIDER_DELIVERED,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
			
		case LIVE_NOTIFICATION_PROVIDER_TIMEOUT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case LIVE_NOTIFICATION_REPLY_RECEIVED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_REPLY_RECEIVED,
					getNotificationRecipientName(parentNotification),
					storedMessage);
			break;
		case LIVE_NOTIFICATION_RETRY: 
			// A null stored message is replaced with "Not Available", so this argument is never
			// null.
			if(storedMessage == null){
				storedMessage = "Not Available";
			}
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_RETRY,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case LIVE_NOTIFICATION_TIMED_OUT: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.LIVE_NOTIFICATION_TIMED_OUT, getNotificationRecipientName(parentNotification));
			break;
		case LIVE_NOTIFICATION_NO_PHONE_LINES:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_NO_PHONE_LINES, 
					getNotificationRecipientName(parentNotification));
			break;
		case LIVE_NOTIFICATION_VALIDATION_REJECT:
			resultMessage = messageService.getMessage(locale, UserMessageType.LIVE_NOTIFICATION_VALIDATION_REJECT,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;

    case PHONE_TRANSFER_CANCEL:
      resultMessage = messageService.getMessage(locale,
          UserMessageType.PHONE_TRANSFER_CANCEL, getNotificationRecipientName(parentNotification));
      break;

    case PHONE_TRANSFER_IN_PROGRESS:
      resultMessage = messageService.getMessage(locale,
          UserMessageType.PHONE_TRANSFER_IN_PROGRESS, getNotificationRecipientName(parentNotification));
      break;
  
    case PHONE_TRANSFER_SUCCESS:
      resultMessage = messageService.getMessage(locale,
          UserMessageType.PHONE_TRANSFER_SUCCESS, getNotificationRecipientName(parentNotification));
      break;
  
    case PHONE_TRANSFER_FAILED:
      resultMessage = messageService.getMessage(locale,
          UserMessageType.PHONE_TRANSFER_FAILED, getNotificationRecipientName(parentNotification), storedMessage);
      break;
			    
    case NOTIFICATION_DELINKED_CANNOT_REQUEUE:
      resultMessage = messageService.getMessage(locale,
          UserMessageType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
      break;

    case NOTIFICATION_REQUEUE:
      resultMessage = messageService.getMessage(locale,
          UserMessageType.NOTIFICATION_REQUEUE);
      break;

    case NOTIFICATION_RECEIVED_RESPONSE:
		resultMessage = messageService.getMessage(locale,
				UserMessageType.NOTIFICATION_RECEIVED_RESPONSE, 
				getRecipientDisplayName(auditEvent), storedMessage);
		break;

    case PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.PERSON_NOTIFICATION_IGNORE_DEVICE_DELAYS, getNotificationRecipientName(parentNotification));
			break;
		case PERSON_USE_DEFAULT_DEVICES: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.PERSON_USE_DEFAULT_DEVICES, getNotificationRecipientName(parentNotification));
			break;
		case PERSON_DELETED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.PERSON_DELETED,
					getNotificationRecipientName(parentNotification));
			break;

		case PERSON_HAS_NOTIFIABLE_DEVICES:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.NOTIFIABLE_DEVICES_FOR_PERSON, getNotificationRecipientName(parentNotification),
					storedMessage);
			break;
		case PERSON_NO_NOTIFIABLE_DEVICES: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.NO_NOTIFIABLE_DEVICES_FOR_PERSON, getNotificationRecipientName(parentNotification));
			break;
		case PERSON_NO_DEVICES_AFTER_FILTERING: 
			resultMessage = messageService.getMessage(locale, UserMessageType.NO_DEVICES_AFTER_FILTERING,
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		// The escalation level comes from the parent notification. It is 0 when that notification
		// is null or is not a recipient notification.
		case PERSON_NOTIFICATION_ESCALATED:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.PERSON_NOTIFICATION_ESCALATED, getNotificationRecipientName(parentNotification), 
					getEscalationLevel(parentNotification));
			break;

		case PROCESS_TERMINATED_WITH_ERROR:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.PROCESS_TERMINATED_WITH_ERROR, storedMessage);
			break;
		case PROCESS_TERMINATED:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.PROCESS_TERMINATED, storedMessage);
			break;
		// Adds the event's last action user as a second argument after the stored message.
		case PROCESS_TERMINATED_BY_MNG_SYS:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.PROCESS_TERMINATED_BY_MNG_SYS, storedMessage, event.getLastActionUser());
			break;
		case REPLACEMENT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.REPLACEMENT,
					getRecipientDisplayName(auditEvent), storedMessage);
			break;
		case REPLACEMENT_CIRCULAR_REFERENCE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.REPLACEMENT_CIRCULAR_REFERENCE, 
					getRecipientDisplayName(auditEvent));
			break;
		case RECIPIENT_NOT_FOUND: 
			resultMessage = messageService.getMessage(locale, UserMessageType.RECIPIENT_NOT_FOUND,
					storedMessage);
			break;

		case RESPONSE:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.RESPONSE, storedMessage);
			break;

		case SCRIPT_REPORT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.SCRIPT_REPORT,
					storedMessage);
			break;
		case SCRIPT_NOTIFICATION_REPORT:
			resultMessage = messageService.getMessage(locale, UserMessageType.SCRIPT_NOTIFICATION_REPORT, 
					getNotificationRecipientName(parentNotification), storedMessage);
			break;
		case SCRIPT_PERSON_REPORT: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.SCRIPT_PERSON_REPORT, getRecipientDisplayName(auditEvent), storedMessage);
			break;
		case SEND_EXTERNAL_REQUEST: 
			resultMessage = messageService.getMessage(locale, UserMessageType.SEND_EXTERNAL_REQUEST, storedMessage);
			break;
		case SEND_EXTERNAL_MESSAGE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.SEND_EXTERNAL_MESSAGE, storedMessage);
			break;
		case SEND_NOTIFICATION:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.SEND_NOTIFICATION);
			break;
		case SEND_NOTIFICATION_ENHANCED_MSG: 
			resultMessage = messageService.getMessage(locale, UserMessageType.SEND_NOTIFICATION_ENHANCED_MSG);
			break;
		case SOURCE_NOTIFY_RECIPIENT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFY_RECIPIENT,
					getNotificationRecipientName(parentNotification));
			break;
    case SOURCE_NOTIFICATION_MESSAGE:
      resultMessage = messageService.getMessage(locale,
          UserMessageType.SOURCE_NOTIFICATION_MESSAGE);
      break;

    case SOURCE_NOTIFICATION_RECIPIENT_INACTIVE: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_INACTIVE, 
					getRecipientDisplayName(auditEvent));
			break;
		case SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_INVALID_TYPE, 
					getRecipientDisplayName(auditEvent));
			break;
		case SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_INCOMPLETE, 
					getRecipientDisplayName(auditEvent));
			break;
		// The stored message must hold at least two "|"-separated parts. The first part is passed
		// as text; the second is formatted as a date when it is a signed whole number and passed
		// as is otherwise. With only one part, reading index 1 throws
		// ArrayIndexOutOfBoundsException, which addOneRow turns into the audit-data-error text.
		case SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE: 
		  // Possibly a combined date and other information into the audit message, so handle it.
		  displayMessages = storedMessage.split("\\|");
      if(displayMessages[1].matches(IS_DATE_LONG)){ 
        // This is a really nasty way of telling if the delay is a date or a relative number.
        long gmtLong = Long.parseLong(displayMessages[1]);
        Date date = new Date(gmtLong);  
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdformat.setTimeZone(zone);
        resultMessage = messageService.getMessage(locale, UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE,
            getNotificationRecipientName(parentNotification), displayMessages[0], sdformat.format(date));
      }else{
        resultMessage = messageService.getMessage(locale, 
            UserMessageType.SOURCE_NOTIFICATION_RECIPIENT_NOT_AVAILABLE,
            getNotificationRecipientName(parentNotification), displayMessages[0], displayMessages[1]);
      }
			break;
		case SOURCE_NOTIFICATION_NO_RECIPIENTS:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.SOURCE_NOTIFICATION_NO_RECIPIENTS);
			break;
		case TEAM_CIRCULAR_REFERENCE:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_CIRCULAR_REFERENCE,
					getNotificationRecipientName(parentNotification));
			break;
		case TEAM_DELETED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_DELETED,
					getNotificationRecipientName(parentNotification));
			break;
		case TEAM_NOTIFICATION_ESCALATED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATED,
					getRecipientDisplayName(auditEvent), getNotificationRecipientName(parentNotification), 
					getEscalationLevel(parentNotification));
			break;
		case TEAM_NOTIFY_RECIPIENT: 
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFY_RECIPIENT, 
					getNotificationRecipientName(parentNotification), getRecipientDisplayName(auditEvent));
			break;
		case TEAM_NOTIFY_RECIPIENT_PLAN:
			// "0" selects the PLAN_1 text, which omits the stored value. Any other value, such as
			// "2", selects PLAN_2 and is passed as its third argument.
			if(storedMessage.equalsIgnoreCase("0")){
				resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFY_RECIPIENT_PLAN_1,
						getRecipientDisplayName(auditEvent), getNotificationRecipientName(parentNotification));
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFY_RECIPIENT_PLAN_2,
						getRecipientDisplayName(auditEvent), getNotificationRecipientName(parentNotification),
						storedMessage);
			}
			break;
		case TEAM_NO_MEMBERS:
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NO_MEMBERS,
					getNotificationRecipientName(parentNotification));
			break;
		case TEAM_MEMBER_REMOVED:
			resultMessage = messageService.getMessage(locale,
					UserMessageType.TEAM_MEMBER_REMOVED, getNotificationRecipientName(parentNotification));
			break;
		case TEAM_MEMBER_INVALID_TYPE: 
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.TEAM_MEMBER_INVALID_TYPE, getRecipientDisplayName(auditEvent));
			break;
		case TEAM_RECIPIENT_INACTIVE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_RECIPIENT_INACTIVE,
					getNotificationRecipientName(parentNotification), getRecipientDisplayName(auditEvent));
			break;
		case TEAM_RECIPIENT_INCOMPLETE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_RECIPIENT_INCOMPLETE,
					getNotificationRecipientName(parentNotification), getRecipientDisplayName(auditEvent));
			break;

		case TERMINATED_EVENT_BY_USER:
			resultMessage = messageService.getMessage(locale, UserMessageType.TERMINATED_EVENT_BY_USER);
			break;

		case UNDEFINED_DOMAIN:
			resultMessage = messageService.getMessage(locale, UserMessageType.UNDEFINED_DOMAIN, 
					storedMessage);
			break;
		case UNDEFINED_DEFAULT_DOMAIN: 
			resultMessage = messageService.getMessage(locale, UserMessageType.UNDEFINED_DEFAULT_DOMAIN);
			break;
		case USER_INTERACTION_SUCCESS:
			if(!StringUtils.isEmpty(storedMessage)){
				resultMessage = messageService.getMessage(locale, UserMessageType.USER_INTERACTION_SUCCESS, storedMessage);
			}else{
				resultMessage = messageService.getMessage(locale, UserMessageType.USER_INTERACTION_SUCCESS);
			}
			break;
		case USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE:
			resultMessage = messageService.getMessage(locale, 
					UserMessageType.USER_SERVICE_PROVIDER_EMPTY_OR_DISABLE, storedMessage);
			break;
		case USER_SERVICE_PROVIDER_EXHAUSTED:
			resultMessage = messageService.getMessage(locale, UserMessageType.USER_SERVICE_PROVIDER_EXHAUSTED, storedMessage);
			break;
		case PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE: 
			resultMessage = messageService.getMessage(locale, UserMessageType.PROTOCOL_PROVIDER_WITHOUT_DEVICE_ENGINE,
					storedMessage);
			break;
			
		case EVENT_SUSPENDED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_SUSPENDED, storedMessage);
			break;
		case EVENT_RESUMED: 
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_RESUMED, storedMessage);
			break;	
		case EVENT_UPDATED:
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_UPDATED, storedMessage);
			break;
		case UPDATE_EVENT:
			resultMessage = messageService.getMessage(locale, UserMessageType.UPDATE_EVENT, storedMessage);
			break;
		case UPDATE_EVENT_BEGIN:
			resultMessage = messageService.getMessage(locale, UserMessageType.UPDATE_EVENT_BEGIN, storedMessage);
			break;
		case EVENT_COMPLETED_NO_UPDATE:
			resultMessage = messageService.getMessage(locale, UserMessageType.EVENT_COMPLETED_NO_UPDATE, storedMessage);
			break;
    
		case UPDATE_SCRIPT_NOT_FOUND:
			resultMessage = messageService.getMessage(locale, UserMessageType.UPDATE_SCRIPT_NOT_FOUND, storedMessage);
			break;
		case TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS: 
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_BYPASS_SUCCESS, storedMessage);
			break;
		case TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED: 
			// Only the part before the first "|" is shown, so "a|b" gives "a" and a message
			// without a separator is passed whole. The next two cases work the same way.
			displayMessages = storedMessage.split("\\|");
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_BYPASS_FAILED, displayMessages[0]);
			break;
		case TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION: 
			displayMessages = storedMessage.split("\\|");
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_NO_MORE_ESCALATION, displayMessages[0]);
			break;
		case TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER: 
			displayMessages = storedMessage.split("\\|");
			resultMessage = messageService.getMessage(locale, UserMessageType.TEAM_NOTIFICATION_ESCALATE_NOT_TEAM_MEMBER, displayMessages[0]);
			break;

		default:
			// Types without a case here show the enum constant's name instead of localized text.
			resultMessage=auditEvent.getApAuditEventType().name();
			break;
		}

		return resultMessage;
	}

	/**
	 * Looks up the recipient whose id is stored on a notification audit event. It returns DELETED
	 * when the DAO finds none and "" for an audit event not tied to a notification. Each call goes
	 * to recipientDAO, so a report makes one lookup per message that uses this name.
	 */
	private String getRecipientDisplayName(ProcessAuditEvent auditEvent) {
    String name = "";
    
    if (auditEvent instanceof NotificationAuditEvent) {
      NotificationAuditEvent notifAuditEvent = (NotificationAuditEvent) auditEvent;
      
      Recipient recipient = recipientDAO.getRecipient(notifAuditEvent.getRecipientId());
      if (recipient == null) {
        return DELETED;
      }
      
      name = ((Recipient) recipient).getDisplayName();
    }
    
    return name;
	}

  /**
   * Resolves the display name shown for the notification a row belongs to. A recipient
   * notification uses its own recipient. A LiveNotification uses the recipient of its parent,
   * which must be a DeviceNotification or the cast throws ClassCastException. DELETED stands in
   * when that recipient is null, and "" is returned for a null notification or any other kind.
   */
  private String getNotificationRecipientName(Notification notification) {
    String recipientName = "";
    
    if (notification != null) {
      if (notification.isRecipientNotification()) {
        RecipientNotification recipNotif = (RecipientNotification) notification;

        if (recipNotif.getRecipient() == null) {
          return DELETED;
        }
        
      	recipientName = ((RecipientNotification) notification).getRecipient().getDisplayName();
      }
      else if (notification instanceof LiveNotification) {
      	DeviceNotification deviceNotif = (DeviceNotification)notification.getParent();
        if (deviceNotif.getRecipient() == null){
          return DELETED;
        }
      	recipientName = deviceNotif.getRecipient().getDisplayName();
      }
    }

    return recipientName;
  }

  /**
   * Returns 0 for null or for any notification that is not a recipient notification. A row
   * therefore shows level 0 in those cases as well as for a real level of 0.
   */
  private int getEscalationLevel(Notification notification) {
    int escalationLevel = 0;

    if (notification != null) {
      if (notification.isRecipientNotification()) {
        RecipientNotification recipNotif = (RecipientNotification) notification;
        escalationLevel = recipNotif.getEscalationLevel();
      }
    }

    return escalationLevel;
  }

	/**
	 * Adjusts a built row by audit type, after its indent and recipient type are set.
	 * Source-recipient rows become SOURCE and source-message rows become EVENT, both at indent 0.
	 * Team plan and team escalation rows become TEAM and move one level left, or to 0 when
	 * flushLeft is true, as for flat and termination rows.
	 */
	void processRowStyleOverrides(ProcessAuditEvent auditEvent, EventAuditReportRow reportRow,
	    boolean flushLeft) {
		if(auditEvent.getApAuditEventType() == TelviRoAuditEventType.SOURCE_NOTIFY_RECIPIENT){
			reportRow.setRecipientType("SOURCE");
			reportRow.setIndentLevel(0);
		}
		if(auditEvent.getApAuditEventType() == TelviRoAuditEventType.SOURCE_NOTIFICATION_MESSAGE){
			reportRow.setRecipientType("EVENT");
			reportRow.setIndentLevel(0);
		}

		if(auditEvent.getApAuditEventType() == TelviRoAuditEventType.TEAM_NOTIFY_RECIPIENT_PLAN ||
				auditEvent.getApAuditEventType() == TelviRoAuditEventType.TEAM_NOTIFICATION_ESCALATED){
			reportRow.setRecipientType("TEAM");
			if (flushLeft){
				reportRow.setIndentLevel(0);
			}
			else{
				// A team row built at depth 2 ends at indent 1, and one built at depth 1 ends at
				// 0.
				reportRow.setIndentLevel(reportRow.getIndentLevelInt()-1);
			}
		}
	}
	
  /**
   * Copies the set into a list and sorts it with the audit-time comparator. Collections.sort is
   * stable, so sources that compare equal keep the set's iteration order, and a null set gives
   * null. A Comparator of Notification can sort this list only because SourceNotification is a
   * Notification subtype, as Collections.sort's signature requires.
   */
  private List<SourceNotification> sortSourceByAuditEventTime(
      Set<SourceNotification> sourceSet, NotificationAuditEventComparator compare) {
    if (sourceSet == null) {
      return null;
    }
    
    List<SourceNotification> sortedList = new ArrayList<SourceNotification>();
    sortedList.addAll(sourceSet);
    
    Collections.sort(sortedList, compare);
    
    return sortedList;
  }

  /**
   * Works like sortSourceByAuditEventTime but on child notification sets. It orders siblings for
   * fillNotificationsRecursive and getFirstChildTime.
   */
  private List<Notification> sortByAuditEventTime(
      Set<Notification> sourceSet, NotificationAuditEventComparator compare) {
    if (sourceSet == null) {
      return null;
    }
    
    List<Notification> sortedList = new ArrayList<Notification>();
    sortedList.addAll(sourceSet);
    
    Collections.sort(sortedList, compare);
    
    return sortedList;
  }
  
  /**
   * Orders notifications by the first entry of their audit-event lists in the map it is given. It
   * only reads that map, so the map must be filled before sorting; both sorts in this class pass
   * the outer auditEventMap.
   */
  private class NotificationAuditEventComparator implements Comparator<Notification> {
    private Map<Long, List<ProcessAuditEvent>> auditEventMap = null;
    
    /**
     * Keeps the map reference itself, so entries added to the map later change the outcome of
     * later comparisons.
     */
    public NotificationAuditEventComparator(Map<Long, List<ProcessAuditEvent>> auditEventMap) {
      this.auditEventMap = auditEventMap;
    }
    
    @Override
    public int compare(Notification not1, Notification not2) {
      // Null arguments raise ClassCastException rather than NullPointerException.
      if (not1 == null || not2 == null) {
        throw new ClassCastException("Cannot compare to NULL notifs.");
      }
      
      // A notification with no audit events sorts before one that has them; two such
      // notifications compare as equal.
      
      List<ProcessAuditEvent> auditEventList1 = this.auditEventMap.get(new Long(not1.getId()));
      List<ProcessAuditEvent> auditEventList2 = this.auditEventMap.get(new Long(not2.getId()));
      boolean empty1 = auditEventList1 == null || auditEventList1.size() == 0;
      boolean empty2 = auditEventList2 == null || auditEventList2.size() == 0;
      
      if (empty1 || empty2) {
        // When not1 has no events and not2 has some, the result is -1; the reverse gives 1.
        return empty1 ? (empty2 ? 0 : -1) : 1;
      }
      
      // Index 0 is the first event in AuditEventImpl's default-comparator order, because
      // fillMapWithNotificationAuditEvents keeps each list sorted that way.
      ProcessAuditEvent ae1 = (ProcessAuditEvent) auditEventList1.get(0);
      
      ProcessAuditEvent ae2 = (ProcessAuditEvent) auditEventList2.get(0);
      
      // Now, its should be safe to use the dates to order.
      int result = ae1.getTimestamp().compareTo(ae2.getTimestamp());
      
      // Equal first timestamps are ordered by the first audit event's id. Equal ids return 0.
      if (result == 0) {
        // With equal timestamps, first audit events with ids 4 and 9 give -1, so the notification
        // whose first event has id 4 comes first.
        if (ae1.getId() < ae2.getId()) {
          result = -1;
        }
        else if (ae1.getId() > ae2.getId()) {
          result = 1;
        }
      }
      
      return result;
    }
  }
  
  /**
   * Both report methods read the event here at the start of each call.
   */
  public Event getEvent() {
    return event;
  }

  public void setEvent(Event event) {
    this.event = event;
  }

  /**
   * Only getProcessAuditEvents reads this, and only its "ProcessAuditEvent" key.
   */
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
