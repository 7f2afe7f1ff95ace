/*
 * Reads and changes live notification rows through Hibernate, covering the dispatch cycle, paged
 * listings and report counts. Dispatch starts with dispatchNotifications, which calls the stored
 * procedure DISPATCH_QUERY in a way that depends on the current DBMS and returns notification ids.
 * addNotificationToProcessingList then locks each notification and moves it from SERVICEABLE or
 * QUERY_PROVIDER to DISPATCHING. The reset methods later send rows stuck in DISPATCHING back to a
 * dispatchable state. Every count, report and listing query has a plain form and a "_USE_PRUNE"
 * form, and each method picks one by calling isPartitionPruneAvailable. The same check then
 * decides whether the extra id-bound parameters are bound, so the query string and its bindings
 * always match.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LiveNotificationsSearch;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.QualifiedNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.reports.ReplyCountByProtocol;
import com.mitebex.apex.model.reports.SendCountByProtocol;
import com.mitebex.apex.model.reports.SendCountBySubscription;
import com.mitebex.apex.model.reports.TotalLiveNotificationReportRow;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Transaction;

/**
 * All queries run on the session or HibernateTemplate inherited from DBMetaDataDAOImpl, and the
 * HQL text is held in static strings. The only instance state is the logger and the injected
 * organizationDAO, so one instance can be shared.
 */
public class LiveNotificationDAOImpl extends DBMetaDataDAOImpl implements LiveNotificationDAO {
	 
	/** The log proxy. */
	private LogProxy logProxy = new LogProxy(getClass());
	
	private OrganizationDAO organizationDAO;
	
	public OrganizationDAO getOrganizationDAO() {
		return this.organizationDAO;
	}

	public void setOrganizationDAO(OrganizationDAO organizationDAO) {
		this.organizationDAO = organizationDAO;
	}
	
    
    /**
     * The id list is bound as the named list :ids through setParameterList. Results come back in
     * creation order, not in the order of the supplied ids.
     */
    private static final String QUERY_ALL_LIVE_NOTIFICATION_BY_IDS = "from com.mitebex.apex.model.notifications.live.LiveNotification as ln where ln.id in (:ids) order by ln.creationDate";
    /**
     * Links a person to notifications by requiring ln.parent.recipient to be one of the person's
     * owned devices. It then keeps only providers whose protocol category equals :pstn or :sip and
     * notifications in :state. All four parameters are bound as strings in
     * resetVoiceServiceableNotificationsStateForPerson.
     */
    private static final String HSQ_QUERY_ALL_SERVICEABLE_VOICE_NOTIFICATION_FOR_PERSON = "select ln from " +
    		"com.mitebex.apex.model.notifications.live.LiveNotification as ln, " +
    		"com.mitebex.apex.model.PersonImpl as p " +
            "where p.id = :id " +
            "and ln.parent.recipient in elements(p.ownedDevices) " +
            "and (ln.deliveryProvider.protocolCategory = :pstn or " +
            " ln.deliveryProvider.protocolCategory = :sip) " +
            "and ln.state = :state";
            
	public LiveNotification getNotification( long notificationId ) {
		// The primitive id is boxed into a Long because the entity identifier is a Long.
		// Hibernate's get returns null when no row has that id, rather than throwing.
		return (LiveNotification)getHibernateTemplate().get(LiveNotificationImpl.class, new Long(notificationId));
	}

	public void saveOrUpdateNotification( LiveNotification n ) {
		// Hibernate's saveOrUpdate inserts a transient instance and reattaches and updates a
		// detached one.
		getHibernateTemplate().saveOrUpdate(n);
	}
	
	/**
	 * The date bounds are positional (? at index 0 and 1) and both ends are inclusive. The states
	 * and the organization are named parameters, and :stateList is always filled from
	 * getSentStates.
	 */
	private static final String QUERY_SEND_COUNT = 
		"select count(*) as Counter from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln where " +
			"ln.creationDate >= ? and ln.creationDate <= ? and ln.state in (:stateList) and ln.event.domain.organization.id = :orgId";
	/**
	 * Appends strict id bounds after the date conditions, so a row must match both the dates and
	 * the id window. Callers fill :lowerBound and :upperBound from getMaxHighValueOlderThan and
	 * getMinHighValueNewerThan for the live notification table.
	 */
	private static final String QUERY_SEND_COUNT_USE_PRUNE = QUERY_SEND_COUNT + 
			" and ln.id > :lowerBound and ln.id < :upperBound";
	/**
	 * Takes the domain name as positional parameter 0, so the two date bounds shift to positions 1
	 * and 2.
	 */
	private static final String QUERY_DOMAIN_SEND_COUNT = 
		"select count(*) as Counter from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln where " +
			"ln.root.event.domainName = ? and ln.creationDate >= ? and ln.creationDate <= ?  and ln.state in (:stateList) ";
	/**
	 * Plain appending works here because the base query ends in a where condition and has no group
	 * by.
	 */
	private static final String QUERY_DOMAIN_SEND_COUNT_USE_PRUNE = QUERY_DOMAIN_SEND_COUNT + 
			" and ln.id > :lowerBound and ln.id < :upperBound";
	
	/**
	 * Builds one SendCountByProtocol per distinct provider name and device type through the
	 * select-new constructor.
	 */
	private static final String QUERY_SEND_COUNT_BY_PROTOCOL = 
		"select new com.mitebex.apex.model.reports.SendCountByProtocol(" +
			"\tln.deliveryProvider.name, \tln.deviceType, \tcount(*)) from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln where " +
				"ln.creationDate >= ? and ln.creationDate <= ?  and ln.state in (:stateList) and " +
					"ln.event.domain.organization.id = :orgId group by ln.deliveryProvider.name, ln.deviceType";
	
	/**
	 * The id bounds must come before the group by, so they are spliced in by replacing the date
	 * clause with itself plus the bounds. The target text must match the base string exactly. If
	 * it does not, replace changes nothing, and binding :lowerBound fails because the parameter is
	 * absent.
	 */
	private static final String QUERY_SEND_COUNT_BY_PROTOCOL_USE_PRUNE = QUERY_SEND_COUNT_BY_PROTOCOL.replace(
			"ln.creationDate >= ? and ln.creationDate <= ?", 
			"ln.creationDate >= ? and ln.creationDate <= ? " +
					" and ln.id > :lowerBound and ln.id < :upperBound");
    
	/**
	 * Same grouping as QUERY_SEND_COUNT_BY_PROTOCOL, but it filters by the root event's domain
	 * name at position 0 instead of by organization id.
	 */
	private static final String QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL = 
		"select new com.mitebex.apex.model.reports.SendCountByProtocol(" +
			"\tln.deliveryProvider.name, \tln.deviceType, \tcount(*)) from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln where " +
				"ln.root.event.domainName = ? and ln.creationDate >= ? and ln.creationDate <= ?  and ln.state in (:stateList) group by ln.deliveryProvider.name, ln.deviceType";
	
	/**
	 * Uses the same splice-before-group-by approach as the organization variant, with identical
	 * target text.
	 */
	private static final String QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL_USE_PRUNE = QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL.replace(
			"ln.creationDate >= ? and ln.creationDate <= ?", 
			" ln.creationDate >= ? and ln.creationDate <= ? " +
					" and ln.id > :lowerBound and ln.id < :upperBound");
	

	
	/**
	 * A theta join across subscription domain, subscription and live notification. The domain name
	 * is bound twice, at position 0 for sd.eventDomain.name and at position 1 for
	 * ln.root.event.domainName, followed by the dates at positions 2 and 3.
	 */
	private static final String QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION = 
		"select new com.mitebex.apex.model.reports.SendCountBySubscription(" +
			"\tsd.name, \tcount(*)) from com.mitebex.apex.model.SubscriptionDomainImpl sd,  " +
				"com.mitebex.apex.model.SubscriptionImpl sub,  " +
				"com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln where " +
					"sd.eventDomain.name = ? and ln.root.event.domainName = ? and " +
					"ln.root.relatedSubscription = sub and sub.subscriptionDomain = sd and " +
					"ln.creationDate >= ? and ln.creationDate <= ?  and ln.state in (:stateList) group by sd.name";
	
	/**
	 * Spliced so the id bounds land ahead of "group by sd.name".
	 */
	private static final String QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION_USE_PRUNE = QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION.replace(
			"ln.creationDate >= ? and ln.creationDate <= ?", 
			" ln.creationDate >= ? and ln.creationDate <= ? " +
					" and ln.id > :lowerBound and ln.id < :upperBound");
	

	/**
	 * Positional order is: domain (0), domain again (1), subscription domain name (2), start date
	 * (3), end date (4). getSendCountByProtocol binds the parameters in exactly this order.
	 */
	private static final String QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL = 
		"select new com.mitebex.apex.model.reports.SendCountByProtocol(" +
			"\tln.deliveryProvider.name, \tln.deviceType, \tcount(*)) from com.mitebex.apex.model.SubscriptionDomainImpl sd, " +
				" com.mitebex.apex.model.SubscriptionImpl sub,  " +
				"com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln where " +
					"sd.eventDomain.name = ? and " +
					"ln.root.event.domainName = ? and sd.name = ? " +
					" and ln.root.relatedSubscription = sub and sub.subscriptionDomain = sd and " +
					"ln.creationDate >= ? and ln.creationDate <= ?  and ln.state in (:stateList) " +
					"group by ln.deliveryProvider.name, ln.deviceType";
	
	/**
	 * The id bounds are spliced before the group by, as in the other grouped prune variants.
	 */
	private static final String QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL_USE_PRUNE = QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL.replace(
			"ln.creationDate >= ? and ln.creationDate <= ?", 
			" ln.creationDate >= ? and ln.creationDate <= ? " +
					" and ln.id > :lowerBound and ln.id < :upperBound");
	
	/**
	 * Counts notifications flagged with a reply, with no state filter. Unlike the send counts, the
	 * organization id is positional here, at index 2.
	 */
	private static final String QUERY_REPLY_COUNT = 
		"select count(*) as Counter from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln " +
			"where ln.replyReceived = 'Y' and " +
			"ln.creationDate >= ? and ln.creationDate <= ? and ln.event.domain.organization.id = ?";
	/**
	 * Appended directly, since the query has no group by.
	 */
	private static final String QUERY_REPLY_COUNT_USE_PRUNE = QUERY_REPLY_COUNT + 
			" and ln.id > :lowerBound and ln.id < :upperBound";
    
	/**
	 * Takes the domain at position 0 and the inclusive date bounds at positions 1 and 2.
	 */
	private static final String QUERY_DOMAIN_REPLY_COUNT = "select count(*) as Counter from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln " +
			"where ln.root.event.domainName = ? and ln.replyReceived = 'Y' and " +
			"ln.creationDate >= ? and ln.creationDate <= ?";
	private static final String QUERY_DOMAIN_REPLY_COUNT_USE_PRUNE = QUERY_DOMAIN_REPLY_COUNT + 
			" and ln.id > :lowerBound and ln.id < :upperBound";
	
	/**
	 * Groups replied notifications by provider name and device type. The organization id is the
	 * named parameter :orgId here, not positional.
	 */
	private static final String QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE =
		"select new com.mitebex.apex.model.reports.ReplyCountByProtocol(" +
			"\tln.deliveryProvider.name, \tln.deviceType, \tcount(*)) from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln " +
				"where ln.replyReceived = 'Y' and " +
				"ln.creationDate >= ? and ln.creationDate <= ? and " +
				"ln.event.domain.organization.id = :orgId group by ln.deliveryProvider.name, ln.deviceType";
	/**
	 * Spliced so the id bounds stay ahead of the group by clause.
	 */
	private static final String QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE = QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE.replace(
			"ln.creationDate >= ? and ln.creationDate <= ?", 
			" ln.creationDate >= ? and ln.creationDate <= ? " +
					" and ln.id > :lowerBound and ln.id < :upperBound");
	
			
	/**
	 * The domain variant of the grouped reply count, with positional domain, start date and end
	 * date.
	 */
	private static final String QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE = 
			"select new com.mitebex.apex.model.reports.ReplyCountByProtocol(" +
			"\tln.deliveryProvider.name, \tln.deviceType, \tcount(*)) from com.mitebex.apex.model.notifications.live.LiveNotificationImpl ln " +
				"where ln.root.event.domainName = ? and ln.replyReceived = 'Y' and " +
				"ln.creationDate >= ? and ln.creationDate <= ? " +
				"group by ln.deliveryProvider.name, ln.deviceType";
	/**
	 * Same splice as the other grouped prune strings, so the target text must keep matching the
	 * base query.
	 */
	private static final String QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE = QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE.replace(
			"ln.creationDate >= ? and ln.creationDate <= ?", 
			" ln.creationDate >= ? and ln.creationDate <= ? " +
					" and ln.id > :lowerBound and ln.id < :upperBound");

	
	
	/**
	 * Counts replies on person notifications rather than live notifications, using the
	 * one-argument ReplyCountByProtocol constructor. It yields a single row, which the
	 * reply-by-protocol methods add to the grouped live rows.
	 */
	private static final String QUERY_REPLY_COUNT_VIA_WEBUI = "select new com.mitebex.apex.model.reports.ReplyCountByProtocol(" +
			" count(*)) from com.mitebex.apex.model.notifications.person.PersonNotificationImpl pn " +
				"where pn.replyReceived = 'Y' and " +
				"pn.creationDate >= ? and pn.creationDate <= ? and pn.event.domain.organization.id = ? " +
				"";
	
	/**
	 * Written out in full rather than derived from the base string. The id bounds here apply to
	 * pn.id, and the callers fill them from the person notification table.
	 */
	private static final String QUERY_REPLY_COUNT_VIA_WEBUI_USE_PRUNE = "select new com.mitebex.apex.model.reports.ReplyCountByProtocol(" +
			" count(*)) from com.mitebex.apex.model.notifications.person.PersonNotificationImpl pn " +
				"where pn.replyReceived = 'Y' and " +
				"pn.creationDate >= ? and pn.creationDate <= ? and pn.event.domain.organization.id = ? " +
				" and pn.id > :lowerBound and pn.id < :upperBound";
	/**
	 * Reaches the domain through pn.sourceNotification.event, because person notifications have no
	 * ln.root path.
	 */
	private static final String QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI = "select new com.mitebex.apex.model.reports.ReplyCountByProtocol(" +
			" count(*)) from com.mitebex.apex.model.notifications.person.PersonNotificationImpl pn " +
			"where pn.sourceNotification.event.domainName = ? and pn.replyReceived = 'Y' and " +
				"pn.creationDate >= ? and pn.creationDate <= ?";
	
	/**
	 * The bounds are appended after the date conditions, which is valid because this query has no
	 * group by.
	 */
	private static final String QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI_USE_PRUNE = "select new com.mitebex.apex.model.reports.ReplyCountByProtocol(" +
			" count(*)) from com.mitebex.apex.model.notifications.person.PersonNotificationImpl pn " +
				"where pn.sourceNotification.event.domainName = ? and pn.replyReceived = 'Y' and " +
				"pn.creationDate >= ? and pn.creationDate <= ? " +
				"and pn.id > :lowerBound and pn.id < :upperBound";
	
			
	/**
	 * Compares against lastAttemptedDate. addNotificationToProcessingList stamps that date when it
	 * moves a row to DISPATCHING, so the check measures time since the row was claimed.
	 */
	private static final String QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS = "select ln from " +
			"com.mitebex.apex.model.notifications.live.LiveNotification as ln " +
	        "where ln.state = 'DISPATCHING' " +
	        "and ln.lastAttemptedDate < :expiryDate ";

	/**
	 * Adds only a lower id bound, comparing ln.id with the value part_prune.pk returns for the
	 * table name bound to :lnActivePrune.
	 */
	private static final String QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS_USE_PRUNE = 
		QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS + "and ln.id > part_prune.pk(:lnActivePrune)";
	
	/**
	 * Claims one notification for dispatch inside its own transaction. It locks the row with
	 * UPGRADE, refreshes it, and only if the state is SERVICEABLE or QUERY_PROVIDER sets
	 * DISPATCHING, records the id, stamps lastAttemptedDate and commits. It returns the state the
	 * row had before the change. If two workers race for id 42, the second blocks on the lock,
	 * refreshes after the first commits, sees DISPATCHING and gets null back.
	 */
	@SuppressExceptionLogging
	public LiveNotificationState addNotificationToProcessingList(List<LiveNotification> 
			processingNotifications, LiveNotification notification, List<Long> 
			dispatchingIDs) {
		// A null notification returns before any transaction is opened.
		if(notification == null) {
			// The null return is the same one used for "not claimable" and "failed".
			return null;
		}
		
		// The transaction comes straight from the session, not from the HibernateTemplate, so this
		// method owns its commit and rollback.
		Transaction tx = getSession().beginTransaction();
		try {
			//reload object, get exclusive lock
			getSession().lock(notification, LockMode.UPGRADE);
			// The refresh runs after the lock, so the state is read while the row is held. Without
			// it, a stale in-memory state could let two callers both claim the same notification.
			getSession().refresh(notification);
			//verify state
			LiveNotificationState state = notification.getState();
			// Only these two states can be dispatched. Any other state falls through to the
			// rollback.
			if ((state == LiveNotificationState.SERVICEABLE) ||
						(state == LiveNotificationState.QUERY_PROVIDER)) {
				// access is ok!
				//change state to Dispatching
				notification.setState(LiveNotificationState.DISPATCHING);
				// add notification ID to the dispatching list
				dispatchingIDs.add(notification.getId());
				//set last attempted date
				notification.setLastAttemptedDate(new Date());
				// The notification is added to processingNotifications only after the commit
				// succeeds, so that list holds only committed claims.
				tx.commit();
				// add notification to local list of processing notifications
				processingNotifications.add(notification);
				// Returning the previous state lets the caller tell a fresh SERVICEABLE claim from
				// a QUERY_PROVIDER retry.
				return state;
				
			} 
			// Rolling back releases the row lock when the state cannot be claimed.
			tx.rollback();
			
		} catch (Exception e) {
			//abort transaction
			tx.rollback();
		}
		// Any exception during lock, refresh or commit is rolled back and reported to the caller
		// only as null.
		return null;
	}
	
	
	/**
	 * Finds the created or processing live notifications sent to any device owned by the given person.
	 * @param personId
	 * @return the pending live notifications
	 */
	public List<LiveNotification> getPendingNotificationsForPerson(long personId) {
		// Joins live notifications to the person by device ownership and binds the person id
		// positionally as a boxed Long.
		StringBuffer HQLBuffer = new StringBuffer(256);
		HQLBuffer.append("select ln from ");
	    HQLBuffer.append("com.mitebex.apex.model.notifications.live.LiveNotification ");
	    HQLBuffer.append("as ln, ");
	    HQLBuffer.append("com.mitebex.apex.model.PersonImpl as p ");
	    HQLBuffer.append("where p.id = ? ");
	    HQLBuffer.append("and ln.parent.recipient in elements(p.ownedDevices) ");
	    // The states are literal strings, so they must match the stored state names exactly.
	    HQLBuffer.append("and ln.state in ('CREATED', 'PROCESSING')");
	    return getHibernateTemplate().find(HQLBuffer.toString(), new Long(personId));
	}

	/**
	 * Finds the created or processing live notifications sent to the given device.
	 * @param deviceId
	 * @return the pending live notifications
	 */
	public List<LiveNotification> getPendingNotificationsForDeviceId(long deviceId) {
		// Filters directly on the recipient device id, with no person join, and queries the
		// LiveNotificationImpl entity name.
		StringBuffer HQLBuffer = new StringBuffer(256);
		HQLBuffer.append("select ln from ");
	    HQLBuffer.append("com.mitebex.apex.model.notifications.live.LiveNotificationImpl ");
		HQLBuffer.append("as ln  ");
	    HQLBuffer.append("where ln.parent.recipient.id = ? ");
	    HQLBuffer.append("and ln.state in ('CREATED', 'PROCESSING')");
	    return getHibernateTemplate().find(HQLBuffer.toString(), new Long(deviceId));
	}

	/**
	 * this method will update the serviceable voice notifications to processing notifications for a person
	 * @param personId
	 */
	public void resetVoiceServiceableNotificationsStateForPerson(long personId) {
		// find the serviceable voice notifications for the given person
		Query query = getSession().createQuery(HSQ_QUERY_ALL_SERVICEABLE_VOICE_NOTIFICATION_FOR_PERSON);
		// The protocols and the state are bound by their enum toString names, because the query
		// compares them against string values.
		query.setLong("id", personId);
		query.setString("pstn", MessageProtocol.PSTN.toString());
		query.setString("sip", MessageProtocol.SIP.toString());
		query.setString("state", LiveNotificationState.SERVICEABLE.toString());
		List result = query.list();
		
		if( (result != null) || (result.size() > 0)) {
			// Each matching notification is switched to PROCESSING and saved one at a time through
			// the template.
			for(Iterator it = result.iterator(); it.hasNext();) {
				//change the state of these to Processing	
				LiveNotification ln = (LiveNotification)it.next();
				ln.setState(LiveNotificationState.PROCESSING);
				getHibernateTemplate().saveOrUpdate(ln);
			}
		}
	}
	

	/**
	 * This method will use an HQL query to get all notifications sent to the devices of the given person
	 * @param p
	 * @return List
	 */
	public List<LiveNotification> getAllNotificationsForPerson(Person p)
	{
		// Binds the Person entity itself to "p = ?", which Hibernate compares by identifier. No
		// state filter is applied, so notifications in every state are returned.
		StringBuffer HQLBuffer = new StringBuffer(192);
		HQLBuffer.append("select ln from ");
	    HQLBuffer.append("com.mitebex.apex.model.notifications.live.LiveNotification ");
	    HQLBuffer.append("as ln, ");
	    HQLBuffer.append("com.mitebex.apex.model.PersonImpl as p ");
	    HQLBuffer.append("where p = ? ");
	    HQLBuffer.append("and ln.parent.recipient in elements(p.ownedDevices)");
	    return getHibernateTemplate().find(HQLBuffer.toString(), p);
 	}

	/**
	 * This method will use an HQL query to get all live notifications whose root is the given source notification
	 * @param sn
	 * @return List
	 */
	public List<LiveNotification> getAllLiveNotificationsForSourceNotification(SourceNotification sn)
	{
		// Binds the source notification entity as the root to match, so all of its live
		// notifications are returned whatever their state.
		StringBuffer HQLBuffer = new StringBuffer(256);
		HQLBuffer.append("from ");
	    HQLBuffer.append("com.mitebex.apex.model.notifications.live.LiveNotification ");
		HQLBuffer.append("as ln ");
	    HQLBuffer.append("where ln.root = ? ");
	    return getHibernateTemplate().find(HQLBuffer.toString(), sn);
	}
	
	/**
	 * Selects each notification together with its organization's name. A notification qualifies
	 * when it is SERVICEABLE, its event is ACTIVE and it was created on or before expiryDate.
	 */
	public List<QualifiedNotification> findServiceableLiveNotificationOlderThan(Date expiryDate)
	{
		StringBuffer HQLBuffer = new StringBuffer();
		HQLBuffer.append("select ln, ln.event.domain.organization.name from ");
	    HQLBuffer.append("com.mitebex.apex.model.notifications.live.LiveNotification ");
	    HQLBuffer.append("as ln ");
	    HQLBuffer.append("where ln.state = 'SERVICEABLE' ");
	    HQLBuffer.append("and ln.event.status = 'ACTIVE' ");
	    HQLBuffer.append("and ln.creationDate <= :expiryDate ");
		// The HQL text and the :lnActivePrune binding below are guarded by separate calls to
		// isPartitionPruneAvailable, so both calls must give the same answer.
		if (isPartitionPruneAvailable()) {
			HQLBuffer.append("and ln.id > part_prune.pk(:lnActivePrune) ");
		}
	    Query query = getSession().createQuery(HQLBuffer.toString());
	    // expiryDate is bound through the TimestampUTCUserType custom type instead of the default
	    // Date mapping.
	    query.setParameter("expiryDate", expiryDate,Hibernate.custom(TimestampUTCUserType.class));
		if (isPartitionPruneAvailable()) {
			query.setParameter("lnActivePrune", getTableName(LiveNotificationImpl.class));
		}
	    List listTuples = query.list();	
		List qualifiedNotifications = new ArrayList();
		// Each row is an Object[] in select order. Index 0 is the notification and index 1 is the
		// organization name, and the pair is wrapped in a QualifiedNotification.
		for (Iterator iter = listTuples.iterator(); iter.hasNext();) {
			Object[] tuple = (Object[])iter.next();
			LiveNotification ln = (LiveNotification)tuple[0];
			String companyName = (String)tuple[1];
			QualifiedNotification qN = new QualifiedNotification(ln,companyName);
			qualifiedNotifications.add(qN);
		}
		return qualifiedNotifications;
	}
	
	/**
	 * Page of live notifications returned by the paging queries.
	 */
	public class LiveNotificationPageImpl implements LiveNotificationDAO.LiveNotificationPage
	{
        /**
         * Created on first access, so callers can always add to the list that getLiveNotifications
         * returns.
         */
        private List<LiveNotification> liveNotifications;
        /**
         * Filled only by getPageOfTotalLiveNotification and may stay null.
         */
        private List<TotalLiveNotificationReportRow> totalLiveNotifications;
        /**
         * Through the setter and getter, nextRecordNumber is exposed as the next page number and
         * is never reported below 0.
         */
        private int numberOfPages, total, nextRecordNumber;

        /**
         * Gets the live notifications.
         * 
         * @return the live notifications
         */
        public List<LiveNotification> getLiveNotifications()
        {
            // Returns the same list every time, which is why both setLiveNotifications and
            // getPageOfLiveNotifications add to it rather than replace it.
            if(null == liveNotifications)
            { liveNotifications = new ArrayList<LiveNotification>(); }
            return liveNotifications;
        }
        
        /**
         * Adds the given live notifications to the page.
         * 
         * @param liveNotifications
         *            the live notifications to add
         */
        public void setLiveNotifications(List<LiveNotification> liveNotifications)
        { getLiveNotifications().addAll(liveNotifications); }
        
        /**
         * Gets the number of pages.
         * 
         * @return the number of pages
         */
        public int getNumberOfPages()
        { return numberOfPages; }
        
        /**
         * Sets the number of pages.
         * 
         * @param numberOfPages
         *            the new number of pages
         */
        public void setNumberOfPages(int numberOfPages) { this.numberOfPages = numberOfPages; }
        
        /**
         * Gets the total.
         * 
         * @return the total
         */
        public int getTotal()
        { return total; }
        
        /**
         * Sets the total.
         * 
         * @param total
         *            the new total
         */
        public void setTotal(int total) { this.total = total; }
        
        /**
         * Gets the next page number.
         * 
         * @return the next page number
         */
        public int getNextPageNumber()
        {
            // A stored negative value is reported as 0. The setter already clamps, so this only
            // guards the field directly.
            if(nextRecordNumber < 0)
            { return 0; }
            return nextRecordNumber;
        }
        
        /**
         * Sets the next page number; negative values are stored as 0.
         * 
         * @param nextRecordNumber
         *            the new next page number
         */
        public void setNextPageNumber(int nextRecordNumber) {

            // For example, setNextPageNumber(-3) stores 0 and setNextPageNumber(4) stores 4.
            if(nextRecordNumber > -1) { this.nextRecordNumber = nextRecordNumber; }
            else { this.nextRecordNumber = 0; }
        }

		public void setTotalLiveNotifications(
				List<TotalLiveNotificationReportRow> totalLiveNotifications) {
			// Stored as given, which may be null.
			this.totalLiveNotifications = totalLiveNotifications;
		}

		public List<TotalLiveNotificationReportRow> getTotalLiveNotifications() {
		    // On null this returns a new empty list each time, so anything added to it is not kept
		    // on the page.
		    if(null == totalLiveNotifications)
		    { return new ArrayList(); }
			return totalLiveNotifications;
		}
    }

	/**
	 * Builds one where clause and uses it twice: once for a count and once for the requested page.
	 * pageNumber starts at 1, so page 3 with pageSize 20 skips 40 rows. Only the page count and
	 * the rows are set on the returned page, not the total or the next page number.
	 */
	public LiveNotificationPage getPageOfActiveLiveNotifications(int pageNumber, int pageSize, String entityName, long orgId) {
		LiveNotificationPage page = new LiveNotificationPageImpl();
        int firstRecord = (pageNumber - 1) * pageSize;

		StringBuilder sb = new StringBuilder(256);
		sb.append("from ").append(entityName).append(" as ln ");
		// exclude finished statuses
		sb.append( "where ln.state not in(" );
		// These states are treated as finished and are left out of the active list.
		sb.append("'FAILURE', ");
		sb.append("'DUPLICATE', ");
		sb.append("'DELIVERED', ");
		sb.append("'DELINKED', ");
		sb.append("'DELIVERED_PROVIDER') and ");
		sb.append("ln.event.domain.organization.id = :orgId ");
		
        // The event status is inserted by its toString name as a quoted literal.
        sb.append(" and ln.event.status != '").append(EventStatus.SUSPENDED).append("'");
		
		// When pruning is available, both the notification id and the event id are compared with
		// part_prune.pk for their own table names, and both queries bind those two names.
		if (isPartitionPruneAvailable()) {
			// filter out pruned data not meant to be shown to users
			sb.append(" and ln.id > part_prune.pk(:lnActive)");
			sb.append(" and ln.event.id > part_prune.pk(:evsActive)");
		}

		// The count is built before the order by is appended, since ordering does not change a
		// count.
		String countQueryString = "select count(ln.creationDate) "+sb.toString();
		Query countQuery = this.getSession().createQuery(countQueryString);
		
	    // Each named parameter in sb must be bound on both the count query and the page query.
	    // Adding one to the clause means binding it twice.
	    countQuery.setParameter("orgId", orgId);
		if (isPartitionPruneAvailable()) {
			countQuery.setParameter("lnActive", getTableName(LiveNotificationImpl.class));
			countQuery.setParameter("evsActive", getTableName(EventImpl.class));
		}
		
		// The count comes back as a Long and is narrowed to int.
		int count = ((Long)countQuery.uniqueResult()).intValue();

		
		// Ordering by creation date keeps page boundaries consistent between calls.
		sb.append(" order by ln.creationDate");
		
		Query query = this.getSession().createQuery(sb.toString());
	    query.setParameter("orgId", orgId);

		if (isPartitionPruneAvailable()) {
			query.setParameter("lnActive", getTableName(LiveNotificationImpl.class));
			query.setParameter("evsActive", getTableName(EventImpl.class));
		}
		
		// setMaxResults and setFirstResult turn the 1-based page into a row window.
		query.setMaxResults(pageSize);
		query.setFirstResult(firstRecord);
		
		List results = query.list();
		
		// Ceiling division: 45 rows with pageSize 20 gives 2 full pages plus a remainder of 5, so
		// 3 pages. pageSize must be positive, because zero would divide by zero here.
		int numberOfPages = count / pageSize;
		
		if(count % pageSize > 0)
		{ numberOfPages++; }
		page.setNumberOfPages(numberOfPages);
		// Appends the rows to the page's lazily created list.
		page.setLiveNotifications(results);
	        
		return page;
		
	}
	
	
	/**
	 * Builds a filtered, sorted, paged listing through TelviRoQueryBuilder. It joins each
	 * notification to its root's device content and that content's data fields, and restricts the
	 * rows to the "message" field and the search's organization. It first runs a count and returns
	 * an empty page when nothing matches. Otherwise it fetches the requested window and fills in
	 * the page count, the total and the next page number.
	 */
	public LiveNotificationPage getPageOfLiveNotifications(LiveNotificationsSearch lnSearch, String entityName) {
		// setup the criteria of the query based on the search criteria
		
		TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
		
		// get the current session for the builder
		queryBuilder.setHibernateSession(
				this.getHibernateTemplate().getSessionFactory().getCurrentSession());
		// "ln" must match the alias used in the query string built below.
		queryBuilder.setEntityName("ln");
        queryBuilder.setUseAlias(false);
		// join to the tables that contain the commodity fields
		String joins = "inner join ln.root.deviceContent as srcContent " +
						"inner join srcContent.data as srcData ";
		// "WHERE 1=1" gives the builder's and() calls a fixed clause to extend.
		queryBuilder.setQueryString("from "+entityName +" ln " + joins + " WHERE 1=1" );
		queryBuilder.setIncludeSelect(true);
		queryBuilder.setSelectDistinct(false);
		
		// restrict the data field type to message only
		queryBuilder.and("srcData.name = :dataType");
		// :dataType and :orgId are named here and later bound on both the count query and the page
		// query.
		queryBuilder.and("ln.event.domain.organization.id = :orgId");

		// Prune criteria are added into the search's own criteria list, so the loop below sends
		// them to the builder along with the user's criteria, and the search object is changed in
		// place.
		addPageOfLNPartitionPrune( lnSearch.getCriteriaList() );
		
		// add the criteria of the search to the query
		for (SearchCriterion sc : lnSearch.getCriteriaList()) {
			// Each criterion, including any prune criterion just added, becomes an and()
			// condition.
			queryBuilder.and(sc);
		}
		
		// set parameters
		Query countQuery = queryBuilder.getCountQuery();
		// Restricts the joined data rows to the field named "message", so each notification is
		// counted once per message field.
		countQuery.setParameter("dataType", "message");
        countQuery.setParameter("orgId", lnSearch.getOrgId());
        // run the query for a count
		Integer size = ((Long)countQuery.uniqueResult()).intValue();

        LiveNotificationPage page = new LiveNotificationPageImpl();
        
        // get the starting record

        int pageNumber=lnSearch.getPageNumber();
        int pageSize=lnSearch.getPageSize();
        // The page number is 1-based: page 2 with size 25 starts at row 25.
        int firstRecord = (pageNumber - 1) * pageSize;

        // With no matches, no page query runs. The page keeps its defaults: no rows, 0 pages,
        // total 0 and next page 0.
        if(size.intValue() <= 0)
        {
			
            return page;
        }
        // A start past the end is clamped to the count. For example, 30 matches with page 5 of
        // size 10 gives 40, clamped to 30, so the page holds no rows but still reports its totals.
        if (firstRecord > size.intValue())
		{
			firstRecord = size.intValue();
		}
        // set the order of the query
		String sort = lnSearch.getSortField();
		// An empty sort field falls back to creation date.
		if (StringUtility.isEmptyString(sort)) {
			sort = "ln.creationDate";
		}
		List columnsToOrder = new ArrayList();
        columnsToOrder.add(sort);
        // The third argument is true whenever the sort field is not the default creation date.
        queryBuilder.orderBy(columnsToOrder, lnSearch.isAscending(), !sort.equals("ln.creationDate"));
        Query query = queryBuilder.getQuery();                  
        query.setParameter("dataType", "message");
        query.setParameter("orgId", lnSearch.getOrgId());
        // setting the begin record and the number to return
        if (firstRecord >= 0) {
        	// Skipped when negative, for example when pageNumber is 0, so the query then starts at
        	// the first row.
        	query.setFirstResult(firstRecord);
        }
		if (pageSize >= 0) {
			// A negative pageSize leaves the row limit unset, so all matching rows are fetched.
			query.setMaxResults(pageSize);
		}
        // run the query
        List results = query.list();
        
        // add the count as well as the results to the page
        for( Object[] objArray : (List<Object[]>)results  )
        {
            // Each result row is read as an Object[] with the notification at index 0; the joined
            // values after it are ignored.
            LiveNotification notif = (LiveNotification)objArray[0];
            page.getLiveNotifications().add(notif);
        }
        // A pageSize of 0 or less reports a single page instead of dividing by zero.
        if(pageSize > 0)
        {
            // Ceiling division: 51 matches with pageSize 10 gives 5 pages plus a remainder of 1,
            // so 6 pages.
            int numberOfPages = size.intValue() / pageSize;
            if(size.intValue() % pageSize > 0)
            { numberOfPages++; }
            page.setNumberOfPages(numberOfPages);
        } else
        { page.setNumberOfPages(1); }
        // The total is the count of all matches, not the number of rows on this page.
        page.setTotal(size);
        // Set to pageNumber + 1 even on the last page.
        page.setNextPageNumber(pageNumber + 1);
        return page;
    }


	/**
	 * Adds partition prune criteria for each creation date bound found in the criteria.
	 * 
	 * @param criteria
	 * @return the number of prune criteria added
	 */
	private int addPageOfLNPartitionPrune(List<SearchCriterion> criteria) {
		// Turns creation-date bounds in the criteria into id-range criteria for the notification,
		// commodity and commodity-field tables, using pruneGreaterThan and pruneLessThan. The new
		// criteria are collected in a separate list and added after the loop, because adding to
		// the list being iterated would throw ConcurrentModificationException. The method returns
		// how many were added. That is 0 when pruning is unavailable, and 6 for a search with both
		// a GREATER_THAN and a LESS_THAN creation-date criterion.
		List pruneCriteria = new ArrayList();
		if(isPartitionPruneAvailable()) { 
			
			String commFieldsTable = getTableName(CommodityField.class);
			
			for ( SearchCriterion sc:criteria) {
				// Matches the field name exactly, and only GREATER_THAN and LESS_THAN produce
				// prune criteria. Other operators on creationDate add nothing.
				if (sc.getSearchFieldName().equals("ln.creationDate")) {
					if (sc.getOperator() == SearchType.GREATER_THAN) {
						// The criterion value is cast to Date, so a creation-date criterion must
						// carry a Date value.
						pruneGreaterThan(pruneCriteria, (Date)sc.getValue(), "ln.id", getTableName(LiveNotificationImpl.class));
						pruneGreaterThan(pruneCriteria, (Date)sc.getValue(), "srcContent.id", getTableName(Commodity.class));
						pruneGreaterThan(pruneCriteria, (Date)sc.getValue(), "srcData.id", commFieldsTable);
					} else if (sc.getOperator() == SearchType.LESS_THAN) {
						pruneLessThan(pruneCriteria, (Date)sc.getValue(), "ln.id", getTableName(LiveNotificationImpl.class));
						pruneLessThan(pruneCriteria, (Date)sc.getValue(), "srcContent.id", getTableName(Commodity.class));
						pruneLessThan(pruneCriteria, (Date)sc.getValue(), "srcData.id", commFieldsTable);
					}
				}
			}
			criteria.addAll(pruneCriteria);
			
		}
		return pruneCriteria.size();
	}
	
	
	public List<LiveNotification> getAllLiveNotifications(List<Long> notificationIds) {
		// An empty or null id list returns a new empty list without running the query.
		if (notificationIds == null || notificationIds.size() == 0) {
			return new ArrayList<LiveNotification>();
		}
		Query query = getSession().createQuery(QUERY_ALL_LIVE_NOTIFICATION_BY_IDS);
		query.setParameterList("ids", notificationIds);
		List queryResult = query.list();
		// Whatever happens, the caller always receives a list, never null.
		if (queryResult == null) {
			queryResult = new ArrayList<LiveNotification>();
		}
		return queryResult;
	}

	/**
	 * Loads the notifications through getAllLiveNotifications and marks each one read-only in the
	 * same session. Hibernate then does not flush changes made to them.
	 */
	public List<LiveNotification> getAllLiveNotificationsForReadOnly(List<Long> notificationIds) {
		List<LiveNotification> result = getAllLiveNotifications(notificationIds);
		for (LiveNotification ln : result) {
			getSession().setReadOnly(ln, true);
		}
		return result;
	}

	public void updateLiveNotification(LiveNotification ln) {
		// Hibernate's update reattaches a detached instance and schedules an update. It fails if
		// another instance with the same id is already in the session.
		getHibernateTemplate().update(ln);
	}
	
	/**
	 * Counts sent notifications for an organization within an inclusive date range. "Sent" means
	 * the states listed by getSentStates. A null count becomes 0.
	 */
	public int getSendCount(DateRange dateRange, Long orgId){
		String strQuery = QUERY_SEND_COUNT;
		
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_SEND_COUNT_USE_PRUNE;
		}
		
		Query query = getSession().createQuery(strQuery);
		// Positions 0 and 1 are the date placeholders. The state list and orgId are named.
		query.setParameter(0, dateRange.getStartDate());
		query.setParameter(1, dateRange.getEndDate());
		query.setParameterList("stateList", getSentStates());
		query.setParameter("orgId", orgId);

		if (isPartitionPruneAvailable()) {
			// Both bounds are computed from the live notification table name and the range ends,
			// and apply only to the prune query string chosen above.
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}

		// The count is narrowed from Long to int.
		Long result = (Long)query.uniqueResult();
		
		if (result != null) {
			return result.intValue();
		}
		return 0;
	}
	
	/**
	 * Same as the organization send count, but the domain name sits at position 0 and the dates at
	 * 1 and 2.
	 */
	public int getSendCount(String domain, DateRange dateRange){
		String strQuery = QUERY_DOMAIN_SEND_COUNT;
		
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_DOMAIN_SEND_COUNT_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		query.setString(0, domain);
		query.setParameter(1, dateRange.getStartDate());
		query.setParameter(2, dateRange.getEndDate());
		query.setParameterList("stateList", getSentStates());

		if (isPartitionPruneAvailable()) {
			// The table name is looked up once and reused for both bounds.
			String liveNtfnTable = getTableName(LiveNotificationImpl.class);
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(liveNtfnTable, dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(liveNtfnTable, dateRange.getEndDate() ) );
		}
	
		Long result =(Long)query.uniqueResult();
		
		if (result != null) {
			return result.intValue();
		}
		return 0;
	}
	
	/**
	 * Runs the grouped send count for an organization. Hibernate builds one SendCountByProtocol
	 * per provider and device type, and the rows are returned as an array ordered by
	 * SendCountByProtocol.sort.
	 */
	public SendCountByProtocol[] getSendCountByProtocol(
			SendCountByProtocol.SortType sortType,
			SendCountByProtocol.SortOrder sortOrder,
			DateRange dateRange, Long orgId) {
		
		String strQuery = QUERY_SEND_COUNT_BY_PROTOCOL;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_SEND_COUNT_BY_PROTOCOL_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		query.setParameter(0, dateRange.getStartDate());
		query.setParameter(1, dateRange.getEndDate());
		query.setParameterList("stateList", getSentStates());
		query.setParameter("orgId", orgId);
		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}

		List result = query.list();
				
		// An empty result gives an empty array, which is then passed to sort.
		SendCountByProtocol[] countArray = 
			(SendCountByProtocol[])result.toArray(new SendCountByProtocol[0]);
	
    	return SendCountByProtocol.sort(countArray, sortType, sortOrder);
	}

	/**
	 * Domain variant of the grouped send count. The domain is at position 0 and the dates at
	 * positions 1 and 2.
	 */
	public SendCountByProtocol[] getSendCountByProtocol(
			String domain,
			SendCountByProtocol.SortType sortType,
			SendCountByProtocol.SortOrder sortOrder,
			DateRange dateRange) {
		
		String strQuery = QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_DOMAIN_SEND_COUNT_BY_PROTOCOL_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		query.setString(0, domain);
		query.setParameter(1, dateRange.getStartDate());
		query.setParameter(2, dateRange.getEndDate());
		query.setParameterList("stateList", getSentStates());

		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}

		
 		List result = query.list();
		
		SendCountByProtocol[] countArray = 
			(SendCountByProtocol[])result.toArray(new SendCountByProtocol[0]);
	
    	return SendCountByProtocol.sort(countArray, sortType, sortOrder);
	}

	
	/**
	 * Adds a subscription domain filter to the grouped send count.
	 */
	public SendCountByProtocol[] getSendCountByProtocol(
			String domain,
			String subscription,
			SendCountByProtocol.SortType sortType,
			SendCountByProtocol.SortOrder sortOrder,
			DateRange dateRange) {
		
		String strQuery = QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_DOMAIN_SUBSCRIPTION_SEND_COUNT_BY_PROTOCOL_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		// The domain is bound twice because the query compares it on both the subscription domain
		// and the notification's root event.
		query.setString(0, domain);
		query.setString(1, domain);
		query.setString(2, subscription);
		// The dates come after the subscription name, at positions 3 and 4.
		query.setParameter(3, dateRange.getStartDate());
		query.setParameter(4, dateRange.getEndDate());
		query.setParameterList("stateList", getSentStates());

		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}

		
 		List result = query.list();
		
		SendCountByProtocol[] countArray = 
			(SendCountByProtocol[])result.toArray(new SendCountByProtocol[0]);
	
    	return SendCountByProtocol.sort(countArray, sortType, sortOrder);
	}
	
	

	/**
	 * Counts sent notifications per subscription domain name for one event domain. The rows are
	 * returned sorted by SendCountBySubscription.sort.
	 */
	public SendCountBySubscription[] getSendCountBySubscription(
			String domain,
			SendCountBySubscription.SortType sortType,
			SendCountBySubscription.SortOrder sortOrder,
			DateRange dateRange) {
		
		String strQuery = QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_DOMAIN_SEND_COUNT_BY_SUBSCRIPTION_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		// Positions 0 and 1 both take the domain, as required by the two domain conditions in the
		// query.
		query.setString(0, domain);
		query.setString(1, domain);
		query.setParameter(2, dateRange.getStartDate());
		query.setParameter(3, dateRange.getEndDate());
		query.setParameterList("stateList", getSentStates());

		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}

		
 		List result = query.list();
		
		SendCountBySubscription[] countArray = 
			(SendCountBySubscription[])result.toArray(new SendCountBySubscription[0]);
	
    	return SendCountBySubscription.sort(countArray, sortType, sortOrder);
	}
	
	/**
	 * Counts replied live notifications for an organization, whatever their state. A null count
	 * becomes 0.
	 */
	public int getReplyCount(DateRange dateRange, Long orgId){
		String strQuery = QUERY_REPLY_COUNT;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_REPLY_COUNT_USE_PRUNE;
		}
		
    	Query query = getSession().createQuery(strQuery);
		query.setParameter(0, dateRange.getStartDate());
		query.setParameter(1, dateRange.getEndDate());
		// The organization id is positional here, at index 2.
		query.setParameter(2, orgId);

		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}
		
		Long result = (Long)query.uniqueResult();
		
		if (result != null) {
			return result.intValue();
		}
		return 0;
	}
	
	/**
	 * Domain variant of the reply count, with positional domain, start date and end date.
	 */
	public int getReplyCount(String domain, DateRange dateRange){
		String strQuery = QUERY_DOMAIN_REPLY_COUNT;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_DOMAIN_REPLY_COUNT_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		query.setString(0, domain);
		query.setParameter(1, dateRange.getStartDate());
		query.setParameter(2, dateRange.getEndDate());
		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}
		
		Long result = (Long)query.uniqueResult();
		if (result != null) {
			return result.intValue();
		}
		return 0;
	}

	/**
	 * Combines two reply sources: grouped live-notification replies by provider and device type,
	 * plus one row from person-notification replies counted by the web UI query. The web row is
	 * added only when its count is above 0. The combined list is then sorted into an array. Each
	 * query's prune bounds come from its own table.
	 */
	public ReplyCountByProtocol[] getReplyCountByProtocol(
			ReplyCountByProtocol.SortType sortType,
			ReplyCountByProtocol.SortOrder sortOrder,
			DateRange dateRange, Long orgId) {
	
    	String strQuery = QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE;
    	if (isPartitionPruneAvailable()) {
    		strQuery = QUERY_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE;
    	}
		Query query = getSession().createQuery(strQuery);
		query.setParameter(0, dateRange.getStartDate());
		query.setParameter(1, dateRange.getEndDate());
		query.setParameter("orgId", orgId);
		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}

    	// strQuery is reused for the second query, which has the same prune guard.
    	strQuery = QUERY_REPLY_COUNT_VIA_WEBUI;
    	if (isPartitionPruneAvailable()) {
    		strQuery = QUERY_REPLY_COUNT_VIA_WEBUI_USE_PRUNE;
    	}
		Query personQuery = getSession().createQuery(strQuery);
		personQuery.setParameter(0, dateRange.getStartDate());
		personQuery.setParameter(1, dateRange.getEndDate());
		personQuery.setParameter(2, orgId);
		
		if (isPartitionPruneAvailable()) {
			// The bounds for the person query come from the person notification table, not the
			// live notification table.
			String pnNtfnTable = getTableName(PersonNotificationImpl.class);
			personQuery.setParameter("lowerBound", 
					getMaxHighValueOlderThan(pnNtfnTable, dateRange.getStartDate()));
			personQuery.setParameter("upperBound", 
					getMinHighValueNewerThan(pnNtfnTable, dateRange.getEndDate() ) );
		}
		
		// The list from query.list() is extended in place with the web row before sorting.
		List result = query.list();
		ReplyCountByProtocol webui = (ReplyCountByProtocol) personQuery.uniqueResult();
		if ((webui != null) && (webui.getCount() > 0)) {
			result.add(webui);
		}

		return ReplyCountByProtocol.sort( (ReplyCountByProtocol[] ) result.toArray(new ReplyCountByProtocol[ 0 ] ), sortType, sortOrder );
	}
	
	
	
	/**
	 * Domain variant of the combined reply count, with the same merge rule: a web-UI row is added
	 * only when its count is above 0.
	 */
	public ReplyCountByProtocol[] getReplyCountByProtocol(String domain,
			ReplyCountByProtocol.SortType sortType, ReplyCountByProtocol.SortOrder sortOrder, DateRange dateRange) {

		String strQuery = QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE;
    	if (isPartitionPruneAvailable()) {
    		strQuery = QUERY_DOMAIN_REPLY_COUNT_BY_PROTOCOL_DEVICE_TYPE_USE_PRUNE;
    	}
    	Query query = getSession().createQuery(strQuery);
    	query.setString(0, domain);
    	query.setParameter(1, dateRange.getStartDate());
		query.setParameter(2, dateRange.getEndDate());
		if (isPartitionPruneAvailable()) {
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(getTableName(LiveNotificationImpl.class), dateRange.getStartDate()));
			query.setParameter("upperBound", 
					getMinHighValueNewerThan(getTableName(LiveNotificationImpl.class), dateRange.getEndDate() ) );
		}

 
    	strQuery = QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI;
    	if (isPartitionPruneAvailable()) {
    		strQuery = QUERY_DOMAIN_REPLY_COUNT_VIA_WEBUI_USE_PRUNE;
    	}
        Query personQuery = getSession().createQuery(strQuery);

    	personQuery.setString(0, domain);
		// The web query's dates are bound explicitly as timestamps with setTimestamp, while the
		// live query uses setParameter.
		personQuery.setTimestamp(1, dateRange.getStartDate());
		personQuery.setTimestamp(2, dateRange.getEndDate());
		if (isPartitionPruneAvailable()) {
			String pnNtfnTable = getTableName(PersonNotificationImpl.class);
			personQuery.setParameter("lowerBound", 
					getMaxHighValueOlderThan(pnNtfnTable, dateRange.getStartDate()));
			personQuery.setParameter("upperBound", 
					getMinHighValueNewerThan(pnNtfnTable, dateRange.getEndDate() ) );
		}

		List result = query.list();
		ReplyCountByProtocol webui = (ReplyCountByProtocol) personQuery.uniqueResult();
		if ((webui != null) && (webui.getCount() > 0)) {
			result.add(webui);
		}
		// Sorting happens after the merge, so the web row is ordered together with the provider
		// rows.
		return ReplyCountByProtocol.sort((ReplyCountByProtocol[]) result.toArray(new ReplyCountByProtocol[0] ), sortType, sortOrder);
	
	}

	/**
	 * Lists the states that count as sent in every send-count query, by their toString names. A
	 * new list is built on each call, so callers can change it freely.
	 */
	private List<String> getSentStates() {
		ArrayList stateList = new ArrayList();
		
		stateList.add(LiveNotificationState.DELIVERED_PROVIDER.toString());
		stateList.add(LiveNotificationState.QUEUED_PROVIDER.toString());
		stateList.add(LiveNotificationState.DELIVERED_DEVICE.toString());
		stateList.add(LiveNotificationState.VIEWED_DEVICE.toString());
		stateList.add(LiveNotificationState.RECEIVED_RESPONSE.toString());
		stateList.add(LiveNotificationState.DELIVERED.toString());
		stateList.add(LiveNotificationState.DELINKED.toString());
		
		return stateList;
	}
	
    /**
     * Native SQL on LIVE_NTFN. Only rows still in DISPATCHING are changed, so rows that have
     * already moved on are left alone.
     */
    private static final String RESET_LIVE_NOTIFICATIONS = "UPDATE LIVE_NTFN SET STATE = 'SERVICEABLE' where STATE = 'DISPATCHING' AND NTFN_ID IN ";

	/**
	 * Builds the IN list by appending each id followed by ", ", then cuts the last two characters.
	 * For ids [7, 9], the text goes from "(7, 9, " to "(7, 9" and then "(7, 9)". The ids are
	 * Longs, so only digits and signs enter the SQL text.
	 */
	public void resetNotificationDispatch(List<Long> liveNotificationIDs) {
		StringBuffer queryString = new StringBuffer();
		queryString.append(RESET_LIVE_NOTIFICATIONS);
		queryString.append("(");
		for (Long id : liveNotificationIDs){
			queryString.append(id); queryString.append(", ");
		}
		queryString.setLength(queryString.length() - 2);
		queryString.append(")");
		SQLQuery sq = getSession().createSQLQuery(queryString.toString());
		sq.executeUpdate();
	}
	
    /**
     * Unlike the plain reset, this also returns rows in PROCESSING or RETRY to SERVICEABLE.
     */
    private static final String FORCE_RESET_LIVE_NOTIFICATIONS = "UPDATE LIVE_NTFN SET STATE = 'SERVICEABLE' where " +
    		"( STATE = 'PROCESSING' OR "
    		+ " STATE = 'DISPATCHING' OR " 
    		+ "STATE = 'RETRY' ) " + 
    		"AND NTFN_ID IN ";
	/**
	 * Builds the IN list the same way as resetNotificationDispatch and returns the number of rows
	 * the update changed.
	 */
	public int forceResetNotificationDispatch(List<Long> liveNotificationIDs) {
		StringBuffer queryString = new StringBuffer();
		queryString.append(FORCE_RESET_LIVE_NOTIFICATIONS);
		queryString.append("(");
		for (Long id : liveNotificationIDs){
			queryString.append(id); queryString.append(", ");
		}
		queryString.setLength(queryString.length() - 2);
		queryString.append(")");
		SQLQuery sq = getSession().createSQLQuery(queryString.toString());
		return sq.executeUpdate();
	}


	/**
	 * Returns notifications still in DISPATCHING whose last attempt is older than expiryPeriod
	 * milliseconds before now. The result is never null.
	 */
	public List<LiveNotification> queryExpiredDispatchingNotifications(long expiryPeriod)
	{
		String strQuery = QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_EXPIRED_DISPATCHING_NOTIFICATIONS_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		// find all the process notifications that have timed out
		Date expiryDate = new Date(System.currentTimeMillis() - expiryPeriod);
		// The cutoff is now minus expiryPeriod. For example, 300000 selects rows last attempted
		// more than five minutes ago. It is bound through TimestampUTCUserType.
		query.setParameter("expiryDate", expiryDate, Hibernate.custom(TimestampUTCUserType.class));
		if (isPartitionPruneAvailable()) {
			query.setParameter("lnActivePrune", getTableName(LiveNotificationImpl.class));
		}
		
		List queryResult = query.list();
		if (queryResult == null) {
			queryResult = new ArrayList<LiveNotification>();
		}
		return queryResult;
	}
	
	// count the unfinished live notifications per organization, one page at a time
	public LiveNotificationPage getPageOfTotalLiveNotification(int pageNumber, int pageSize, String entityName)
	{
        // Counts unfinished live notifications per organization, one page at a time. The shared
        // from/where/group-by text feeds two queries: a list query that builds
        // TotalLiveNotificationReportRow rows, and a count query that counts organizations through
        // a subquery over that grouping. The right outer join keeps organizations that have no
        // notifications, and "ln.state is null" keeps their joined row, so count(ln.state) reports
        // 0 for them. The organization with id 2 is left out.
        LiveNotificationPage page = new LiveNotificationPageImpl();
        int firstRecord = (pageNumber - 1) * pageSize;
        
        StringBuilder sbFromQuery = new StringBuilder(256);
        StringBuilder sbCount = new StringBuilder(256);
        StringBuilder sbList = new StringBuilder(256);
        
        // The outer count counts the organizations returned by the grouped subquery, which gives
        // the number of report rows for paging.
        sbCount.append("select count(org.id) from com.mitebex.apex.model.location.Organization org where org.id in (");
        sbCount.append(" select org.id");
        sbList.append("select new com.mitebex.apex.model.reports.TotalLiveNotificationReportRow (org.id, org.name, count(ln.state))");
        // exclude duplicate & failure & delivered statuses
        sbFromQuery.append(" from " + entityName + " as ln");
        sbFromQuery.append(" right outer join ln.event.domain.organization as org");
        sbFromQuery.append(" where org.id != 2 and (ln.state is null or ln.state not in(");
        sbFromQuery.append("'FAILURE', ");
        sbFromQuery.append("'DUPLICATE', ");
        sbFromQuery.append("'DELIVERED', ");
        // Only these four states are excluded here, so DELIVERED_PROVIDER rows are counted, unlike
        // in getPageOfActiveLiveNotifications.
        sbFromQuery.append("'DELINKED'))");
        sbFromQuery.append(" group by ");
        sbFromQuery.append("org.id, org.name ");
        
        sbCount.append(sbFromQuery.toString());
        sbCount.append(")");

        
        
        sbList.append(sbFromQuery.toString());
        
        Query countQuery = this.getSession().createQuery(sbCount.toString());
        Query listQuery = this.getSession().createQuery(sbList.toString());
        
        // The count is narrowed from Long to int. Neither query has parameters to bind.
        int count = ((Long)countQuery.uniqueResult()).intValue();
        
        
        listQuery.setMaxResults(pageSize);
        listQuery.setFirstResult(firstRecord);
        List resultList = listQuery.list();
        
        // Ceiling division, as in the other paging methods. pageSize must be positive.
        int numberOfPages = count / pageSize;
        
        if(count % pageSize > 0)
        { numberOfPages++; }
        page.setNumberOfPages(numberOfPages);
        // Sorts only the rows on this page by TotalLiveNotificationReportRow's natural ordering.
        // The HQL has no order by, so which organizations fall on which page depends on database
        // order.
        java.util.Collections.sort(resultList);
        page.setTotalLiveNotifications(resultList);
        
        return page;
    }
	
	/**
	 * Moves each expired DISPATCHING notification to a new state and returns a text summary.
	 * Notifications with a queried status go to QUERY_PROVIDER, others go to SERVICEABLE, and
	 * either becomes DELINKED if its event is terminated. Each id is logged in its branch's
	 * buffer, but the state letter always goes to serviceableNotificationIds. For example, id 5
	 * (queried, active event) followed by id 8 (not queried, terminated event) gives "SERVICEABLE:
	 * Q(8)D QUERY_PROVIDER:(5)".
	 */
	public String resetExpiredDispatchingNotifications(long expiryPeriod)
	{
		// first find the expired dispatching notifications
		List notifications = queryExpiredDispatchingNotifications(expiryPeriod);
		StringBuffer serviceableNotificationIds = new StringBuffer();
		StringBuffer queryProviderNotificationIds = new StringBuffer();

		// The query never returns null, so this guard and the size check only skip the loop when
		// the list is empty.
		if (notifications != null) {
			if (notifications.size() > 0) {
				for (Iterator iter = notifications.iterator(); iter.hasNext();) {
					LiveNotification notification = (LiveNotification)iter.next();
					// The event status is read before the state is chosen, because a terminated
					// event overrides both normal targets.
					EventStatus eventStatus = notification.getEvent().getStatus();
					if(notification.hasNotificationQueriedStatus()) {
						queryProviderNotificationIds.append("(" + notification.getId() + ")");
						if(EventStatus.isTerminated(eventStatus)){
							notification.setState(LiveNotificationState.DELINKED);
							serviceableNotificationIds.append("D");
						} else {
							notification.setState(LiveNotificationState.QUERY_PROVIDER);
							serviceableNotificationIds.append("Q");
						}
	            		// saveOrUpdate on the session queues the change. It reaches the database
	            		// when the surrounding transaction flushes.
	            		getSession().saveOrUpdate(notification);
					} else {
						serviceableNotificationIds.append("(" + notification.getId() + ")");
						if(EventStatus.isTerminated(eventStatus)){
							notification.setState(LiveNotificationState.DELINKED);
							serviceableNotificationIds.append("D");
						} else {
							notification.setState(LiveNotificationState.SERVICEABLE);
							serviceableNotificationIds.append("S");
						}
	            		getSession().saveOrUpdate(notification);
					}	
				}
			}
		}
		// Nothing expired gives an empty string. When both parts are present, a space separates
		// them.
		String resultString = "";
		if (serviceableNotificationIds.length() > 0) {
			resultString += "SERVICEABLE: " + serviceableNotificationIds.toString();
		}
		if (queryProviderNotificationIds.length() > 0) {
			resultString += " QUERY_PROVIDER:" + queryProviderNotificationIds.toString();
		}
		return resultString;
	}
	
	/**
	 * Sets every found notification to SERVICEABLE whatever its current state. Ids with no row are
	 * skipped without notice.
	 */
	public void setNotificationsToServiceable(List<Long> notifications) {
		List storedNotifications = getAllLiveNotifications(notifications);
		Iterator it = storedNotifications.iterator();
		while(it.hasNext()){
			LiveNotification notification = (LiveNotification)it.next();
			notification.setState(LiveNotificationState.SERVICEABLE);
			getHibernateTemplate().saveOrUpdate(notification);
		}
	}
	
	/**
	 * Like setNotificationsToServiceable, but sets QUERY_PROVIDER.
	 */
	public void setNotificationsToQueryProvider(List<Long> notifications) {
		List storedNotifications = getAllLiveNotifications(notifications);
		Iterator it = storedNotifications.iterator();
		while(it.hasNext()){
			LiveNotification notification = (LiveNotification)it.next();
			notification.setState(LiveNotificationState.QUERY_PROVIDER);
			getHibernateTemplate().saveOrUpdate(notification);
		}
	}
	
	/**
	 * 
	 * This helper method parses the dispatch state string back to LiveNotificationState type object
	 */
	protected LiveNotificationState parseDispatchState(String state) {
		// Matches the two dispatchable state names ignoring case, so "serviceable" returns
		// SERVICEABLE. Any other string throws TelviRoInvalidStateException.
		if (state.equalsIgnoreCase(LiveNotificationState.SERVICEABLE.toString())){
			return LiveNotificationState.SERVICEABLE;
		} else if (state.equalsIgnoreCase(LiveNotificationState.QUERY_PROVIDER.toString())){
			return LiveNotificationState.QUERY_PROVIDER;
		}
		 throw new TelviRoInvalidStateException("Invalid dispatching state! Notifications cannot be processed");
	}
	
	
	/**
	 * SQLSERVER and DB2 share the Hibernate native-query path. ORACLE reads the ids from a cursor
	 * out parameter through JDBC. Any other DBMS throws TelviRoDatabaseException before any query
	 * runs.
	 */
	public List<Long> dispatchNotifications(MessageProtocol protocol, LiveNotificationState state) {
		if (this.getCurrentDBMS() == TelviRoSupportedDBMS.SQLSERVER) {
			return dispatchGenericDBMS(protocol, state);
		} else if (this.getCurrentDBMS() == TelviRoSupportedDBMS.ORACLE) {
			return dispatchOracle(protocol, state);		
		} else if (this.getCurrentDBMS() == TelviRoSupportedDBMS.DB2) {
			return dispatchGenericDBMS(protocol, state);
		}  else {
			//we cannot invoke the query for an unsupported db
			throw new TelviRoDatabaseException();
		}
	}
	
	/**
	 * Runs DISPATCH_QUERY through Hibernate and returns the notification ids it selected.
	 */
	protected List<Long> dispatchGenericDBMS(MessageProtocol protocol, LiveNotificationState state) {
												
		// Each row the procedure returns is read as a single numeric id. Null rows are skipped,
		// and the list is empty when the procedure returns nothing.
		List<Long> dispatchingIDs = new ArrayList<Long>();
		
		// JDBC call escape syntax. The protocol and state names are passed as the two input
		// parameters.
		SQLQuery dispatchQuery = getSession().createSQLQuery("{call DISPATCH_QUERY (?,?)}");
		dispatchQuery.setParameter(0, protocol.toString());
		dispatchQuery.setParameter(1, state.toString());
		List resultSet = dispatchQuery.list();
		if (resultSet != null) {
			Long notificationID;
			Iterator it = resultSet.iterator();
			while (it.hasNext()){
				Object result = it.next();
				if (result != null) {
					//we convert the result to a long type!
					notificationID = new Long(((Number)result).longValue());
					dispatchingIDs.add(notificationID);
				}
			}
		}
		return dispatchingIDs;
	}
	
	/**
	 * Runs DISPATCH_QUERY with a cursor out parameter and returns the notification ids read from it.
	 */
	protected List<Long> dispatchOracle(MessageProtocol protocol, LiveNotificationState state) {
		
		// Calls the three-parameter form of DISPATCH_QUERY on the current connection and collects
		// the ids from the cursor it returns. The statement and cursor are closed here, but the
		// connection is not.
		List<Long> dispatchingIDs = new ArrayList<Long>(); 
		CallableStatement stmt = null;
		ResultSet rs = null;

		String protocolName = protocol.toString();
		String stateName = state.toString();
		
		try {
			stmt = this.getCurrentConnection().prepareCall("{call DISPATCH_QUERY(?,?,?)}");
			stmt.setString(1, protocolName);
			stmt.setString(2,stateName);
			// oracle.jdbc.OracleTypes.CURSOR registers parameter 3 as a ref cursor, which
			// getObject(3) returns as a ResultSet after execute.
			stmt.registerOutParameter(3, oracle.jdbc.OracleTypes.CURSOR);
			stmt.execute();
			rs = (ResultSet)stmt.getObject(3);
			//iterate through the cursor to extract result
			
			if(rs != null) {
				// Column 1 of each cursor row holds the id as a BigDecimal, converted to long.
				while (rs.next()) {
					//retrieve the id and add it into the list
					Long ntfnID = rs.getBigDecimal(1).longValue();
					dispatchingIDs.add(ntfnID);
				}
			}
		} catch (SQLException e) {
			// A SQLException is logged with its message and not rethrown, so the caller gets
			// whatever ids were read before the failure.
			logProxy.logError(LogMessages.DISPATCH_QUERY_FAILURE, new Object[]{e.getMessage()});
		} finally {
			try {
				// close the cursor and statement
				if (rs != null) {
					// The cursor is closed before its statement. A failure while closing is
					// ignored, and the collected ids are still returned.
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				// close failures are ignored
			}
		}
		return dispatchingIDs;		
	}

}
