/*
 * Keeps team notifications and counts the recipient notifications under a team notification,
 * through Hibernate. The load and save calls go straight to the Hibernate template; the two count
 * methods and the team lookup build HQL queries on the current session. Each count method picks
 * one of two query strings, depending on isPartitionPruneAvailable(). It then binds the parent and
 * the excluded child, and binds the table name of RecipientNotificationImpl as an extra parameter
 * only when the prune variant was chosen.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.TeamNotificationDAO;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationImpl;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

/**
 * Team Notification specific functionality
 * 
 */
public class TeamNotificationDAOImpl extends DBMetaDataDAOImpl implements TeamNotificationDAO {

	/**
	 * Counts the children of one parent whose attempted flag is 'N', leaving out one given child.
	 */
	private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT = "select count(*) "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl n "
			+ "where n.parent = :parent "
			+ "  and n != :excludedChild "
			+ "  and n.attempted = 'N'";

	/**
	 * Same count with one more condition: ids must be above part_prune.pk, which is called with
	 * the bound rnActivePrune value.
	 */
	private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE = "select count(*) "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl n "
			+ "where n.parent = :parent "
			+ "  and n != :excludedChild "
			+ "  and n.attempted = 'N' "
			+ "and n.id > part_prune.pk(:rnActivePrune)";

	/**
	 * Counts the children of one parent, other than the excluded one, whose delivery status is
	 * anything except 'FAILED'.
	 */
	private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT = "select count(*) "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl n "
			+ "where n.parent = :parent "
			+ "  and n != :excludedChild "
			+ "  and n.deliveryStatus != 'FAILED'";
	
	private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE = "select count(*) "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl n "
			+ "where n.parent = :parent "
			+ "  and n != :excludedChild "
			+ "  and n.deliveryStatus != 'FAILED' "
			+ "and n.id > part_prune.pk(:rnActivePrune)";
	
	/**
	 * Picks a recipient's team notifications and skips those in state 'DELINKED'.
	 */
	private static final String SELECT_NOTIFICATIONS_BY_TEAM = "select tn "
			+ "from com.mitebex.apex.model.notifications.team.TeamNotificationImpl tn " 
			+ " where tn.recipientId = :recipientId "
			+ "and tn.state != 'DELINKED'";
	
	/**
	 * @see TeamNotificationDAO#getNotification(long)
	 */
	public TeamNotification getNotification(long notificationId) {
		// Loads by primary key through the Hibernate template.
		return (TeamNotification) getHibernateTemplate().get(TeamNotificationImpl.class, notificationId);
	}

	/**
	 * @see TeamNotificationDAO#saveOrUpdateNotification(TeamNotification)
	 */
	public void saveOrUpdateNotification(TeamNotification n) {
		// Hibernate chooses between insert and update for the given notification.
		getHibernateTemplate().saveOrUpdate(n);
	}

	/**
	 * @see TeamNotificationDAO#unAttemptedChildCount(TeamNotification,
	 *      Notification)
	 */
	public int unAttemptedChildCount(TeamNotification teamNotification, Notification excludedChild) {
		
		String strQuery = UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT;
		// This check must give the same answer as the one below, because the rnActivePrune
		// parameter exists only in the prune query string.
		if (isPartitionPruneAvailable()) {
			strQuery = UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);
		query.setParameter("parent", teamNotification);
		query.setParameter("excludedChild", excludedChild);
		
		if (isPartitionPruneAvailable()) {
			// The prune function receives the mapped table name of RecipientNotificationImpl.
			query.setParameter("rnActivePrune", getTableName(RecipientNotificationImpl.class));
		}
		// The count(*) result comes back as a Long and is cut down to an int.
		return ((Long) query.uniqueResult()).intValue();
	}

	/**
	 * @see TeamNotificationDAO#nonFailedChildCount(TeamNotification, Notification)
	 */
	public int nonFailedChildCount(TeamNotification teamNotification, Notification excludedChild) {
		
		String strQuery = NON_FAILED_CHILDREN_NOTIFICATION_COUNT;
		if (isPartitionPruneAvailable()) {
			strQuery = NON_FAILED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE;
		}
		
		Query query = getSession().createQuery(strQuery);
		query.setParameter("parent", teamNotification);
		query.setParameter("excludedChild", excludedChild);
		
		if (isPartitionPruneAvailable()) {
			query.setParameter("rnActivePrune", getTableName(RecipientNotificationImpl.class));
		}
		return ((Long) query.uniqueResult()).intValue();
	}

	/**
	 * retrieves related, non-delinked TeamNotifications for a Team.
	 */
	public List<TeamNotification> retrieveRelatedNotifications(Team team) {
		Query query = getSession().createQuery(SELECT_NOTIFICATIONS_BY_TEAM);
		// The team id is wrapped in a Long before it is bound as recipientId.
		query.setParameter("recipientId", Long.valueOf(team.getId()));
		List<TeamNotification> notifications = query.list();
		// Callers always get a list, never null.
		if (notifications == null) {
			notifications = new ArrayList<TeamNotification>();
		}
		return notifications;
	}
	
}
