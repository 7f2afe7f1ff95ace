/*
 * Reads notification audit events through Hibernate HQL to report alerts for a person, and to
 * fetch, count or test the audit events of one notification. A paged report first runs a count
 * query, then an entity query that returns rows of (event, audit event id). Those ids are loaded
 * in one IN query, and each row plus its audit event goes to the injected AlertFactory. The person
 * report and the group report differ only in the HQL pair they pass to getActiveAlertReport.
 * alertFactory must be set before the report or recipient methods run.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.dao.AlertReportingDAO;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.RecipientAlert;
import com.mitebex.apex.web.reports.alerts.AlertFactory;
import com.mitebex.apex.web.reports.alerts.AlertPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Implementation of {@link AlertReportingDAO} that uses the AlertFactory to
 * transform notification audit events into Alert objects.
 *
 */
public class AlertReportingDAOImpl extends HibernateDaoSupport implements AlertReportingDAO {

   private static final String NOTIFICATION_AUDIT_EVENT_NAME = NotificationAuditEvent.class.getName();
   private static final String EVENT_NAME = EventImpl.class.getName();

   // -- Start Person related queries
   private static final String ACTIVE_AUDIT_EVENTS_FOR_PERSON_FILTER = "where p_event.recipientId = :recipientId "
            + "and p_event.apAuditEventType = '" + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED + "' and p_event.eventId = ev.id "
            + "and ev.status in ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED + "') "
            + "and ev.version >= " + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
            + " and not exists (select p_event1 from " + NOTIFICATION_AUDIT_EVENT_NAME
            + " p_event1 where p_event1.apAuditEventType = '" + TelviRoAuditEventType.DELINK_PERSON_NOTIFICATION
            + "' and p_event1.notificationId = p_event.notificationId)";

    /**
     * Person filter: PERSON_NOTIFICATION_CREATED audit events addressed to :recipientId whose
     * event is ACTIVE or SUSPENDED and at least the alert-report version. Any notification that
     * also has a DELINK_PERSON_NOTIFICATION audit event is left out.
     */
    private static final String COUNT_PERSON_ACTIVE_AUDIT_EVENTS = "select count(p_event) from " + NOTIFICATION_AUDIT_EVENT_NAME
            + " p_event, " + EVENT_NAME + " ev " + ACTIVE_AUDIT_EVENTS_FOR_PERSON_FILTER;

    /**
     * Each row is an Object[] of (event, audit event id), newest audit event first.
     * getNotificationAuditEvents later resolves the ids.
     */
    private static final String QUERY_PERSON_ACTIVE_AUDIT_EVENTS = "select ev, p_event.id from " + NOTIFICATION_AUDIT_EVENT_NAME
            + " p_event, " + EVENT_NAME + " ev " + ACTIVE_AUDIT_EVENTS_FOR_PERSON_FILTER + " order by p_event.timestamp desc";

    // -- Start Group related queries
    private static final String ACTIVE_AUDIT_EVENT_FOR_GROUP_FILTER = "where g_event.eventId = ev.id and ev.status in ( '" + EventStatus.ACTIVE
            + "', '" + EventStatus.SUSPENDED + "') and ev.version >= "
            + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion() + "and g_event.apAuditEventType = '"
            + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "' " + "and g_event.recipientId in (" + " select elements(p.coveragesSupervised) "
            + " from com.mitebex.apex.model.PersonImpl as p where p.id = :recipientId )";

    /**
     * Group filter: GROUP_NOTIFICATION_CREATED audit events whose recipient is an element of
     * coveragesSupervised of the person with :recipientId. Unlike the person filter, it has no
     * delink exclusion.
     */
    private static final String COUNT_GROUP_ACTIVE_AUDIT_EVENTS = "select count(g_event) from " + NOTIFICATION_AUDIT_EVENT_NAME + " g_event, "
            + EVENT_NAME + " ev " + ACTIVE_AUDIT_EVENT_FOR_GROUP_FILTER;

    /**
     * Uses the same (event, id) row shape as the person query, so getActiveAlertReport handles
     * both.
     */
    private static final String QUERY_GROUP_ACTIVE_AUDIT_EVENTS = "select ev, g_event.id from " + NOTIFICATION_AUDIT_EVENT_NAME + " g_event, "
            + EVENT_NAME + " ev " + ACTIVE_AUDIT_EVENT_FOR_GROUP_FILTER + " order by g_event.timestamp desc";

    // -- Start Generic queries to get audit events by id
    private static final String QUERY_NOTIFICATION_AUDIT_EVENTS = "SELECT p_event FROM " + NOTIFICATION_AUDIT_EVENT_NAME
            + " p_event WHERE p_event.id IN (:ids) ";

    // Audit event report related queries
    private static final String COUNT_DELINKED_PERSON_NOTIFICATION = "select count(p_event) from " + NOTIFICATION_AUDIT_EVENT_NAME + " p_event, " + EVENT_NAME + " ev "
            + "where p_event.notificationId = :notificationId and p_event.eventId = ev.id and ev.version >= " + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion() + " and "
            + "(ev.status not in ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED + "') or exists (select p_event1 from "
            + NOTIFICATION_AUDIT_EVENT_NAME + " p_event1 where p_event1.notificationId = p_event.notificationId and p_event1.apAuditEventType = '"
            + TelviRoAuditEventType.DELINK_PERSON_NOTIFICATION + "'))";

    /**
     * Returns every audit event of the notification, newest first, with no join to the event and
     * so no status or version filter.
     */
    private static final String QUERY_ALL_AUDIT_EVENTS = "select p_event from " + NOTIFICATION_AUDIT_EVENT_NAME +
            " p_event where p_event.notificationId = :notificationId order by p_event.timestamp desc";

    /**
     * Counts audit events of the notification whose event is at least the alert-report version;
     * status is not checked.
     */
    private static final String COUNT_AUDIT_EVENTS = "select count(*) from " + NOTIFICATION_AUDIT_EVENT_NAME + " p_event, " + EVENT_NAME + " ev " +
    " where p_event.notificationId = :notificationId and p_event.eventId = ev.id and ev.version >= " + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion();


    /**
     * Set through setAlertFactory; getActiveAlertReport and getRecipientNotification call it
     * without a null check.
     */
    private AlertFactory alertFactory;

    /**
     *  (non-Javadoc)
     * @see com.mitebex.apex.dao.AlertReportingDAO#getPersonActiveAlertCount(com.mitebex.apex.model.Person)
     */
    public long getPersonActiveAlertCount(Person person) {
        String strQuery = COUNT_PERSON_ACTIVE_AUDIT_EVENTS;
        Query countQuery = getSession().createQuery(strQuery);
        countQuery.setParameter("recipientId", person.getId());
        // The HQL count comes back as a Long, hence the direct cast; a person with no matching
        // rows gives 0.
        return (Long) countQuery.uniqueResult();
    }

    /**
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.AlertReportingDAO#getPersonActiveAlertReport(com.mitebex.apex.model.Person,int,int)
     */
    public AlertPage getPersonActiveAlertReport(Person person, int pageNumber, int pageSize) {
        return getActiveAlertReport(person, pageNumber, pageSize, COUNT_PERSON_ACTIVE_AUDIT_EVENTS, QUERY_PERSON_ACTIVE_AUDIT_EVENTS);
    }


    /**
     *  (non-Javadoc)
     * @see com.mitebex.apex.dao.AlertReportingDAO#getGroupActiveRelatedAlertReport(com.mitebex.apex.model.Person,int,int)
     */
    public AlertPage getGroupActiveRelatedAlertReport(final Person person, int pageNumber, int pageSize) {
        return getActiveAlertReport(person, pageNumber, pageSize, COUNT_GROUP_ACTIVE_AUDIT_EVENTS, QUERY_GROUP_ACTIVE_AUDIT_EVENTS);
    }
    

    /**
     * Builds one page of alerts for the given person from the count and
     * entity queries.
     *
     * @param person
     * @param pageNumber
     * @param pageSize
     * @param countQueryStr :-
     *            The HQL to use to calc the count of records
     * @param entityQueryStr :-
     *            The HQL to use to query the records
     */
    private AlertPage getActiveAlertReport(Person person, int pageNumber, int pageSize, String countQueryStr, String entityQueryStr) {
        // Pages are 1-based: page 3 with size 10 starts at record 20.
        final int firstRecord = (pageNumber - 1) * pageSize;

        Query countQuery = getSession().createQuery(countQueryStr);
        countQuery.setParameter("recipientId", person.getId());
        Number obj = (Number) countQuery.uniqueResult();
        int size = obj.intValue();

        AlertPage page = new AlertPage();
        // The page count rounds up: 25 items at size 10 gives 2 full pages, and the remainder of 5
        // adds a third. A pageSize of zero makes this division throw ArithmeticException.
        int numberOfPages = size / pageSize;
        if ((size % pageSize) > 0) {
            numberOfPages++;
        }
        page.setTotalNumberOfPages(numberOfPages);
        page.setTotalNumberOfItems(size);

        // A page past the end returns an empty list with the totals still set. With 25 items at
        // size 10, page 4 starts at 30, which is above 25, so the entity query never runs.
        if (firstRecord > size) {
            page.setItems(new ArrayList<Alert>());
            return page;
        }
        
        Query query1 = getSession().createQuery(entityQueryStr);
        query1.setParameter("recipientId", person.getId());

        //add paging
        if(pageSize>0){
        	query1.setMaxResults(pageSize);
        }
        // On the first page firstRecord is 0, so no offset is set.
        if(firstRecord>0){
        	query1.setFirstResult(firstRecord);
        }       

        List<Object[]> list = query1.list();

        List<Alert> views = new ArrayList<Alert>();
        // An empty page skips the id lookup, so no IN query is built from an empty id list.
        if(null!=list && !list.isEmpty()){
        	// One query loads every audit event on the page, rather than one query per row.
        	Map<Long, NotificationAuditEvent> auditEventMap = getNotificationAuditEvents(list);
        	for(Object[] o : list){
        		// o[1] is the Long id used as the map key; if that id was not loaded, the factory
        		// receives null for the audit event.
        		Alert alert = alertFactory.createAlert((Event)o[0], auditEventMap.get(o[1]));
        		views.add(alert);
        	}
        }
        
        page.setItems(views);

        return page;
    }
    
    /**
     * Collects the ids from the second column of each row, loads them in a single IN query, and
     * keys the result by id. The map keeps no order; the caller's row list fixes the order.
     */
    private Map<Long, NotificationAuditEvent> getNotificationAuditEvents(List<Object[]> eventList) {
        List<Long> auditEventIdList = new ArrayList<Long>();
        for(Object[] o : eventList){
        	auditEventIdList.add((Long) o[1]);
        }
        Query query = getSession().createQuery(QUERY_NOTIFICATION_AUDIT_EVENTS);
        query.setParameterList("ids", auditEventIdList);
        
        List auditEvents = query.list();
        
        Map<Long, NotificationAuditEvent> auditEventMap = new HashMap<Long, NotificationAuditEvent>();

        if (null != auditEvents && !auditEvents.isEmpty()) {
        	for (Object o : auditEvents) {    
        	    NotificationAuditEvent nae = (NotificationAuditEvent)o;
        		auditEventMap.put(nae.getId(), nae);
        	}
        }
        return auditEventMap;
    }

    /**
     * @return the alertFactory
     */
    public AlertFactory getAlertFactory() {
        return alertFactory;
    }

    /**
     * @param alertFactory
     *            the alertFactory to set
     */
    public void setAlertFactory(AlertFactory alertFactory) {
        this.alertFactory = alertFactory;
    }

    /**
     * The list is unchecked; it holds NotificationAuditEvent rows, newest first, and is empty when
     * the notification has none.
     */
    public List<NotificationAuditEvent> getAuditEvents(long notificationId) {
    	String strQuery = QUERY_ALL_AUDIT_EVENTS;
        Query query = getSession().createQuery(strQuery);
        query.setParameter("notificationId", notificationId);
        return query.list();

    }

	/**
	 * Returns true when at least one audit event of the notification sits on an event at the
	 * supported version and either that event is no longer ACTIVE or SUSPENDED, or the
	 * notification has a DELINK_PERSON_NOTIFICATION audit event. An ended event therefore counts
	 * as delinked here.
	 */
	public boolean isPersonDelinked(long notificationId) {
		String strQuery = COUNT_DELINKED_PERSON_NOTIFICATION;
        Query countQuery = getSession().createQuery(strQuery);
        countQuery.setParameter("notificationId", notificationId);
        return ((Number) countQuery.uniqueResult()).longValue() > 0;
	}
	
	public RecipientAlert getRecipientNotification(long notificationId){
		List<NotificationAuditEvent> events = getAuditEvents(notificationId);

		// Builds the alert from the notification's full audit history, passing no event. The cast
		// throws ClassCastException if the factory returns another Alert type for this input.
		Alert alert = alertFactory.createAlert(null, events);
		return (RecipientAlert)alert;
	}

	public boolean canExtractFromAuditEvent(long notificationId) {
		Query query = getSession().createQuery(COUNT_AUDIT_EVENTS);
		query.setParameter("notificationId", notificationId);
		
		// Returns true when at least one audit event of the notification belongs to an event at or
		// above the alert-report version, regardless of the event's status.
		return ((Number) query.uniqueResult()).longValue() > 0;
	}
}
