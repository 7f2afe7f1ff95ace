/*
 * Reads and writes live notification records and the tokens that point at them, all through the
 * Hibernate session inherited from GenericDAOImpl. Most lookups run HQL kept in constants, cast
 * the result list through HibernateCastUtil and swap a null result for an empty list, so callers
 * can always iterate. The expiry queries turn a millisecond period into a cutoff before now and
 * filter by node or by organization, skipping events whose status starts with TERMINATED. Token
 * lookups and saves log duplicates as warnings instead of failing. One bulk state change skips the
 * entity mapping and runs native SQL.
 */
package com.mitebex.apex.dao.hibernate;

import com.google.common.collect.Lists;
import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.dao.LiveNotificationDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.TokenizedLiveNotification;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

/**
 * Hibernate based implementation of the LiveNotificationDAO class.
 *
 * <p>
 */
public class LiveNotificationDAOImpl extends GenericDAOImpl implements LiveNotificationDAO {

    /**
     * The ids are bound as a parameter list, and rows come back ordered by creationDate rather
     * than in the order of the ids passed in.
     */
    private static final String QUERY_ALL_LIVE_NOTIFICATION_BY_IDS = "from com.mitebex.apex.model." +
            "notifications.live.LiveNotification as ln where ln.id in (:ids) order by ln.creationDate";

    /**
     * Matches notifications in any of the given states whose last attempt is older than the
     * cutoff, limited to events on one node; NOT LIKE 'TERMINATED%' excludes every event status
     * beginning with that prefix.
     */
    private static final String QUERY_EXPIRED_NOTIFICATIONS = "select ln from com.mitebex.apex.model." +
            "notifications.live.LiveNotification as ln where ln.state IN (:state) and ln.lastAttemptedDate < :expiryDate and " +
            "ln.event.node.id = :nodeId and ln.event.status NOT LIKE 'TERMINATED%'";

    /**
     * Same filter as the node query, but scoped by the event's companyId instead of its node.
     */
    private static final String QUERY_ALL_EXPIRED_NOTIFICATIONS = "select ln from com.mitebex.apex.model." +
            "notifications.live.LiveNotification as ln where ln.state IN (:state) and ln.lastAttemptedDate < :expiryDate and " +
            "ln.event.companyId = :orgId and ln.event.status NOT LIKE 'TERMINATED%'";

    /**
     * Here the state is bound as the enum value itself, whereas the expiry queries bind the states
     * as strings.
     */
    private static final String QUERY_NOTIFICATIONS_BY_EVENT_AND_STATE = "select ln from com.mitebex.apex.model." +
            "notifications.live.LiveNotification as ln where ln.event.id = :eventId and ln.state = :state";

    /**
     * Selects whole TokenizedLiveNotification rows rather than ids, so the caller reads the id
     * from each row and can spot more than one row for a token.
     */
    private static final String QUERY_LIVE_NOTIFICATION_ID_BY_TOKEN = "select token from com.mitebex.apex.model.TokenizedLiveNotification as token where token.token = :token";
    /**
     * Counts rows with this exact notification id and token pair; saveTokenizedLiveNotification
     * saves a pair only when the count is zero.
     */
    private static final String CHECK_LIVE_NOTIFICATION_TOKEN_EXIST = "select count(token) from com.mitebex.apex.model.TokenizedLiveNotification as token where token.liveNotificationId = :lid and token.token = :token";
    /**
     * internalUUID is compared as a string, so callers convert a UUID with toString before binding
     * it.
     */
    private static final String QUERY_LIVE_NOTIFICIATON_BY_UUID = "select ln from com.mitebex.apex.model." +
                                              "notifications.live.LiveNotification as ln where ln.internalUUID = :internalUUID";

    /**
     * Used to log duplicate tokens as warnings and unsupported protocols as errors.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * @param notificationId
     * @return The live notification with the provided ID.
     * @see com.mitebex.apex.dao.LiveNotificationDAO#getNotification(long)
     */
    public LiveNotification getNotification(long notificationId) {
        return get(LiveNotificationImpl.class, Long.valueOf(notificationId));
    }

    @Override
    public LiveNotification getNotificationByUUID(String uuid) {
        // Queries the entity name LiveNotificationImpl directly; uniqueResult gives null when no
        // row matches and throws if more than one matches.
        return (LiveNotification) getSession()
                .createQuery("FROM LiveNotificationImpl WHERE internalUUID = :uuid")
                .setParameter("uuid", uuid).uniqueResult();
    }

    /**
     * @param notification
     * @see com.mitebex.apex.dao.LiveNotificationDAO#saveOrUpdateNotification(com.mitebex.apex.model.notifications.live.LiveNotification)
     */
    public void saveOrUpdateNotification(LiveNotification notification) {
        saveOrUpdate(notification);
    }

    public List<LiveNotification> getAllNotificationsForPerson(Person person) {
        String queryString = "select ln from com.mitebex.apex.model.notifications.live.LiveNotification as ln, "
                + "com.mitebex.apex.model.PersonImpl as p "
                + "where p = :searcher and ln.parent.recipientId in "
                + "(select id from com.mitebex.apex.model.DeviceImpl as od "
                + "where od.owner = :searcher)";
        // PersonImpl is joined only so the searcher can be bound; a notification matches when its
        // parent's recipientId is the id of a device owned by that person.
        return findByNamedParam(queryString, "searcher", person);
    }

    public List<LiveNotification> getAllLiveNotifications(List<Long> notificationIds) {

        // A null or empty id list returns a new empty list without running a query, so an empty IN
        // clause is never bound.
        if (notificationIds == null || notificationIds.size() == 0) {
            return new ArrayList<>();
        }

        Query query = getSession().createQuery(QUERY_ALL_LIVE_NOTIFICATION_BY_IDS);
        query.setParameterList("ids", notificationIds);

        List<LiveNotification> queryResult = HibernateCastUtil.list(query);

        if (queryResult == null) {
            queryResult = new ArrayList<>();
        }
        return queryResult;

    }

    /**
     * Loads through getAllLiveNotifications in the same session, then marks each entity read-only
     * so Hibernate does not dirty-check or flush changes made to it.
     */
    public List<LiveNotification> getAllLiveNotificationsForReadOnly(List<Long> notificationIds) {
        List<LiveNotification> result = getAllLiveNotifications(notificationIds);
        for (LiveNotification ln : result) {
            getSession().setReadOnly(ln, true);
        }
        return result;
    }

    public void updateLiveNotification(LiveNotification ln) {
        update(ln);
    }

    /**
     *
     * @param states
     * @param nodeId
     * @param expiryPeriod
     * @return list of expired live notifications on the given node
     */
    public List<LiveNotification> queryExpiredNotifications(List<LiveNotificationState> states, long nodeId, long expiryPeriod, int maxReturned) {
        String strQuery = QUERY_EXPIRED_NOTIFICATIONS;
        Query query = getSession().createQuery(strQuery);
        // expiryPeriod is in milliseconds; for example 300000 sets the cutoff five minutes before
        // now, and only notifications last attempted before that are returned.
        Date expiryDate = new Date(System.currentTimeMillis() - expiryPeriod);

        // States are bound as their toString values to match the string comparison against
        // ln.state.
        query.setParameterList("state", createStateStringList(states));

        // The cutoff is bound through TimestampUTCUserType so it is compared as a UTC timestamp.
        query.setParameter("expiryDate", expiryDate, TimestampUTCUserType.INSTANCE);

        query.setParameter("nodeId", Long.valueOf(nodeId));

        // maxReturned caps the batch size; expired rows beyond it are left for a later call.
        query.setMaxResults(maxReturned);

        List<LiveNotification> queryResult = HibernateCastUtil.list(query);

        if (queryResult == null) {
            queryResult = new ArrayList<>();
        }
        return queryResult;
    }


    /**
     * @param orgId
     * @param states
     * @param expiryPeriod
     * @param maxReturned
     * @return list of expired live notifications of the given organization
     */
    public List<LiveNotification> queryExpiredNotifications(long orgId, List<LiveNotificationState> states, long expiryPeriod, int maxReturned) {
        // Same steps as the node variant; only the query and the orgId parameter differ.
        String strQuery = QUERY_ALL_EXPIRED_NOTIFICATIONS;

        Query query = getSession().createQuery(strQuery);

        Date expiryDate = new Date(System.currentTimeMillis() - expiryPeriod);

        query.setParameterList("state", createStateStringList(states));

        query.setParameter("expiryDate", expiryDate, TimestampUTCUserType.INSTANCE);

        query.setParameter("orgId", Long.valueOf(orgId));

        query.setMaxResults(maxReturned);

        List<LiveNotification> queryResult = HibernateCastUtil.list(query);

        if (queryResult == null) {
            queryResult = new ArrayList<>();
        }

        return queryResult;

    }

    /**
     * Keeps the input order; states must not be null or the loop throws NullPointerException.
     */
    private List<String> createStateStringList(List<LiveNotificationState> states) {
        List<String> stateStrings = new ArrayList<>();
        for (LiveNotificationState state : states) {
            stateStrings.add(state.toString());
        }
        return stateStrings;
    }

    public Long getLiveNotificationId(String token) {

        Query query = getSession().createQuery(QUERY_LIVE_NOTIFICATION_ID_BY_TOKEN).setParameter("token", token).setFetchSize(5);
        // The first row's notification id is the result; any further rows are read only for
        // logging.
        Iterator it = HibernateCastUtil.iterate(query);
        if (it.hasNext()) {
            TokenizedLiveNotification val = (TokenizedLiveNotification) it.next();
            Long ntfnId = val.getLiveNotificationId();
            // More than one row for a token: every id is collected in brackets, for example
            // "[12][15]", and logged with the token, yet the first id is still returned.
            if (it.hasNext()) {
                // data is corrupted as there are 2 entries for the same token
                StringBuffer logData = new StringBuffer("[").append(ntfnId).append("]");
                while (it.hasNext()) {
                    val = (TokenizedLiveNotification) it.next();
                    logData.append("[").append(val.getLiveNotificationId()).append("]");
                }
                logProxy.warn(LogMessages.GET_DUPLICATE_TOKEN, token, logData);
            }
            return ntfnId;
        }
        // No row for the token gives null rather than an exception.
        return null;
    }

    public void saveTokenizedLiveNotification(List<TokenizedLiveNotification> tokenizedLiveNotifications) {
        for (TokenizedLiveNotification tokenizedLiveNotification : tokenizedLiveNotifications) {
            // Runs one count query per item, so a list of n tokens costs n lookups plus a save for
            // each new pair.
            Query query = getSession().createQuery(CHECK_LIVE_NOTIFICATION_TOKEN_EXIST);
            query.setParameter("lid", Long.valueOf(tokenizedLiveNotification.getLiveNotificationId()));
            query.setParameter("token", tokenizedLiveNotification.getToken());
            Long result = (Long) query.uniqueResult();
            // A null or zero count means the pair is new and is saved; a positive count logs a
            // warning and skips the save.
            if (result == null || result <= 0)
                saveOrUpdate(tokenizedLiveNotification);
            else
                logProxy.warn(LogMessages.ADD_DUPLICATE_TOKEN, tokenizedLiveNotification.getToken(),
                        Long.valueOf(tokenizedLiveNotification.getLiveNotificationId()));
        }
    }

    /**
     * Gets a list of {@link LiveNotification} with the specified event status for the
     * specified {@link Event}
     *
     * @return a list of livenotifications for the given event
     */
    @Override
    public List<LiveNotification> getLiveNotifications(Event event, LiveNotificationState state) {
        Query query = getSession().createQuery(QUERY_NOTIFICATIONS_BY_EVENT_AND_STATE);
        query.setParameter("eventId", Long.valueOf(event.getId()));
        query.setParameter("state", state);
        List<LiveNotification> results = HibernateCastUtil.list(query);
        // Guava's newArrayList replaces a null result with a mutable empty list.
        return results == null ? Lists.<LiveNotification>newArrayList() : results;
    }

    @Override
    public List<LiveNotification> findQueryableNotifications(MessageProtocol protocol, long nodeId, int batchSize) {
        List<LiveNotification> results = new ArrayList<LiveNotification>();
        // WCTP and SNPP each use a named query looked up from the session and bound to the same
        // nodeId parameter.
        if (protocol == MessageProtocol.WCTP) {
            Query q = getSession().getNamedQuery("findQueryableWctpNotifications");
            q.setParameter("nodeId", Long.valueOf(nodeId));
            // A batchSize of zero or less applies no row limit and leaves the fetch size at its
            // default.
            if (batchSize > 0) {
                q.setMaxResults(batchSize);
                q.setFetchSize(batchSize);
            }
            results.addAll(HibernateCastUtil.list(q));
        }
        else if (protocol == MessageProtocol.SNPP) {
            Query q = getSession().getNamedQuery("findQueryableSnppNotifications");
            q.setParameter("nodeId", Long.valueOf(nodeId));
            if (batchSize > 0) {
                q.setMaxResults(batchSize);
                q.setFetchSize(batchSize);
            }
            results.addAll(HibernateCastUtil.list(q));
        }
        else {
            // Any other protocol, null included, is logged as an error and yields an empty list
            // instead of an exception.
            logProxy.error(LogMessages.UNSUPPORTED_QUERY_PROTOCOL, protocol);
        }
        return results;
    }

    @Override
    public void updateLiveNotificationsState(LiveNotificationState state, List<Long> liveNotificationIds) {
        // Native SQL writes live_ntfn directly, so entities already loaded in this session keep
        // their old state in memory.
        String sql = "UPDATE live_ntfn SET state = :state WHERE ntfn_id in :notificationIds";
        NativeQuery query = getSession().createNativeQuery(sql);

        query.setParameter("state", state.toString());
        query.setParameterList("notificationIds", liveNotificationIds);

        query.executeUpdate();
    }

    @Override
    public LiveNotification getLiveNotificationByUuid(UUID notificationUuid) {
        Query query = getSession().createQuery(QUERY_LIVE_NOTIFICIATON_BY_UUID);
        // Converts the UUID to a string to match the string comparison in the query; uniqueResult
        // returns null when nothing matches.
        query.setParameter("internalUUID", notificationUuid.toString());
        return (LiveNotification) query.uniqueResult();
    }

}
