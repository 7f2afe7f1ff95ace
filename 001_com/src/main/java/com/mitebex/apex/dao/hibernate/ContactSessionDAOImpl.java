/*
 * Persists and queries ContactSession rows through the Hibernate session: lookups by person, node
 * and expiry time, per-organisation counts, and saves and deletes.
 * checkAndSaveUniquePersonContactSession admits a new session for a person only when no earlier
 * one exists, or when at least one expired earlier session has no SIP live notification still
 * processing. That check counts notifications through an HQL join of person, owned device and live
 * notification. Quota usage is read through a named query mapped onto QuotaUsage beans.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.ContactSessionDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.QuotaUsage;
import com.mitebex.apex.model.notifications.SessionType;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;

/**
 * The Class ContactSessionDAOImpl.
 * 
 */
public class ContactSessionDAOImpl extends GenericDAOImpl implements
    ContactSessionDAO
{
    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * The entity class name is spliced into the HQL strings below.
     */
    protected static final String CONTACT_SESSION_CLASS =
        ContactSession.class.getName();

    // Hql queries
    private static final String HSQL_GET_SESSION_BY_PERSON =
        "FROM " + CONTACT_SESSION_CLASS + " WHERE person_id = :personId";

    /**
     * Selects every session tied to one node.
     */
    private static final String HSQL_GET_SESSION_BY_NODE =
        "FROM " + CONTACT_SESSION_CLASS + " WHERE node_id = :nodeId";

    /**
     * The bound is inclusive: a session whose lastActiveTime equals expiryTime counts as expired.
     */
    private static final String HSQL_FIND_EXPIRED_SESSIONS =
        "FROM " + CONTACT_SESSION_CLASS
            + " WHERE lastActiveTime <= :expiryTime";

    /**
     * Counts live notifications sent to any device owned by the person through a SIP-category
     * provider whose state is in the supplied list.
     */
    private static final String HSQL_COUNT_NTF = "select count(ln) "
        + "from com.mitebex.apex.model.notifications.live.LiveNotification as ln, "
        + "com.mitebex.apex.model.PersonImpl as p, "
        + "com.mitebex.apex.model.DeviceImpl as d "
        + "where p.id = :personId   and d.owner = p" + "  and d.id = ln.parent.recipientId"
        + "  and ln.deliveryProvider.protocolCategory = :sip"
        + "  and ln.state in (:stateList)";

	/**
	 * Yields one [orgId, count] row per organisation for one session type.
	 */
	private static String HSQL_GET_ORG_SESSION_COUNT_BY_TYPE =
    "SELECT cs.orgId, COUNT(*) FROM " + CONTACT_SESSION_CLASS +" cs WHERE cs.sessionType = :sessionType GROUP BY cs.orgId";

	/**
	 * Totals an organisation's sessions across all session types.
	 */
	private static String HSQL_GET_SESSION_COUNT =
        "SELECT COUNT(*) FROM " + CONTACT_SESSION_CLASS +" cs WHERE cs.orgId = :orgId ";

    /**
     * {@inheritDoc}
     */
    public boolean isSessionValid(Person person)
    {
        // Loads every matching row just to test whether one exists; true means the person has at
        // least one session.
        return getSession().createQuery(HSQL_GET_SESSION_BY_PERSON)
                .setParameter("personId", Long.valueOf(person.getId())).list().iterator().hasNext();
    }

    /**
     *{@inheritDoc}
     */
    public void deleteSession(long sessionId)
    {
        // An unknown id is a silent no-op rather than an error.
        final ContactSession session = getContactSession(sessionId);
        if (session == null)
        {
            return;
        }

        getSession().delete(session);
    }

    /**
    * {@inheritDoc}
    */
    public void saveOrUpdateSession(ContactSession csession)
    {
        // A null session is rejected with a database-access exception instead of reaching the
        // session.
        if (csession == null)
        {
            throw new TelviRoDatabaseAccessException(getLogProxy().format(
                                                                             LogMessages.INVALID_CONTACT));
        }
        getSession().saveOrUpdate(csession);
    }

    /**
    * {@inheritDoc}
    */
    public ContactSession getContactSession(long contactSessionId)
    {
        // Hibernate's get returns null when no row has this id.
        return (ContactSession) getSession().get(ContactSession.class,
                                                 Long.valueOf(contactSessionId));
    }

    /**
    * {@inheritDoc}
    */
    public boolean checkAndSaveUniquePersonContactSession(ContactSession cs)
    {
        // For example, if the person holds one expired session with no PROCESSING SIP
        // notifications, it is deleted, cs is saved and true is returned. If the only earlier
        // session is unexpired, nothing is saved and the result is false. Only PROCESSING is
        // checked here, not QUEUED.
        boolean saved = false;
        @SuppressWarnings("unchecked")
        final Query query =
            getSession().createQuery(HSQL_GET_SESSION_BY_PERSON).setParameter("personId",
                                                                              Long.valueOf(cs.getPersonId()));
        final List<ContactSession> result = HibernateCastUtil.list(query);

        // Previous sessions for the same person may still exist.
        if ((result != null) && (result.size() > 0))
        {
            // Delete the old expired session. cs has the newer one with same
            // personId.
            final List<String> stateList = new ArrayList<String>();
            stateList.add(LiveNotificationState.PROCESSING.toString());

            for (final ContactSession dcs : result)
            {
                if (dcs.isExpired()
                    && (getNumberOfLiveNotification(dcs.getPersonId(), stateList) == 0))
                {
                    saved = true;
                    getSession().delete(dcs);
                }
            }
            // cs is saved only if at least one earlier session was deleted; any unexpired earlier
            // sessions stay alongside it.
            if (saved)
            {
                getSession().saveOrUpdate(cs);
            }
        }
        else
        {
            getSession().saveOrUpdate(cs);
            saved = true;
        }

        // Checkpoint in order to check for persistence exceptions prior to
        // allowing the session be the winner
        getSession().flush();
        // False means cs was not saved at all.
        return saved;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<ContactSession> retrieveAllContactSessions(long nodeId)
    {
        final Query query =
            getSession().createQuery(HSQL_GET_SESSION_BY_NODE).setParameter("nodeId",
                                                                            Long.valueOf(nodeId));
        return HibernateCastUtil.list(query);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<ContactSession> retrieveExpiredContactSessions(Date expiryTime)
    {
        // The expiry time is bound with the UTC timestamp type so that it is compared on the same
        // basis as the stored column.
        final Query query =
            getSession().createQuery(HSQL_FIND_EXPIRED_SESSIONS).setParameter("expiryTime",
                                                                              expiryTime,
                                                                              TimestampUTCUserType.INSTANCE);
        return HibernateCastUtil.list(query);
    }
    
    /**
     * {@inheritDoc}
     */
	public Map<Long, Long> getCountOfSessionsByOrg(SessionType sessionType)
	{
		Map<Long, Long> countSessionByOrg = new HashMap<Long, Long>();
		Query query = getSession().createQuery(HSQL_GET_ORG_SESSION_COUNT_BY_TYPE);
		query.setParameter("sessionType", sessionType);
		List<?> results = query.list();
		// No rows leave the map empty; GROUP BY guarantees one entry per organisation.
		if (results != null && results.size() > 0)
		{
			for (Object result: results)
			{
				Object[] fields = (Object[]) result;
				// Both fields are unboxed from Long, so a row with a null orgId would fail here
				// with a NullPointerException.
				long orgId = (Long)fields[0];
				long count = (Long)fields[1];
				countSessionByOrg.put(orgId, count);
			}
		}
		return countSessionByOrg;
	}
   
	/**{@inheritDoc}*/
	public Long getCountOfSessions(long orgId)
	{
		Query query = getSession().createQuery(HSQL_GET_SESSION_COUNT);
		query.setParameter("orgId", Long.valueOf(orgId));

		// COUNT yields a Long, which is 0 when the organisation has no sessions.
		return (Long) query.uniqueResult();
	}
    
    
    /**
     * {@inheritDoc}
     */
    public int getNumberOfLiveNotification(long personId)
    {
        // Unlike the private check in checkAndSaveUniquePersonContactSession, this counts both
        // PROCESSING and QUEUED notifications.
        final Collection<String> stateList = new ArrayList<String>();
        stateList.add(LiveNotificationState.PROCESSING.toString());
        stateList.add(LiveNotificationState.QUEUED.toString());

        return getNumberOfLiveNotification(personId, stateList);
    }

    /**
     * Gets the number of live notification.
     * 
     * @param personId
     *            the person id
     * @param stateList
     *            the state list
     * @return the number of live notification
     */
    private int getNumberOfLiveNotification(long personId,
                                             Collection<String> stateList)
    {
        // The count is read as a Number and narrowed with intValue.
        final Number count =
            (Number) getSession()
                .createQuery(HSQL_COUNT_NTF)
                .setParameter("personId", Long.valueOf(personId))
                .setParameter("sip",
                              MessageProtocol.SIP.toString())
                .setParameterList("stateList",
                                  stateList)
                .uniqueResult();
        return count.intValue();
    }
    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<QuotaUsage> getSipLineUsage()
    {
        // aliasToBean sets QuotaUsage properties by column alias, so every alias in the named
        // query must match a QuotaUsage property.
        Query q = getSession().getNamedQuery("QUERY_QUOTA_USAGE")
                    .setResultTransformer(Transformers.aliasToBean(QuotaUsage.class));

        return HibernateCastUtil.list(q);
     
    }
    
    /**
     * @return the logProxy
     */
    private LogProxy getLogProxy()
    {
        return logProxy;
    }
}
