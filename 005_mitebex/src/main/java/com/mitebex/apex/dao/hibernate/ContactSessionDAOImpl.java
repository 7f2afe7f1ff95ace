/*
 * Stores, finds and deletes ContactSession rows through the Hibernate template and session
 * inherited from DBMetaDataDAOImpl, and counts sessions per org. Person and node lookups use HQL
 * with one positional parameter. Before expired sessions are deleted, getNumberOfLiveNotification
 * checks whether the session's person still has PSTN or SIP live notifications in the given
 * states, and a session is kept if any exist. That helper switches to a partition-pruning query
 * when isPartitionPruneAvailable says so, binding the table name from getTableName.
 * checkAndSaveUniquePersonContactSession flushes the session so its deletes and save reach the
 * database before it returns.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.ContactSessionDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.SessionTypeUserType;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;

/**
 * Hibernate-based implementation of ContactSessionDAO that abstracts
 * whatever backend information source is used to retrieve the data.
 */
public class ContactSessionDAOImpl extends DBMetaDataDAOImpl implements ContactSessionDAO
{

    /** a logging framework proxy */
    private LogProxy logProxy;
    /** Entity name used in the HQL queries of this class */
    protected static String CONTACT_SESSION_CLASS = ContactSession.class.getName();
    /**
     * The single positional value is the person id; isSessionValid binds a Person object here,
     * while the other callers bind a Long.
     */
    private static String HSQL_GET_SESSION_BY_PERSON = "FROM " + CONTACT_SESSION_CLASS +
    " WHERE person_id = ?";
    private static String HSQL_GET_SESSION_BY_NODE = "FROM " + CONTACT_SESSION_CLASS +
    " WHERE node_id = ?";
    /**
     * Matches sessions whose lastActiveTime is at or before the bound expiryTime, so a session
     * last active exactly at the cutoff counts as expired.
     */
    private static String HSQL_FIND_EXPIRED_SESSIONS = "FROM " + CONTACT_SESSION_CLASS +
    " WHERE lastActiveTime <= :expiryTime";

    //find all PSTN and SIP live notifications in the given states
    //owned by a person.
    private static String HSQL_GET_NTF = "select ln from" +
                                            " com.mitebex.apex.model.notifications.live.LiveNotification as ln," +
                                            " com.mitebex.apex.model.PersonImpl as p where" +
                                            " p.id = :personId" +
                                            " and ln.parent.recipient in elements(p.ownedDevices)" +
                                            " and (ln.deliveryProvider.protocolCategory = :pstn" +
                                            " or  ln.deliveryProvider.protocolCategory = :sip)" +
                                            " and ln.state in (:stateList)" ;
    //pruning version of above query
    private static String HSQL_GET_NTF_USE_PRUNE = HSQL_GET_NTF+
                     " and ln.id > part_prune.pk(:lnActivePrune)";


    /** Read the count of sessions of a particular type, for each org, in the system */
    private static String HSQL_GET_ORG_SESSION_COUNT_BY_TYPE =
        "SELECT cs.orgId, COUNT(*) FROM " +
        CONTACT_SESSION_CLASS + " cs " +
        "WHERE cs.sessionType = :sessionType " +
        "GROUP BY cs.orgId";

    /** Read the total number of sessions for each org */
    private static String HSQL_GET_ORG_SESSION_COUNT =
        "SELECT cs.orgId, COUNT(*) FROM " +
        CONTACT_SESSION_CLASS + " cs " +
        "GROUP BY cs.orgId";

    /** Get the total number of sessions for an org */
    private static String HSQL_GET_SESSION_COUNT =
        "SELECT COUNT(*) FROM " +
        CONTACT_SESSION_CLASS + " cs " +
        "WHERE cs.orgId = :orgId ";

    /**
     * Constructs an instance of ContactSessionDAOImpl
     */
    public ContactSessionDAOImpl()
    {
        // Initialize a proxy to the logging framework
        logProxy = new LogProxy(getClass());
    }

    /**
     * @see com.mitebex.apex.dao.ContactSessionDAO#isSessionValid(com.mitebex.apex.model.Person)
     */
    public boolean isSessionValid(Person person)
    {
        // Any matching row makes the session valid; a null or empty result list gives false.
        List<ContactSession> l = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON,person);
        if (l != null && l.size() > 0)
            return true;
        return false;
    }

    /**
     * @see com.mitebex.apex.dao.ContactSessionDAO#deleteSession(long)
     */
    public void deleteSession(long sessionId)
    {
        // An unknown id makes this a no-op rather than an error, because get returns null for a
        // missing row.
        ContactSession session = getContactSession(sessionId);
        if (session == null)
            return;
        getHibernateTemplate().delete(session);

    }

    /**
     * @see com.mitebex.apex.dao.ContactSessionDAO#saveOrUpdateSession( com.mitebex.apex.model.notifications.ContactSession)
     */
    public void saveOrUpdateSession(ContactSession csession)
    {
        if (csession == null)
        {
            // A null session fails here with a logged message instead of being passed to
            // Hibernate.
            throw new TelviRoDatabaseAccessException(getLogProxy().logString(
                    LogMessages.INVALID_CONTACT));
        }
        getHibernateTemplate().saveOrUpdate(csession);
    }

    public void deleteSessionByPersonId(long personId)
    {
        // Deletes every session of the person one by one; with no rows nothing happens.
        List<ContactSession> result = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON,Long.valueOf(personId));
        if (result == null || result.size() <= 0)
        {
            return;
        }
        for (int i = 0; i < result.size(); i++)
        {
            getHibernateTemplate().delete(result.get(i));
        }
    }

    public ContactSession getContactSession(long contactSessionId)
    {
        return (ContactSession) getHibernateTemplate().get(ContactSession.class,
                Long.valueOf(contactSessionId));
    }

    public ContactSession findContactSessionByPersonId(long personId)
    {
        ContactSession cs = null;
        // If several sessions share the person id, only the first in query order is returned; null
        // when there are none.
        List<ContactSession> result = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON,
        		Long.valueOf(personId));
        if (result != null && result.size() > 0)
        {
            cs = result.get(0);
        }
        return cs;
    }

    public boolean checkAndSaveUniquePersonContactSession(ContactSession cs)
    {
        boolean saved = false;
        // cs must not be null, since getPersonId is called before any check.
        List<ContactSession> result = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON,
                Long.valueOf(cs.getPersonId()));
        if (result != null && result.size() > 0)
        {
            // We might have an unique constraint issue at this point
            // if we have two contact sessions with the same person id
            ArrayList<String> stateList = new ArrayList<String>();
            stateList.add(LiveNotificationState.DISPATCHING.toString());
            stateList.add(LiveNotificationState.PROCESSING.toString());
            stateList.add(LiveNotificationState.SERVICEABLE.toString());

            // The live-notification count depends only on the person id, so it is the same for
            // every session in this loop; a session is deleted only if it is expired and that
            // count is zero.
            for (ContactSession dcs : result)
            {
                if (dcs.isExpired() && (getNumberOfLiveNotification(dcs.getPersonId(), stateList) == 0))
                {
                    saved = true;
                    getHibernateTemplate().delete(dcs);
                }
            }

            // cs is stored only if at least one old session was removed. Example: two existing
            // sessions, one expired with zero live notifications, gives one delete, saved true and
            // cs stored even though the other old session remains.
            if (saved == true)
            {
                getHibernateTemplate().saveOrUpdate(cs);
            }
        } else
        {
            // No session exists for this person, so cs is stored directly and success is reported.
            getHibernateTemplate().saveOrUpdate(cs);
            saved = true;
        }

        // This operation flushes the session and make sure that the changes are immediately
        // reflected in the database upon success(saved=true) or failure(saved=false)
        getSession().flush();

        return saved;

    }

    /**
     * @see com.mitebex.apex.dao.ContactSessionDAO#deleteAllContactSessions(long)
     */
    public void deleteAllContactSessions(long nodeId)
    {
        List<ContactSession> result = getHibernateTemplate().find(HSQL_GET_SESSION_BY_NODE,Long.valueOf(nodeId));

        // Only null is guarded; an empty list just skips the loop.
        if ( result != null)
        {
            for (ContactSession dcs : result)
            {
                getHibernateTemplate().delete(dcs);
            }
        }
    }

    /**
     * @see com.mitebex.apex.dao.ContactSessionDAO#deleteExpiredContactSessions(java.util.Date)
     */
    public void deleteExpiredContactSessions(Date expiryTime)
    {
        Query squery = getSession().createQuery(HSQL_FIND_EXPIRED_SESSIONS);
        // The Date is bound through the custom TimestampUTCUserType rather than Hibernate's
        // default timestamp handling.
        squery.setParameter("expiryTime", expiryTime, Hibernate
                .custom(TimestampUTCUserType.class));
        List<ContactSession> result = squery.list();


        if (result == null || result.size() <= 0)
        {
            return;
        }

        // SERVICEABLE is left out here, unlike in checkAndSaveUniquePersonContactSession, so an
        // expired session whose person has only SERVICEABLE notifications is still deleted.
        ArrayList<String> stateList = new ArrayList<String>();
        stateList.add(LiveNotificationState.DISPATCHING.toString());
        stateList.add(LiveNotificationState.PROCESSING.toString());

        for (ContactSession session : result)
        {
            // One live-notification query runs per expired session, repeated when several sessions
            // belong to the same person.
            if (getNumberOfLiveNotification(session.getPersonId(), stateList) == 0)
                getHibernateTemplate().delete(session);
        }
    }

    @SuppressWarnings("rawtypes")
    public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType)
    {
        Map<Long, Long> countSessionByOrg = new HashMap<Long, Long>();

        Query query = getSession().createQuery(HSQL_GET_ORG_SESSION_COUNT_BY_TYPE);
        // The enum is bound through SessionTypeUserType so it matches the stored form of
        // sessionType.
        query.setParameter("sessionType", sessionType, Hibernate.custom(SessionTypeUserType.class));

        List results = query.list();
        if (results != null && results.size() > 0)
        {
            for (Object result : results)
            {
                // Each grouped row is [orgId, count], both cast to Long; for example rows [7, 3]
                // and [9, 1] give the map {7=3, 9=1}. Orgs with no session of this type are absent
                // from the map, not mapped to 0.
                Object[] fields = (Object[]) result;
                long orgId = (Long) fields[0];
                long count = (Long) fields[1];

                countSessionByOrg.put(orgId, count);
            }
        }

        return countSessionByOrg;
    }

    @SuppressWarnings("rawtypes")
    public Map<Long, Long> getCountOfSessionsByOrg()
    {
        Map<Long, Long> countSessionByOrg = new HashMap<Long, Long>();

        Query query = getSession().createQuery(HSQL_GET_ORG_SESSION_COUNT);

        List results = query.list();
        if (results != null && results.size() > 0)
        {
            for (Object result : results)
            {
                // Same row layout as the typed variant, counting sessions of every type per org.
                Object[] fields = (Object[]) result;
                long orgId = (Long) fields[0];
                long count = (Long) fields[1];

                countSessionByOrg.put(orgId, count);
            }
        }

        return countSessionByOrg;
    }
    
    public Long getCountOfSessions(long orgId)
    {
        Query query = getSession().createQuery(HSQL_GET_SESSION_COUNT);
        query.setLong("orgId", orgId);
        // COUNT(*) always yields exactly one row, so uniqueResult gives the count, 0 when the org
        // has no sessions.
        return (Long) query.uniqueResult();
    }

    /**
     * Get the count of PSTN and SIP live notifications of a particular user
     * that are in one of the given states.
     * @param personId - The person id
     * @param stateList - The live notification states to match
     * @return - The count of live notification
     */
    @SuppressWarnings("unchecked")
    private int getNumberOfLiveNotification(long personId, ArrayList<String> stateList)
    {
    	String strQuery = HSQL_GET_NTF;
		// The pruned query adds a lower bound on ln.id taken from part_prune.pk for the
		// live-notification table, and otherwise returns the same rows.
		if (isPartitionPruneAvailable())
		{
			strQuery = HSQL_GET_NTF_USE_PRUNE;
		}

    	Query query = getSession().createQuery(strQuery);
        query.setLong("personId",personId);
        query.setString("pstn",MessageProtocol.PSTN.toString());
        query.setString("sip",MessageProtocol.SIP.toString());
        query.setParameterList("stateList",stateList);
        // lnActivePrune exists only in the pruned query, so it is bound only then; both
        // isPartitionPruneAvailable calls must agree or the parameter and query text would not
        // match.
        if(isPartitionPruneAvailable()) {
            query.setParameter("lnActivePrune",getTableName(LiveNotificationImpl.class));
        }
        // All matching notifications are loaded and only their number is used; a null list counts
        // as zero.
        List<LiveNotification> result = query.list();
        if (result != null)
        {
            return result.size();
        }
        return 0;
    }

    /**
     * @return a instance of the logging framework proxy
     */
    private LogProxy getLogProxy()
    {
        return logProxy;
    }
}
