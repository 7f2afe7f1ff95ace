/*
 * Stores and looks up live notifications and their delivery tokens through Hibernate, using the
 * Spring HibernateTemplate for gets, saves and the person search, and the current Session for the
 * HQL constants and named queries. Notifications can be looked up by person, by id list, by event
 * and state, by age of the last attempt on a node, or in protocol-specific batches. Lookups that
 * build a Query replace a null result with an empty list. Tokens map a string to a notification
 * id: a save skips a pair already stored, and a lookup by token logs duplicates and uses the first
 * match.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.TokenizedLiveNotification;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;

public class LiveNotificationDAOImpl extends DBMetaDataDAOImpl implements LiveNotificationDAO {

	private static final String QUERY_ALL_LIVE_NOTIFICATION_BY_IDS =  "from com.mitebex.apex.model.notifications.live.LiveNotification as ln where ln.id in (:ids) order by ln.creationDate";
	
	/**
	 * Keeps notifications whose state is in the given list, whose last attempt is older than the
	 * cut-off, and whose event belongs to the given node.
	 */
	private static final String QUERY_EXPIRED_NOTIFICATIONS = "select ln from com.mitebex.apex.model.notifications.live.LiveNotification as ln where ln.state IN (:state) and ln.lastAttemptedDate < :expiryDate and ln.event.node.id = :nodeId ";
	
	private static final String QUERY_NOTIFICATIONS_BY_EVENT_AND_STATE = "select ln from com.mitebex.apex.model.notifications.live.LiveNotification as ln where ln.event.id = :eventId and ln.state = :state";
	
	/**
	 * Returns whole token rows, not ids, so the caller can report every matching notification id
	 * when the token is duplicated.
	 */
	private static final String QUERY_LIVE_NOTIFICATION_ID_BY_TOKEN = "select token from com.mitebex.apex.model.TokenizedLiveNotification as token where token.token = :token";

	/**
	 * A count above zero means this exact token and notification pair is already stored.
	 */
	private static final String CHECK_LIVE_NOTIFICATION_TOKEN_EXIST = "select count(token) from com.mitebex.apex.model.TokenizedLiveNotification as token where token.liveNotificationId = :lid and token.token = :token";
	
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	public LiveNotification getNotification(long notificationId) {
		return (LiveNotification)getHibernateTemplate().get(LiveNotificationImpl.class, notificationId);
	}

	public void saveOrUpdateNotification(LiveNotification n) {
		getHibernateTemplate().saveOrUpdate(n);
	}
	
	@SuppressWarnings("unchecked")
	public List<LiveNotification> getAllNotificationsForPerson(Person p) {
		// Joins each notification with the bound person and keeps it when its parent's recipientId
		// is one of the ids of that person's owned devices.
		StringBuffer HQLBuffer = new StringBuffer(192);
		HQLBuffer.append("from ");
		HQLBuffer.append(com.mitebex.apex.model.notifications.live.LiveNotification.class.getName());
		HQLBuffer.append(" as ln, ");
		HQLBuffer.append("com.mitebex.apex.model.PersonImpl ");
		HQLBuffer.append("as p ");
		HQLBuffer.append("where p = ? ");
		HQLBuffer.append("and ln.parent.recipientId in elements(p.ownedDevices.id)");
		
		return getHibernateTemplate().find(HQLBuffer.toString(), p);
	}

	@SuppressWarnings("unchecked")
	public List<LiveNotification> getAllLiveNotifications(List<Long> notificationIds) {

		// Returns early so the query never runs with an empty IN list.
		if (notificationIds == null || notificationIds.size() == 0) {
			return new ArrayList<LiveNotification>();
		}

		Query query = getSession().createQuery(QUERY_ALL_LIVE_NOTIFICATION_BY_IDS);
		query.setParameterList("ids", notificationIds);
		List<LiveNotification> queryResult = query.list();

		if (queryResult == null) {
			queryResult = new ArrayList<LiveNotification>();
		}

		return queryResult;
	}

	public List<LiveNotification> getAllLiveNotificationsForReadOnly(List<Long> notificationIds) {
		List<LiveNotification> result = getAllLiveNotifications(notificationIds);
		// Each loaded entity is marked read-only in the session from getSession, so Hibernate
		// stops tracking changes to it in that session.
		for (LiveNotification ln : result) {
			getSession().setReadOnly(ln, true);
		}
		return result;
	}

	public void updateLiveNotification(LiveNotification ln) {
		getHibernateTemplate().update(ln);
	}
	
	@SuppressWarnings("unchecked")
	public List<LiveNotification> queryExpiredNotifications(List<LiveNotificationState> states, long nodeId, long expiryPeriod)
	{
		String strQuery = QUERY_EXPIRED_NOTIFICATIONS;
		Query query = getSession().createQuery(strQuery);

		// The cut-off is the current time minus expiryPeriod in milliseconds. For example, 60000
		// keeps notifications last attempted more than one minute ago.
		Date expiryDate = new Date(System.currentTimeMillis() - expiryPeriod);

		// States are bound by their toString text, unlike getLiveNotifications, which binds the
		// enum value itself.
		query.setParameterList("state", createStateStringList(states));
		query.setParameter("expiryDate", expiryDate, Hibernate.custom(TimestampUTCUserType.class));
		query.setParameter("nodeId",  nodeId);
		
		List<LiveNotification> queryResult = query.list();

		if (queryResult == null) {
			queryResult = new ArrayList<LiveNotification>();
		}

		return queryResult;

	}
	
	private List<String> createStateStringList(List<LiveNotificationState> states) {
		List<String> stateStrings = new ArrayList<String>();
		// Keeps the caller's order; a null list throws NullPointerException.
		for (LiveNotificationState state : states) {
			stateStrings.add(state.toString());
		}
		return stateStrings;
	}
	
	/** Get the tokenized live notification id by given token. 
	 * 
	 * If several tokens match, a warning is logged and the first one is used.
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public Long getLiveNotificationId(String token) {
		
		Query query = getSession().createQuery(QUERY_LIVE_NOTIFICATION_ID_BY_TOKEN);
		query.setString("token", token);
		List<TokenizedLiveNotification> queryResult = query.list();
	
		// The query has no ordering, so the first row is whatever the database returns first. For
		// example, rows for ids 5 and 9 log "[5][9]" with the token and return 5.
		if (queryResult != null && queryResult.size() > 0) {
			if (queryResult.size() > 1) {
				StringBuffer logData = new StringBuffer();
				for (TokenizedLiveNotification eToken: queryResult) {
					logData.append("[");
					logData.append(eToken.getLiveNotificationId());
					logData.append("]");					
				}
				logProxy.logWarn(LogMessages.GET_DUPLICATE_TOKEN, new Object[] {token, logData});
			}	
			return queryResult.get(0).getLiveNotificationId();
		}
			
		// Null means no token row matched.
		return null;
	}
	
	/** Saves each tokenized live notification unless the same token already exists for it. */ 
	public void saveTokenizedLiveNotification(List<TokenizedLiveNotification> tokenizedLiveNotifications) {		
		for (TokenizedLiveNotification tokenizedLiveNotification : tokenizedLiveNotifications) {
			Query query = getSession().createQuery(CHECK_LIVE_NOTIFICATION_TOKEN_EXIST);

			query.setLong("lid", tokenizedLiveNotification.getLiveNotificationId());
			query.setString("token", tokenizedLiveNotification.getToken());

			Long result = (Long) query.uniqueResult();

			// A duplicate is logged and skipped instead of throwing, so the rest of the list is
			// still saved.
			if (result != null && result > 0) {
				logProxy.logWarn(LogMessages.ADD_DUPLICATE_TOKEN, new Object[] {
											tokenizedLiveNotification.getToken(),
											tokenizedLiveNotification.getLiveNotificationId()	
										});
			} else {
				getHibernateTemplate().saveOrUpdate(tokenizedLiveNotification);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<LiveNotification> getLiveNotifications(Event event, LiveNotificationState state) {
		String strQuery = QUERY_NOTIFICATIONS_BY_EVENT_AND_STATE;
		Query query = getSession().createQuery(strQuery);
		// The event must be non-null, because its id is read here.
		query.setParameter("eventId", event.getId());
		query.setParameter("state", state);
		List<LiveNotification> queryResult = query.list();
		if (queryResult == null) {
			queryResult = new ArrayList<LiveNotification>();
		}
		return queryResult;
	}
	
	@SuppressWarnings("unchecked")
	public List<LiveNotification> findQueryableNotifications(MessageProtocol protocol, long nodeId, int batchSize) {
		
		List<LiveNotification> results = new ArrayList<LiveNotification>();
		
		// The protocol picks the named query. Any other protocol, including null, reaches the else
		// branch and returns an empty list.
		if (protocol == MessageProtocol.WCTP) {
			Query q = getSession().getNamedQuery("findQueryableWctpNotifications");
			q.setParameter("nodeId",  nodeId);
			// Both caps are set to batchSize, so one call returns at most that many rows for the
			// node.
			q.setMaxResults(batchSize);
			q.setFetchSize(batchSize);
			results.addAll(q.list());
		} else if (protocol == MessageProtocol.SNPP) {
			Query q = getSession().getNamedQuery("findQueryableSnppNotifications");
			q.setParameter("nodeId",  nodeId);
			q.setMaxResults(batchSize);
			q.setFetchSize(batchSize);
			results.addAll(q.list());
		} else {
			logProxy.logError(LogMessages.UNSUPPORTED_QUERY_PROTOCOL, new Object[] {protocol});
		}

		return results;
	} 
	

}
