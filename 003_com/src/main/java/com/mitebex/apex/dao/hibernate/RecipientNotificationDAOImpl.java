/*
 * Hibernate data access for recipient notifications. It loads them by id, by subscription and by
 * recipient, lists the target names of recipients tied to a source notification by delivery state,
 * checks links and responses, and counts active sibling notifications. Most methods run HQL
 * through the current session or the HibernateTemplate. retrieveRelatedNotifications first runs a
 * native delete of stale orphan rows in the same session, then queries. Where a template find or a
 * recipient query returns null, an empty list is returned instead.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.RecipientNotificationDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.hibernate.Query;
import org.hibernate.SQLQuery;

/**
 * Provides database access methods specific to Recipient-based notifications.
 */
@SuppressWarnings("unchecked")
public class RecipientNotificationDAOImpl extends DBMetaDataDAOImpl implements RecipientNotificationDAO {

	/**
	 * Read only through getLogProxy, to format the invalid-subscription message; the
	 * orphan-removal message at the end goes through the logger field instead, which is not
	 * declared in this class.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	private static final String QUERY_ALL = "from com.mitebex.apex.model.notifications.RecipientNotificationImpl as rn ";
	/**
	 * Matches notifications whose source notification's related subscription is in the bound
	 * collection; getSubscribedNotifications never binds an empty collection here.
	 */
	private static final String QUERY_BY_SUBSCRIPTIONS = QUERY_ALL
			+ "where rn.sourceNotification.relatedSubscription in (:subscriptions)";

	private static final String SELECT_NOTIFICATIONS_BY_RECIPIENT = "select ntfn "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl ntfn "
			+ " where ntfn.recipientId = :recipientId";

	/**
	 * Projects only the id column, so the list holds Long values rather than entities.
	 */
	private static final String SELECT_NOTIFICATION_IDS_BY_RECIPIENT = "select ntfn.id "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl ntfn "
			+ " where ntfn.recipientId = :recipientId";

	/**
	 * Counts siblings: children of the same parent, excluding the given notification itself, whose
	 * active flag is 'Y'.
	 */
	private static final String QUERY_ACTIVE_CHILDREN_NOTIFICATION_COUNT = " select count(ntfn) "
			+ " from com.mitebex.apex.model.notifications.RecipientNotificationImpl ntfn "
			+ " where ntfn.parent = :parentNotification "
			+ " and ntfn != :notification "
			+ " and ntfn.active = 'Y' ";

	/**
	 * count(rn.lastResponseValue) skips nulls, so it counts only notifications for the event and
	 * target name that have a recorded response.
	 */
	private static final String QUERY_LAST_RESPONSE = "SELECT count(rn.lastResponseValue)  " 
			+ " FROM RecipientNotificationImpl rn "
			+ "      INNER JOIN rn.event e, RecipientImpl r WHERE rn.recipientId = r.id and e.id = :eventId AND r.targetName = :targetName";

	@Override
	public RecipientNotification getNotification(long notificationId) {
		// HibernateTemplate.get returns null when no row has this id rather than throwing.
		return (RecipientNotification) getHibernateTemplate().get(RecipientNotificationImpl.class, notificationId);
	}

	@Override
	public Collection<RecipientNotification> getSubscribedNotifications(Collection<Subscription> subscriptions) {
		// A null collection is rejected with an exception, while an empty one is treated as
		// "nothing subscribed".
		if (subscriptions == null) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SUBSCRIPTION));
		}
		if (subscriptions.isEmpty()) {
			// Returns before any query is built, so the IN clause is never bound to an empty list;
			// note the empty result is a HashSet, while the non-empty path returns the query's
			// list.
			return new HashSet<RecipientNotification>();
		}

		Query query = getSession().createQuery(QUERY_BY_SUBSCRIPTIONS);
		query.setParameterList("subscriptions", subscriptions);

		return query.list();
	}

	@Override
	public List<String> getRelatedRecipients(SourceNotification sourceNotification) {
		// Only PERSON and TEAM recipients are included, and the single positional parameter is the
		// source notification id.
		List<String> recipients = getHibernateTemplate().find(
				"select distinct r.targetName from com.mitebex.apex.model.notifications.RecipientNotificationImpl as p "
						+ "left outer join p.sourceNotification as sn, RecipientImpl r "
						+ "where p.recipientId = r.id " + "and r.category in ('PERSON','TEAM') "
						+ "and sn.id = ?", sourceNotification.getId());
		if (recipients == null) {
			recipients = new ArrayList<String>();

		}
		return recipients;

	}

	@Override
	public boolean isRecipientRelated(String entity, long sourceNotificationId, Recipient recipient) {
		// The entity name is concatenated into the HQL, so it must name a mapped entity that has
		// recipientId and sourceNotification properties.
		String queryString = "" + "select distinct p.recipientId from " + entity + " as p "
				+ "left outer join p.sourceNotification as sn " + "where p.recipientId = :recipientId "
				+ "and sn.id = :sourceNotificationId ";

		Query query = getSession().createQuery(queryString);
		query.setParameter("recipientId", recipient.getId());
		query.setParameter("sourceNotificationId", sourceNotificationId);

		List results = query.list();
		// Any returned row, even one, means the recipient is linked to that source notification.
		if (results.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Linked means persons not yet DELIVERED or DELINKED, plus teams not DELINKED that are not
	 * DYNAMIC_TEAM recipients. DISTINCT applies per query, so a name found by both queries appears
	 * twice in the result.
	 */
	@Override
	public List<String> getLinkedRecipients(SourceNotification sourceNotification) {
		// People...
		List<String> persons = getHibernateTemplate().find(
				"select distinct r.targetName from "
						+ "com.mitebex.apex.model.notifications.person.PersonNotificationImpl as p "
						+ "left outer join p.sourceNotification as sn, RecipientImpl r "
						+ "where p.recipientId = r.id "
						+ "and  p.state not in ('DELIVERED', 'DELINKED') "
						+ "and  sn.id = ?", sourceNotification.getId());
		if (persons == null) {
			persons = new ArrayList<String>();
		}
		// Groups...
		List<String> groups = getHibernateTemplate()
				.find(
						"select distinct r.targetName from "
								+ "com.mitebex.apex.model.notifications.team.TeamNotificationImpl as t "
								+ "left outer join t.sourceNotification as sn, RecipientImpl r "
								+ "where t.recipientId = r.id "
								+ "and t.state != 'DELINKED' "
								+ "and r.category != 'DYNAMIC_TEAM' "
								+ "and sn.id = ?", sourceNotification.getId());
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		// Appends to the list returned by the first query, so that list becomes the returned
		// result.
		persons.addAll(groups);

		return persons;
	}

	@Override
	public List<String> getDelinkedRecipients(SourceNotification sourceNotification) {
		// Same two-query shape as getLinkedRecipients, but it keeps only rows in the DELINKED
		// state, with no category filter on teams.
		List<String> persons = getHibernateTemplate()
				.find(
						"select distinct r.targetName from "
								+ "com.mitebex.apex.model.notifications.person.PersonNotificationImpl as p "
								+ "left outer join p.sourceNotification as sn, RecipientImpl r "
								+ "where p.recipientId = r.id "
								+ "and p.state = 'DELINKED' "
								+ "and sn.id = ?", sourceNotification.getId());
		if (persons == null) {
			persons = new ArrayList<String>();
		}
		List<String> groups = getHibernateTemplate().find(
				"select distinct r.targetName from "
						+ "com.mitebex.apex.model.notifications.team.TeamNotificationImpl as t "
						+ "left outer join t.sourceNotification as sn, RecipientImpl r "
						+ "where t.recipientId = r.id "
						+ "and t.state = 'DELINKED' "
						+ "and sn.id = ?", sourceNotification.getId());
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		persons.addAll(groups);

		return persons;
	}

	@Override
	public List<String> getDeliveredRecipients(SourceNotification sourceNotification) {
		// Persons and teams in the DELIVERED state; unlike getLinkedRecipients, dynamic teams are
		// not excluded here.
		List<String> persons = getHibernateTemplate().find(
				"select distinct r.targetName from "
						+ "com.mitebex.apex.model.notifications.person.PersonNotificationImpl as p "
						+ "left outer join p.sourceNotification as sn, RecipientImpl r "
						+ "where p.recipientId = r.id "
						+ "and p.state = 'DELIVERED' "
						+ "and sn.id = ?", sourceNotification.getId());
		if (persons == null) {
			persons = new ArrayList<String>();
		}
		List<String> groups = getHibernateTemplate().find(
				"select distinct r.targetName from "
						+ "com.mitebex.apex.model.notifications.team.TeamNotificationImpl as t "
						+ "left outer join t.sourceNotification as sn, RecipientImpl r "
						+ "where t.recipientId = r.id "
						+ "and t.state = 'DELIVERED' "
						+ "and sn.id = ?", sourceNotification.getId());
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		persons.addAll(groups);

		return persons;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<RecipientNotification> retrieveRelatedNotifications(Recipient recipient) {

		// Clean up orphaned RECIPIENT_NTFN rows before looking up the recipient's notifications.
		removeOrphanRecipientNotificationRecords();

		// Runs after the orphan delete in the same session, so rows removed just before are not
		// returned.
		Query query = getSession().createQuery(SELECT_NOTIFICATIONS_BY_RECIPIENT);
		query.setParameter("recipientId", recipient.getId());
		List<RecipientNotification> notifications = query.list();

		if (notifications == null) {
			notifications = new ArrayList<RecipientNotification>();
		}
		return notifications;
	}

	/**
	 * Deletes RECIPIENT_NTFN rows older than two hours that are not referenced
	 * by any group, team, device or person notification row.
	 */
	private void removeOrphanRecipientNotificationRecords() {

		// The inner select picks candidate ids, and the outer DELETE removes every RECIPIENT_NTFN
		// row with one of those ids. The single positional placeholder is the creation-time
		// cutoff.
		SQLQuery sqlQuery = getSession()
				.createSQLQuery(
						"DELETE FROM RECIPIENT_NTFN "
								+ "WHERE NTFN_ID IN("
								+ "SELECT NTFN_ID FROM RECIPIENT_NTFN "
								+ "  WHERE RECIPIENT_NTFN.WHEN_CREATED < ? "
								+ "  AND NTFN_ID NOT IN (SELECT NTFN_ID FROM GRP_NTFN) "
								+ "  AND NTFN_ID NOT IN (SELECT NTFN_ID FROM TM_NTFN)  "
								+ "  AND NTFN_ID NOT IN (SELECT NTFN_ID FROM DVC_NTFN)  "
								+ "  AND NTFN_ID NOT IN (SELECT NTFN_ID FROM PERSON_NTFN)) "

				);

		// The cutoff is the current time minus two hours, in UTC. For example, at 14:00 UTC only
		// rows created before 12:00 with no child rows are deleted.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.add(Calendar.HOUR, -2);
		// Positional parameters on this Hibernate query API are zero-based, so index 0 binds the
		// only placeholder.
		sqlQuery.setCalendar(0, cal);
		// executeUpdate returns the number of deleted rows; a message is logged only when at least
		// one row was removed.
		int i = sqlQuery.executeUpdate();
		if (i > 0) {
			logger.info("Removed " + i + "records from RECIPIENT_NTFN table where there were no associated child records");
		}
	}

	@Override
	public int countActiveChildrenNotifications(Notification childNotification, Notification parentNotification) {
		String strQuery = QUERY_ACTIVE_CHILDREN_NOTIFICATION_COUNT;
		Query query = getSession().createQuery(strQuery);
		query.setParameter("notification", childNotification);
		query.setParameter("parentNotification", parentNotification);

		// HQL count yields a Long, which is narrowed to int. The cast assumes uniqueResult returns
		// a non-null single value, which an aggregate count gives.
		return ((Long) query.uniqueResult()).intValue();
	}

	/**
	 * Retrieves Notification IDs for each notification found in RECIPIENT_NTFN
	 * for a given recipient.
	 * 
	 * @param recipient - Recipient to retrieve notification IDs for 
	 * @return List - Notification IDs for RecipientNotifications for a given recipient
	 */
	@Override
	public List<Long> getNotificationIdsByRecipient(Recipient recipient) {
		Query query = getSession().createQuery(SELECT_NOTIFICATION_IDS_BY_RECIPIENT);
		query.setParameter("recipientId", recipient.getId());
		// Unlike retrieveRelatedNotifications, this runs no orphan cleanup first and returns the
		// query list as is.
		return query.list();
	}

	@Override
	public boolean hasRecipientResponded(long eventId, String targetName) {
		Query q = getSession().createQuery(QUERY_LAST_RESPONSE);
		q.setParameter("eventId", eventId);
		q.setParameter("targetName", targetName);
		Object result = q.uniqueResult();
		if (result != null) { 
			// The count is read through toString so any numeric result type parses. For example,
			// two notifications for the event, one with a response, give a count of 1 and return
			// true.
			return (Long.parseLong(result.toString()) > 0);
		} else {
			return false;
		}
	}

	/**
	 * Private accessor for the per-instance log proxy built from the runtime class.
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

}
