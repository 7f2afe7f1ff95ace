/*
 * Fetches, saves and counts group notifications, whose recipientId holds a group id.
 * Supervisor-based queries reach a person's notifications through a subquery over the groups whose
 * supervisors collection contains that person. The paged and count variants also require the
 * active flag and an event version below the alert-report event version, so that a count and its
 * page apply the same filters. The past-notification search builds its HQL at run time with
 * HibernateQueryUtil from caller criteria, then appends the same supervisor and version filters.
 * The child counts examine the recipient notifications that hang under one group notification.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GroupNotificationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;

/**
 * <p>Title: GroupNotificationDAOImpl</p>
 * <p>Description: Group Notification Data Access Object concrete implementation.</p>
 */
public class GroupNotificationDAOImpl extends DBMetaDataDAOImpl implements GroupNotificationDAO
{
    /**
     * Produces the messages for the invalid-argument exceptions thrown when a required argument is
     * null.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Selects every group notification, active or not, whose recipient is a group supervised by
     * the bound :supervisor, which the caller must bind. The text ends inside the outer where
     * clause, so other constants can append and-conditions to it.
     */
    private static final String QUERY_RELATED_GROUP_NOTIFICATIONS =
        "from com.mitebex.apex.model.notifications.group.GroupNotificationImpl as gn " +
        "where gn.recipientId in (  " +
        "select g.id  " +
        "from com.mitebex.apex.model.time.GroupImpl as g " +
        "where :supervisor in elements(g.supervisors) " +
        ")";

    /**
     * Text appended after the closing parenthesis extends the outer where clause, not the
     * subquery.
     */
    private static final String QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS =
        QUERY_RELATED_GROUP_NOTIFICATIONS + " and gn.active = 'Y'";
    
    // counts old group level notifications that can be displayed on the alertList UI
    private static final String COUNT_QUERY_OLD_ACTIVE_RELATED_GROUP_NOTIFICATIONS =
    	"select count(distinct gn.id) "
        +QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS
        +" and gn.event.version < "
        +Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion(); 
    
    /**
     * Kept as a separate constant so it can go at the very end, because an and-condition appended
     * after an order by clause would not be valid HQL.
     */
    private static final String ORDER_CLAUSE = " order by gn.creationDate desc ";

    /**
     * Matches a single group id directly instead of going through a supervisor, and lists the
     * newest notifications first.
     */
    private static final String QUERY_ACTIVE_GROUP_NOTIFICATIONS =
        "from com.mitebex.apex.model.notifications.group.GroupNotificationImpl as gn " +
        "where gn.recipientId = :recipientId " +
        "and gn.active = 'Y' " + ORDER_CLAUSE;

    // gets old group level notifications that can be displayed on the alertList UI
    private static final String QUERY_OLD_ACTIVE_RELATED_GROUP_NOTIFICATIONS =
        QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS
        +" and gn.event.version < "
        +Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
        +ORDER_CLAUSE;

    /**
     * Counts the children of :parent other than :excludedChild that are still unattempted, so the
     * excluded child never counts. For example, a parent with four children, where the excluded
     * child and one other are attempted, gives 2.
     */
    private static final String UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT =
        "select count(*) " +
        "from com.mitebex.apex.model.notifications.RecipientNotificationImpl n " +
        "where n.parent = :parent " +
        "  and n != :excludedChild " +
        "  and n.attempted = 'N'";

    /**
     * Has the same shape but counts the other children whose delivery status is anything except
     * FAILED.
     */
    private static final String NON_FAILED_CHILDREN_NOTIFICATION_COUNT =
        "select count(*) " +
        "from com.mitebex.apex.model.notifications.RecipientNotificationImpl n " +
        "where n.parent = :parent " +
        "  and n != :excludedChild " +
        "  and n.deliveryStatus != 'FAILED'";

    /**
     * @see GroupNotificationDAO#getNotification(long)
     */
    @Override
    public GroupNotification getNotification(long notificationId)
    {
        // This returns null when no notification has this id.
        return (GroupNotification) getHibernateTemplate().get(GroupNotificationImpl.class, notificationId);
    }

    /**
     * @see GroupNotificationDAO#saveOrUpdateNotification(GroupNotification)
     */
    @Override
    public void saveOrUpdateNotification(GroupNotification n)
    {
        getHibernateTemplate().saveOrUpdate(n);
    }

    /**
     * @see com.mitebex.apex.dao.GroupNotificationDAO#getActiveRelatedGroupNotifications(com.mitebex.apex.model.Person)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Collection<GroupNotification> getActiveRelatedGroupNotifications(Person supervisor)
    {
        // A null supervisor is rejected before any query is built.
        if(supervisor == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TARGET_SUPVISOR));
        }

        String strQuery = QUERY_ACTIVE_RELATED_GROUP_NOTIFICATIONS;

        Query query = getSession().createQuery(strQuery);
        query.setParameter("supervisor", supervisor);
        // The result has no ordering and includes notifications from all event versions, unlike
        // the paged variant further down.
        return query.list();
    }

    /**
     * @see GroupNotificationDAO#getActiveNotifications(Group)
     */
    @Override
    public List<GroupNotification> getActiveNotifications(Group group)
    {
        if(group == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_NOTI_RECIP));
        }

        String strQuery = QUERY_ACTIVE_GROUP_NOTIFICATIONS;

        Query query = getSession().createQuery(strQuery);
        // The group's id is bound rather than the group entity, because recipientId stores the
        // group id.
        query.setParameter("recipientId", group.getId());
        return (List<GroupNotification>) query.list();
    }

    /**
     * @see GroupNotificationDAO#unattemptedChildCount(GroupNotification,Notification)
     */
    @Override
    public int unattemptedChildCount(GroupNotification groupNotification, Notification excludedChild)
    {
        String strQuery = UNATTEMPTED_CHILDREN_NOTIFICATION_COUNT;

        Query query = getSession().createQuery(strQuery);
        query.setParameter("parent", groupNotification);
        query.setParameter("excludedChild", excludedChild);

        // A count query yields a single Long row, which is read with one next() call and narrowed
        // to int.
        return ((Long) query.iterate().next()).intValue();
    }

    /**
     * @see GroupNotificationDAO#nonFailedChildCount(GroupNotification,Notification)
     */
    @Override
    public int nonFailedChildCount(GroupNotification groupNotification, Notification excludedChild)
    {
        String strQuery = NON_FAILED_CHILDREN_NOTIFICATION_COUNT;

        Query query = getSession().createQuery(strQuery);
        query.setParameter("parent", groupNotification);
        query.setParameter("excludedChild", excludedChild);

        return ((Long) query.iterate().next()).intValue();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.GroupNotificationDAO#countActiveNotifications(com.mitebex.apex.model.Person)
     */
    @Override
    public int countActiveNotifications(Person person)
    {
        // Uses count(distinct gn.id) over the same filters as the paged supervisor list below, so
        // the two can drive paging together.
        String strQuery = COUNT_QUERY_OLD_ACTIVE_RELATED_GROUP_NOTIFICATIONS;

        Query countQuery = getSession().createQuery(strQuery);
        countQuery.setParameter("supervisor", person);
        Long result = (Long)countQuery.uniqueResult();
        return result.intValue();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.GroupNotificationDAO#getActiveNotifications(com.mitebex.apex.model.Person, int, int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<GroupNotification> getActiveNotifications(
            Person person,
            int firstRecord,
            int returnSize)
    {
        String strQuery = QUERY_OLD_ACTIVE_RELATED_GROUP_NOTIFICATIONS;

        Query query = getSession().createQuery(strQuery);
        query.setParameter("supervisor", person);

        // A size of zero or less leaves the result unbounded, and a firstRecord of zero or less
        // starts at the first row. For example, firstRecord 20 with returnSize 10 returns the 21st
        // to 30th newest notifications.
        if( returnSize > 0 )
        {
            query.setMaxResults(returnSize);
        }
        if( firstRecord > 0 )
        {
            query.setFirstResult(firstRecord);
        }

        return query.list();
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.GroupNotificationDAO#countPastGroupNotifications(java.util.List, java.util.Map, com.mitebex.apex.model.Person)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int countPastGroupNotifications(
            List<SearchCriteria> criterias,
            Map<String,String> entitiesMap,
            Person groupSupervisor)
    {
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        // The entity name to search comes from the caller's map under the GroupNotification key
        // and is pasted directly into the HQL text.
        String groupNotificationName = entitiesMap.get("GroupNotification");
        StringBuilder queryString = new StringBuilder();
        queryString.append("FROM ");
        queryString.append(groupNotificationName);
        // The WHERE 1 = 1 clause lets every later condition be added as an and, even when the
        // criteria list is empty.
        queryString.append(" as entity_alias WHERE 1 = 1 ");
        queryUtil.setQueryString(queryString.toString());
        queryUtil.setHibernateSession(getSession());

        for(SearchCriteria criteria : criterias)
        {
            // queryUtil adds each criterion as a further condition; an empty list leaves only the
            // two fixed filters below.
            queryUtil.and(criteria);
        }
        
        // only notifications of groups supervised by the given person
        queryUtil.and(" entity_alias.recipientId IN "+
        			  "( "+
        			  "select g.id from com.mitebex.apex.model.time.GroupImpl as g "+
        			  "where :supervisor in elements(g.supervisors) "+
        			  ")");
        // only old group level notifications, created by event versions below the alert report version
        queryUtil.and(" entity_alias.event.version < "+Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()+" ");
        // The count query is built from the accumulated string, so the :supervisor placeholder
        // added above must be bound on it after it is created.
        Query countQuery = queryUtil.getCountQuery();
        countQuery.setParameter("supervisor", groupSupervisor);

        return ((Long)countQuery.uniqueResult()).intValue();

    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.GroupNotificationDAO#getPastGroupNotifications(java.util.List, int, int, java.util.Map, com.mitebex.apex.model.Person)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<GroupNotification> getPastGroupNotifications(
            List<SearchCriteria> criterias,
            int firstRecord,
            int returnSize,
            Map<String,String> entitiesMap,
            Person groupSupervisor)
    {

        // Builds the same filtered query as the count method above so that counts and pages line
        // up; only the ordering and the paging differ.
        String groupNotificationName = entitiesMap.get("GroupNotification");
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        StringBuilder queryString = new StringBuilder();
        queryString.append("FROM ");
        queryString.append(groupNotificationName);
        queryString.append(" as entity_alias WHERE 1 = 1 ");
        queryUtil.setQueryString(queryString.toString());
        queryUtil.setHibernateSession(getSession());

        for(SearchCriteria criteria : criterias)
        {
            queryUtil.and(criteria);
        }

        // only notifications of groups supervised by the given person
        queryUtil.and(" entity_alias.recipientId IN "+
        			  "( "+
        			  "select g.id from com.mitebex.apex.model.time.GroupImpl as g "+
        			  "where :supervisor in elements(g.supervisors) "+
        			  ")");
        // only old group level notifications, created by event versions below the alert report version
        queryUtil.and(" entity_alias.event.version < "+Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()+" ");

        List<String> columnsToOrder = new ArrayList<String>();
        columnsToOrder.add("creationDate");
        // Orders on creationDate, passing the flag as false, after all conditions have been added.
        queryUtil.orderBy(columnsToOrder, false);
        
        Query query = queryUtil.getQuery();
        // The parameter can only be bound here, because the Query object exists only once getQuery
        // has built it.
        query.setParameter("supervisor", groupSupervisor);

        // Uses the same paging rule as the supervisor list above: a non-positive value means no
        // limit or no offset.
        if( returnSize > 0 )
        {
            query.setMaxResults(returnSize);
        }
        if( firstRecord > 0 )
        {
            query.setFirstResult(firstRecord);
        }

        List<GroupNotification> results = query.list();
        return results;
    }
}
