/*
 * Stores and queries contact sessions through Hibernate, using the base DAO's template and the
 * current session. The HQL strings are built from entity class names once, when the class loads.
 * checkAndSaveUniquePersonContactSession uses the private live-notification count to decide
 * whether a person's expired sessions may be deleted and replaced by the new one. It flushes the
 * session before it returns. The counting methods return raw query counts; the per-organisation
 * counts are collected into a map keyed by org id.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.ContactSessionDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.SessionTypeUserType;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.QuotaUsage;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.transform.Transformers;

/**
 * Used for storing {@link ContactSession} objects.
 *
 */
public class ContactSessionDAOImpl extends DBMetaDataDAOImpl implements ContactSessionDAO {
    private LogProxy logProxy = new LogProxy(getClass());
    protected static String CONTACT_SESSION_CLASS = ContactSession.class.getName();
    /**
     * The single positional parameter takes whatever the caller binds: isSessionValid binds the
     * Person object, while checkAndSaveUniquePersonContactSession binds the person id.
     */
    private static String HSQL_GET_SESSION_BY_PERSON = "FROM " + CONTACT_SESSION_CLASS + " WHERE person_id = ?";
    private static String HSQL_GET_SESSION_BY_NODE = "FROM " + CONTACT_SESSION_CLASS + " WHERE node_id = ?";
    private static String HSQL_FIND_EXPIRED_SESSIONS = "FROM " + CONTACT_SESSION_CLASS
                                                       + " WHERE lastActiveTime <= :expiryTime";
    /**
     * Reaches a person's live notifications through the devices that person owns, since a
     * notification's recipient id is matched to a device id. Only notifications whose delivery
     * provider is in the PSTN or SIP protocol category count, and only if their state is in the
     * bound list. Whole notification entities are selected, so callers count them by list size.
     */
    private static String HSQL_GET_NTF = "select ln from " + LiveNotification.class.getCanonicalName() + " as ln, "
                                         + PersonImpl.class.getCanonicalName() + " as p, "
                                         + DeviceImpl.class.getCanonicalName() + " as d where p.id = :personId"
                                         + "   and d.owner = p  and d.id = ln.parent.recipientId "
                                         + " and (ln.deliveryProvider.protocolCategory = :pstn"
                                         + " or ln.deliveryProvider.protocolCategory = :sip)"
                                         + "  and ln.state in (:stateList)";
    /**
     * Each result row is an org id paired with its session count for the given type. An
     * organisation with no session of that type produces no row at all.
     */
    private static String HSQL_GET_ORG_SESSION_COUNT_BY_TYPE = "SELECT cs.orgId, COUNT(*) FROM " + CONTACT_SESSION_CLASS
                                                               + " cs WHERE cs.sessionType = :sessionType GROUP BY cs.orgId";
    /**
     * Counts sessions of every type for a single organisation.
     */
    private static String HSQL_GET_SESSION_COUNT = "SELECT COUNT(*) FROM " + CONTACT_SESSION_CLASS
                                                   + " cs WHERE cs.orgId = :orgId ";

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#isSessionValid(com.mitebex.apex.model.Person)
     */
    @Override
    public boolean isSessionValid(Person person) {
        @SuppressWarnings("unchecked")
        List<ContactSession> sessions = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON, person);
        // True as soon as one session row exists for the person; whether it has expired is not
        // checked here.
        return (sessions != null && sessions.size() > 0);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#deleteSession(long)
     */
    @Override
    public void deleteSession(long sessionId) {
        // An id with no matching row makes this return quietly, so deleting the same id twice
        // raises no error.
        ContactSession session = getContactSession(sessionId);
        if (session == null) {
            return;
        }
        getHibernateTemplate().delete(session);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#saveOrUpdateSession(com.mitebex.apex.model.notifications.ContactSession)
     */
    @Override
    public void saveOrUpdateSession(ContactSession csession) {
        if (csession == null) {
            // The exception message is built by the log proxy from the INVALID_CONTACT log
            // message.
            throw new TelviRoDatabaseAccessException(getLogProxy().logString(LogMessages.INVALID_CONTACT));
        }
        // This will either save a new one or update an existing one.
        getHibernateTemplate().saveOrUpdate(csession);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#getContactSession(long)
     */
    @Override
    public ContactSession getContactSession(long contactSessionId) {
        // HibernateTemplate.get returns null when no row has this id.
        return (ContactSession) getHibernateTemplate().get(ContactSession.class, contactSessionId);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#checkAndSaveUniquePersonContactSession(com.mitebex.apex.model.notifications.ContactSession)
     */
    @Override
    public boolean checkAndSaveUniquePersonContactSession(ContactSession cs) {
        // Set only when the new session is saved; it is also the return value.
        boolean saved = false;

        @SuppressWarnings("unchecked")
        List<ContactSession> result = getHibernateTemplate().find(HSQL_GET_SESSION_BY_PERSON, cs.getPersonId());
        // The person has no session yet, so the new one is stored directly.
        if ((result == null) || (result.size() <= 0)) {
            getHibernateTemplate().saveOrUpdate(cs);
            saved = true;
        }
        else {
            // Only PROCESSING notifications block a replacement here, whereas the public count
            // also includes QUEUED ones.
            List<String> stateList = new ArrayList<String>();
            stateList.add(LiveNotificationState.PROCESSING.toString());
            for (ContactSession session : result) {
                // Only expired sessions without a processing live notification are replaced
                if ((session.isExpired()) && (getNumberOfLiveNotification(session.getPersonId(), stateList) == 0)) {
                    saved = true;
                    getHibernateTemplate().delete(session);
                }
            }
            // The new session is saved only if at least one old session was removed.
            if (saved) {
                getHibernateTemplate().saveOrUpdate(cs);
            }
        }

        // Sends the pending deletes and the insert to the database now, before the method returns,
        // rather than leaving them until commit.
        getSession().flush();

        return saved;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#retrieveAllContactSessions(long)
     */
    @Override
    public List<ContactSession> retrieveAllContactSessions(long nodeId) {
        @SuppressWarnings("unchecked")
        List<ContactSession> result = getHibernateTemplate().find(HSQL_GET_SESSION_BY_NODE, nodeId);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#retrieveExpiredContactSessions(java.util.Date)
     */
    @Override
    public List<ContactSession> retrieveExpiredContactSessions(Date expiryTime) {
        @SuppressWarnings("unchecked")
        Query query = getSession().createQuery(HSQL_FIND_EXPIRED_SESSIONS);
        // The time is bound with the UTC timestamp user type, not the default Date mapping. The
        // comparison is inclusive: a session whose lastActiveTime equals expiryTime is returned.
        query.setParameter("expiryTime", expiryTime, Hibernate.custom(TimestampUTCUserType.class));
        List<ContactSession> results = query.list();

        return results;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#getCountOfSessionsByOrg(SessionType)
     */
    @Override
    public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType) {
        Map<Long, Long> countSessionByOrg = new HashMap<Long, Long>();
        Query query = getSession().createQuery(HSQL_GET_ORG_SESSION_COUNT_BY_TYPE);
        // The session type is bound through its custom user type so that it matches how the
        // sessionType property is compared in HQL.
        query.setParameter("sessionType", sessionType, Hibernate.custom(SessionTypeUserType.class));
        List<Object> results = query.list();
        if (results != null && results.size() > 0) {
            for (Object result : results) {
                // Each row is an Object[] of org id then COUNT, and both are read as Long. GROUP
                // BY means that no org id is put into the map twice.
                Object[] fields = (Object[]) result;
                long orgId = (Long) fields[0];
                long count = (Long) fields[1];
                countSessionByOrg.put(orgId, count);
            }
        }
        return countSessionByOrg;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#getCountOfSessions(long)
     */
    @Override
    public Long getCountOfSessions(long orgId) {
        Query query = getSession().createQuery(HSQL_GET_SESSION_COUNT);
        query.setLong("orgId", orgId);
        // A COUNT query returns exactly one row, so an org with no sessions yields 0 and not null.
        return (Long) query.uniqueResult();
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.ContactSessionDAO#getNumberOfLiveNotification(long)
     */
    @Override
    public int getNumberOfLiveNotification(long personId) {
        Collection<String> stateList = new ArrayList<String>();
        // Callers of the public count see both active and waiting notifications.
        stateList.add(LiveNotificationState.PROCESSING.toString());
        stateList.add(LiveNotificationState.QUEUED.toString());
        return getNumberOfLiveNotification(personId, stateList);
    }

    /**
     * Counts by loading every matching notification and taking the list size. It returns 0 when
     * the list is null. The protocol categories are bound as the string names of the PSTN and SIP
     * enum values.
     */
    private int getNumberOfLiveNotification(long personId, Collection<String> stateList) {
        @SuppressWarnings("unchecked")
        String strQuery = HSQL_GET_NTF;
        Query query = getSession().createQuery(strQuery);
        query.setLong("personId", personId);

        query.setString("pstn", MessageProtocol.PSTN.toString());
        query.setString("sip", MessageProtocol.SIP.toString());

        query.setParameterList("stateList", stateList);
        List<LiveNotification> result = query.list();
        if (result != null) {
            return result.size();
        }
        else {
            return 0;
        }
    }

    /**
     * Returns a list of the SIP trunk usages.
     *
     * @return a list of SIP trunk usages.
     */
    @Override
    public List<QuotaUsage> getSipLineUsage() {
        // The named query comes from the mapping configuration. aliasToBean copies each column
        // alias onto the QuotaUsage property of the same name.
        Query query = getSession().getNamedQuery("QUERY_QUOTA_USAGE");
        query.setResultTransformer(Transformers.aliasToBean(QuotaUsage.class));
        @SuppressWarnings("unchecked")
        List<QuotaUsage> usages = query.list();
        return usages;
    }

    /**
     * Gets the number of active PSTN lines.
     *
     * @return number of pstn usages
     */
    @Override
    public long getPstnLineUsage() {
        Query query = getSession().getNamedQuery("countActivePstnLines");
        // The named query must return a single Long, or this cast fails.
        return (Long) query.uniqueResult();
    }

    /**
     * Get the log proxy for logging.
     *
     * @return a configured log proxy.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }
}
