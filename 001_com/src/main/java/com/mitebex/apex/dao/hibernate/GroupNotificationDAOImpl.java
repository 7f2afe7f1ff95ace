/*
 * Provides Hibernate access to group notifications on top of GenericDAOImpl's session helpers. It
 * looks up and saves notifications by id, and lists a group's active notifications newest first.
 * It also counts a parent notification's children, excluding one given child, that are still
 * unattempted or have not failed. All queries are held as HQL string constants.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;

import org.hibernate.query.Query;

public class GroupNotificationDAOImpl extends GenericDAOImpl implements GroupNotificationDAO {

	/**
	 * Used only to format the message for a null group.
	 */
	private LogProxy logProxy = new LogProxy(getClass());
	
	/**
	 * Selects notifications whose recipient is a group that lists the :supervisor parameter among
	 * its supervisors.
	 */
	private static final String QUERY_RELATED_GROUP_NOTIFICATIONS = 
		"from com.mitebex.apex.model.notifications.group.GroupNotificationImpl as gn" +
		" where gn.recipientId in" +
		" (  select g.id " +
		" from com.mitebex.apex.model.time.GroupImpl as g" +
		" where :supervisor in elements(g.supervisors) )";
	
	/**
	 * The same selection as above, limited to notifications whose active flag is 'Y'.
	 */
	private static final String QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS = 
		"from com.mitebex.apex.model.notifications.group.GroupNotificationImpl as gn" +
		" where gn.recipientId in" +
		" (  select g.id " +
		" from com.mitebex.apex.model.time.GroupImpl as g" +
		" where :supervisor in elements(g.supervisors)" +
		" )" +
		" and gn.active = 'Y'";
		
	private static final String ORDER_CLAUSE = 
		" order by gn.creationDate desc ";
	
	/**
	 * A notification counts as active when its flag is 'Y'; results are ordered newest first by
	 * creationDate.
	 */
	private static final String QUERY_ACTIVE_GROUP_NOTIFICATIONS = 
		"from com.mitebex.apex.model.notifications.group.GroupNotificationImpl as gn" +
		" where gn.recipientId = :recipientId and gn.active = 'Y' " +
		ORDER_CLAUSE;
	
	/**
	 * Counts the children of :parent, other than :excludedChild, whose attempted flag is 'N'. For
	 * example, 5 children with 2 unattempted, excluding one of those 2, gives 1.
	 */
	private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT =
		"select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n" +
		" where n.parent = :parent " +
		"  and n != :excludedChild " + 
		"  and n.attempted = 'N'";
	
	/**
	 * Counts the children of :parent, other than :excludedChild, whose deliveryStatus is anything
	 * but FAILED.
	 */
	private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT =
		"select count(*) from com.mitebex.apex.model.notifications.RecipientNotificationImpl n" +
		" where n.parent = :parent " +
		"  and n != :excludedChild " + 
		"  and n.deliveryStatus != 'FAILED'";
	
	@Override
	public GroupNotification getNotification(long notificationId) {
		// Returns null when no notification has this id.
		return get(GroupNotificationImpl.class, notificationId);
	}

	@Override
	public void saveOrUpdateNotification(GroupNotification n) {
		saveOrUpdate(n);		
	}

	@Override
	public List<GroupNotification> getActiveNotifications(Group group) {
		if (group == null) {
			// A null group is rejected before querying, because its id is the recipientId the
			// query matches.
			throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_NOTI_RECIP));
		}
		String strQuery = QUERY_ACTIVE_GROUP_NOTIFICATIONS;		
		Query<GroupNotification> query = getSession().createQuery(strQuery).
				setParameter("recipientId", group.getId());
		return HibernateCastUtil.list(query);
	}

	@Override
	public int unattemptedChildCount(GroupNotification groupNotification, Notification excludedChild) {
		String strQuery = UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT;
		Query<Long> query = getSession().createQuery(strQuery);
		query.setParameter("parent", groupNotification);
		query.setParameter("excludedChild", excludedChild);
		// count(*) yields exactly one row, so next() always has a value. intValue narrows the Long
		// and wraps for counts above Integer.MAX_VALUE.
		return query.list().iterator().next().intValue();
	}

	@Override
	public int nonFailedChildCount(GroupNotification groupNotification, Notification excludedChild) {
		String strQuery = NON_FAILED_CHILDREN_NOTIFICATION_COUNT;
		Query<Long> query = getSession().createQuery(strQuery);
		query.setParameter("parent", groupNotification);
		query.setParameter("excludedChild", excludedChild);
		// Works the same way as unattemptedChildCount, using the delivery-status filter instead.
		return query.list().iterator().next().intValue();
	}
	
	private LogProxy getLogProxy() {
		return this.logProxy;
	}
}
