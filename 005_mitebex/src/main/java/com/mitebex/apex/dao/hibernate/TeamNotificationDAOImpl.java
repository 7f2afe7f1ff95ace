/*
 * Hibernate data access for team notifications: loading and saving them, listing recipient target
 * names for a process, and counting a team notification's child recipient notifications. Both
 * counts leave out one given child and exist in two query forms. When the inherited
 * partition-prune check is true, the variant form also requires the id to exceed the result of the
 * database function part_prune.pk. That function is given the recipient-notification table name
 * returned by getTableName.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.TeamNotificationDAO;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationImpl;
import com.mitebex.apex.model.process.TelviRoProcess;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;

public class TeamNotificationDAOImpl extends DBMetaDataDAOImpl implements TeamNotificationDAO {

	/**
	 * Counts children of the same parent still marked 'N' for attempted, apart from excludedChild,
	 * so 0 means every other child has been attempted.
	 */
	private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT
			= "select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n where n.parent = :parent  "
					+ " and n != :excludedChild  "
					+ " and n.attempted = 'N'";

	private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE
			= "select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n where n.parent = :parent  "
					+ " and n != :excludedChild  "
					+ " and n.attempted = 'N' and n.id > part_prune.pk(:rnActivePrune)";

	/**
	 * Counts children whose delivery status is not FAILED, apart from excludedChild. Rows with a
	 * null status are not counted either, because an SQL comparison with null is never true.
	 */
	private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT
			= "select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n where n.parent = :parent  "
					+ " and n != :excludedChild  "
					+ " and n.deliveryStatus != 'FAILED'";

	private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE
			= "select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n where n.parent = :parent  "
					+ " and n != :excludedChild  "
					+ " and n.deliveryStatus != 'FAILED' and n.id > part_prune.pk(:rnActivePrune)";

    @Override
		public TeamNotification getNotification(long notificationId) {
		return (TeamNotification) getHibernateTemplate().get(
				TeamNotificationImpl.class, notificationId);
	}
	
	@Override
	public void saveOrUpdateNotification(final TeamNotification n) {
		getHibernateTemplate().saveOrUpdate(n);
	}
	
	public List<String> getRelatedGroups(TelviRoProcess process) {
		// The outer join to recipient keeps team notifications that have no recipient, which add
		// null entries to the list. Duplicate names are not removed.
		List l = getHibernateTemplate().find(
				"select r.targetName from " + TeamNotificationImpl.class.getName() + " as t left outer" +
				" join t.recipient as r left outer join t.sourceNotification as sn" +
				" where sn.process.id = ?",
				Long.valueOf(process.getId()));	
		// A null result from find is replaced with an empty list, so callers never receive null.
		if(l == null) {
			l = new ArrayList<String>();
		}
		return l;
	}

    @Override
	public int unAttemptedChildCount(TeamNotification teamNotification, Notification excludedChild)
	{
    	String strQuery = UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT;

    	// The prune check is made twice, once to choose the query and once to bind its extra
    	// parameter. Both calls must agree, or the parameter would be missing from the query or
    	// bound to a name the query lacks.
    	if ( isPartitionPruneAvailable() ) {
    		strQuery = UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE;
    	}

        Query query = this.getSession().createQuery(strQuery);
        query.setParameter("parent", teamNotification);
        query.setParameter("excludedChild", excludedChild);

		if(isPartitionPruneAvailable())
		{
			query.setParameter("rnActivePrune", getTableName(RecipientNotificationImpl.class));
		}
        
        // count(*) comes back as a Long and is narrowed to int.
        return ((Long) query.uniqueResult()).intValue();
	}

    @Override
	public int nonFailedChildCount(TeamNotification teamNotification, Notification excludedChild)
	{
    	String strQuery = NON_FAILED_CHILDREN_NOTIFICATION_COUNT;
    	
    	// Same query choice and parameter binding as unAttemptedChildCount, applied to the
    	// non-failed count.
    	if ( isPartitionPruneAvailable() ) {
    		strQuery = NON_FAILED_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE;
    	}

        Query query = this.getSession().createQuery(strQuery);
        query.setParameter("parent", teamNotification);
        query.setParameter("excludedChild", excludedChild);

		if(isPartitionPruneAvailable())
		{
			query.setParameter("rnActivePrune", getTableName(RecipientNotificationImpl.class));
		}
        
        return ((Long) query.uniqueResult()).intValue();
	}
		
}
