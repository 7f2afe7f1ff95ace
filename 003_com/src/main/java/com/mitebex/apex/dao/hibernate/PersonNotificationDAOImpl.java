/*
 * Reads and saves person notifications through Hibernate. Fixed HQL strings serve the
 * active-notification lookups, each scoped to one recipient id and to the set returned by
 * PersonNotificationState.getActiveStates. The queries named old also keep only notifications
 * whose event version is below the supported version of ALERT_REPORT_FROM_AUDIT_REPORT_VERSION,
 * which is read once when the class loads. The past-notification count and list build their query
 * at call time with HibernateQueryUtil, using entity names passed in a map, an optional coverage
 * group and search criteria. Both add the same conditions in the same order.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonNotificationDAO;
import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.person.PersonNotificationState;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.log.LogProxy;

import java.util.List;
import java.util.Map;

import org.hibernate.Query;

public class PersonNotificationDAOImpl extends RecipientSearchDAOImpl implements PersonNotificationDAO {

    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Returns ids only. The order by pn.id clause comes last, so the text that
     * getActiveNotificationIds appends follows it directly.
     */
    private static final String QUERY_PERSON_ACTIVE_NOTIFICATION_IDS =
            "select distinct pn.id "
                    + " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn  "
                    + " where "
                    + "    pn.recipientId = :recipientId   "
                    + " and pn.state in (:activeStates) "
                    + " order by pn.id ";        
    
    /**
     * Active notifications of any event version with active flag 'Y', newest first by creation
     * date.
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT =
            " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn "
                    + " where "
                    + "    pn.recipientId = :recipientId and pn.active = 'Y' and "
                    + "    pn.state in (:activeStates) "
                    + " order by pn.creationDate desc ";
    
    /**
     * The version bound is joined into the query text as a literal and is not bound as a
     * parameter.
     */
    private static final String QUERY_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT =
            " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn "
                    + " where pn.event.version < "
                    + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
                    + "   and pn.recipientId = :recipientId and pn.active = 'Y' and "
                    + "   pn.state in (:activeStates) "                    
                    + " order by pn.creationDate desc ";    

    /**
     * Counts distinct ids under the same filters as the old-notifications query, without its
     * ordering.
     */
    private static final String COUNT_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT =
            
            "select count(distinct pn.id) "
                    + " from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as pn "
                    + " where pn.event.version < "
                    + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
                    + "   and pn.recipientId = :recipientId and pn.active = 'Y' and "
                    + "   pn.state in (:activeStates) ";

    /**
     * Matches on a single id, so the count is 0 or 1; isDelinked turns a count of at least one
     * into true.
     */
    private static final String SELECT_DELINKED_PERSON_NOTIFICATION =
            "select count(n) from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as n "
                    + "where n.id = :notificationId "
                    + "  and n.state = 'DELINKED' ";
    
    /** {@inheritDoc} */
    @Override
    public PersonNotification getNotification(long notificationId) {
        return (PersonNotification) getHibernateTemplate().get(PersonNotificationImpl.class, notificationId);
    }
    
    /** {@inheritDoc} */
    @Override
    public void saveOrUpdateNotification(PersonNotification n) {
        getHibernateTemplate().saveOrUpdate(n);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getActiveNotificationIds(long personId, ResponseOrder order) {

        String strQuery = QUERY_PERSON_ACTIVE_NOTIFICATION_IDS;
        // order is joined to the query text with string concatenation, so its string form lands
        // right after "order by pn.id".
        Query query = getSession().createQuery(strQuery+order);
        query.setLong("recipientId", personId);
        // The active states are bound as a list to fill the in clause.
        query.setParameterList("activeStates", PersonNotificationState.getActiveStates());
        return query.list();
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public List<PersonNotification> getActiveNotifications(Person person) {
        
        // A null person is rejected with a logged INVALID_NOTI_RECIP message before any query
        // runs.
        if (person == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_NOTI_RECIP));
        }
        
        String strQuery = QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;

        Query query = getSession().createQuery(strQuery);
        query.setParameter("recipientId", person.getId());
        query.setParameterList("activeStates", PersonNotificationState.getActiveStates());

        return query.list();
    }

    /** {@inheritDoc} */
    @Override
    public int countActivePersonNotifications(Person person) {
        // Uses the old-version count, the same filter that getActivePersonNotifications pages
        // through, so the result is that method's total. The person must be non-null because its
        // id is read directly.
        String strQuery = COUNT_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT;
        Query countQuery = getSession().createQuery(strQuery);
        countQuery.setParameter("recipientId", person.getId());
        countQuery.setParameterList("activeStates", PersonNotificationState.getActiveStates());
        return ((Long) countQuery.uniqueResult()).intValue();
    }
    
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.PersonNotificationDAO#countPastPersonNotifications(com.mitebex.apex.model.Person, com.mitebex.apex.model.time.Group, com.mitebex.apex.model.search.SearchCriteria, java.util.Map)
     */
    @Override
    public int countPastPersonNotifications(Person person, Group coverage, 
            SearchCriteria criteria,  Map<String, String> entitiesMap) {
        
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        
        // The three entity names come from the map and are placed straight into the HQL text. A
        // missing key puts the text "null" into the query.
        String personNotificationName = entitiesMap.get("PersonNotification");
        String teamNotificationName = entitiesMap.get("TeamNotification");
        String groupNotificationName = entitiesMap.get("GroupNotification");
        
        queryUtil.setUseAlias(false);
        queryUtil.setEntityName("person_ntfn");

        StringBuilder sb = new StringBuilder("FROM ");
        sb.append(personNotificationName);
        // WHERE 1=1 gives a where clause that holds for every row, so each condition added through
        // and() can follow it.
        sb.append(" as person_ntfn WHERE 1=1 ");
        queryUtil.setQueryString(sb.toString());
        queryUtil.setHibernateSession(getSession());

        // Same version cutoff as the fixed old-notification queries.
        queryUtil.and(" person_ntfn.event.version < "
                + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion() + " ");
        
        // With a coverage group, only person notifications are counted whose parent team
        // notification has a parent group notification addressed to that group's id.
        if (coverage != null) {
            queryUtil.and(" person_ntfn.parent IN (select tn from "
                    + teamNotificationName + " tn " + " where tn.parent IN (select gn from "
                    + groupNotificationName + " gn "
                    + " where gn.recipientId = :coverageId) ) ");
        }       

        // Search criteria are added after the fixed conditions.
        queryUtil.and(criteria);

        Query countQuery = queryUtil.getCountQuery();
        // coverageId is bound only when the clause that uses it was added. Binding it without that
        // clause would fail, because the query would have no such parameter.
        if (coverage != null) {
            countQuery.setParameter("coverageId", coverage.getId());
        }

        // The count arrives as a Long and is narrowed to int.
        return ((Long) countQuery.uniqueResult()).intValue();
    }
    
    
    /** 
     * @see com.mitebex.apex.dao.PersonNotificationDAO#getActivePersonNotifications(com.mitebex.apex.model.Person, int, int)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<PersonNotification> getActivePersonNotifications(Person person, 
              int firstRecord, int returnSize) {
        String strQuery = QUERY_OLD_PERSON_NOTIFICATIONS_WITH_CONTENT;

        Query query = getSession().createQuery(strQuery);
        query.setParameter("recipientId", person.getId());
        query.setParameterList("activeStates", PersonNotificationState.getActiveStates());

        // A zero or negative returnSize leaves the result unbounded, and a firstRecord of zero or
        // less starts at the first row.
        if (returnSize > 0) {
            query.setMaxResults(returnSize);
        }
        if (firstRecord > 0) {
            query.setFirstResult(firstRecord);
        }
        
        return query.list();
    }
    
    /** {@inheritDoc}
     * @see com.mitebex.apex.dao.PersonNotificationDAO#getPastPersonNotifications(com.mitebex.apex.model.Person, com.mitebex.apex.model.time.Group, com.mitebex.apex.model.search.SearchCriteria, int, int, Map<String,String>)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<PersonNotification> getPastPersonNotifications(Person person, 
             Group coverage, SearchCriteria criteria, int firstRecord, int returnSize,  Map<String,String> entitiesMap) {
        
        // The list query is built the same way as countPastPersonNotifications, with the same
        // entity names, version cutoff, coverage clause and criteria.
        String personNotificationName = entitiesMap.get("PersonNotification");
        String teamNotificationName = entitiesMap.get("TeamNotification");
        String groupNotificationName = entitiesMap.get("GroupNotification");
        
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setUseAlias(false);
        queryUtil.setEntityName("person_ntfn");

        StringBuilder sb = new StringBuilder("FROM ");
        sb.append(personNotificationName);
        sb.append(" as person_ntfn WHERE 1=1 ");
        queryUtil.setQueryString(sb.toString());
        queryUtil.setHibernateSession(getSession());

        queryUtil.and(" person_ntfn.event.version < "
                + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion() + " ");
        
        if (coverage != null) {
            queryUtil.and(" person_ntfn.parent IN (select tn from "
                    + teamNotificationName + " tn " + " where tn.parent IN (select gn from "
                    + groupNotificationName + " gn "
                    + " where gn.recipientId = :coverageId) ) ");
        }        
        
        queryUtil.and(criteria);

        Query query = queryUtil.getQuery();
        // As in the count, coverageId is bound only when the coverage clause is present.
        if (coverage != null) {
            query.setParameter("coverageId", coverage.getId());
        }
        if (returnSize > 0) {
            query.setMaxResults(returnSize);
        }
        // Paging example: firstRecord 20 with returnSize 10 returns rows 21 to 30, and 0 with 0
        // returns all matches.
        if (firstRecord > 0) {
            query.setFirstResult(firstRecord);
        }
        
        List results = query.list();
        
        // The raw list from Hibernate is cast to PersonNotification without a check.
        return (List<PersonNotification>)results;
    }
    

    /** {@inheritDoc} */
    @Override
    public boolean isDelinked(long notificationId) {
        Query query =
                getSession().createQuery(SELECT_DELINKED_PERSON_NOTIFICATION);
        query.setParameter("notificationId", notificationId);
        Long result = (Long) query.uniqueResult();

        // A null or zero count gives false, and any match gives true.
        return (result != null && result >= 1);
    }
    
    private LogProxy getLogProxy() {
        return logProxy;
    }
    
}
