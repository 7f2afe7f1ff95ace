/*
 * Stores, fetches and removes notification events through Hibernate. Single events are saved,
 * loaded or deleted through the session, while group deletes and the escalation update run as bulk
 * HQL statements that act on the database directly. The polling path is
 * getPendingNotificationEvents, which returns a node's events whose target date has passed, oldest
 * first and capped at a batch size. processEscalatedEventNow feeds that path by moving the target
 * date of escalating events to now. Date parameters are bound through TimestampUTCUserType and
 * status parameters through NotificationEventStatusUserType.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.NotificationEventDAO;
import com.mitebex.apex.dao.hibernate.types.NotificationEventStatusUserType;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.team.TeamEscalationResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;

public class NotificationEventDAOImpl extends DBMetaDataDAOImpl implements NotificationEventDAO {

    /**
     * Each row pairs a due event with the id of the event its target notification belongs to;
     * getPendingNotificationEvents copies that second column onto the entity. Ordering by
     * targetDate and then id puts the earliest due events first and breaks ties the same way on
     * every run.
     */
    private static final String QUERY_NOTIFICATION_EVENTS_BY_NODE =
            "select ne, ne.targetNotification.event.id "
                    + "from com.mitebex.apex.model.notifications.NotificationEventImpl as ne "
                    + "where ne.targetNotification.event.node.id = :nodeId "
                    + "and ne.targetDate <= :currentDate order by ne.targetDate, ne.id ";

    /**
     * Built by text replacement on the base query, adding a lower bound on ne.id from
     * part_prune.pk applied to the :neActivePrune parameter. If the matched where-clause text in
     * the base query is edited, replace finds nothing and the two queries become identical, and
     * binding neActivePrune then fails because the query has no such parameter.
     */
    private static final String QUERY_NOTIFICATION_EVENTS_BY_NODE_USE_PRUNE =
            QUERY_NOTIFICATION_EVENTS_BY_NODE.replace("ne.targetNotification.event.node.id = :nodeId",
                    "ne.targetNotification.event.node.id = :nodeId "
                            + "and ne.id > part_prune.pk(:neActivePrune)");

    private static final String QUERY_NOTIFICATION_EVENT_IDS_BY_TARGET_NTFN =
            "select ne.id from com.mitebex.apex.model.notifications.NotificationEventImpl as ne "
                    + "where ne.targetNotification.id = :targetNotificationId ";

    private static final String DELETE_EXPIRED_NOTIFICATION_EVENTS =
            "delete from com.mitebex.apex.model.notifications.NotificationEventImpl as ne "
                    + "where ne.targetDate <= :expiryDate ";

    private static final String DELETE_NOTIFICATION_EVENTS_FOR_TARGET =
            "delete com.mitebex.apex.model.notifications.NotificationEventImpl ne "
                    + "where ne.targetNotification.id = :targetNotificationId";

    private static final String DELETE_NOTIFICATION_EVENT_BY_ID =
            "delete com.mitebex.apex.model.notifications.NotificationEventImpl ne "
                    + "where ne.id = :notificationEventId";

    private static final String DELETE_NOTIFICATION_EVENTS_FOR_EVENT =
            "delete com.mitebex.apex.model.notifications.NotificationEventImpl ne "
                    + "where ne.targetNotification.id in "
                    + "     (select n.id from com.mitebex.apex.model.notifications.NotificationBase n "
                    + "       where n.event.id = :eventId)";

    private static final String DELETE_NOTIFICATION_EVENTS_FOR_RECIPIENT =
            "delete com.mitebex.apex.model.notifications.NotificationEventImpl as ne "
                    + "where ne.targetNotification.id in "
                    + "(select rn.id from com.mitebex.apex.model.notifications.RecipientNotificationImpl as rn "
                    + "                                  where rn.recipientId = :recipientId)";

    /**
     * Only rows whose status equals the bound status value are touched, and their target date is
     * moved to the moment of the call.
     */
    private static final String UPDATE_ESCLATED_NOTIFICATION_EVENT_TO_NOW =
            "update com.mitebex.apex.model.notifications.NotificationEventImpl "
                    + "set targetDate = :targetDate "
                    + "where targetNotification.id = :targetNotificationId and status = :status";

    private static final String DELETE_ESCLATED_NOTIFICATION_EVENT =
            "delete com.mitebex.apex.model.notifications.NotificationEventImpl "
                    + "where targetNotification.id = :targetNotificationId and status = :status";

    /** {@inheritDoc} */
    @Override
    public void saveOrUpdateNotificationEvent(NotificationEvent n) {
        // saveOrUpdate inserts when the entity has no identifier yet and updates it otherwise.
        getHibernateTemplate().saveOrUpdate(n);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteNotificationEvent(long notificationEventId) {
        // This is a bulk HQL delete matching on ne.id. It does not go through the session, so
        // instances already loaded in it are not removed.
        Query query = getSession().createQuery(DELETE_NOTIFICATION_EVENT_BY_ID);
        query.setParameter("notificationEventId", notificationEventId).executeUpdate();
    }
    
    /** {@inheritDoc} */
    @Override
    public void deleteNotificationEvent(NotificationEvent notificationEvent) {
        Session session = getSession();
        // Deletes through the session, so the session must be able to resolve the instance by its
        // id, and any cascades in the mapping apply.
        session.delete(notificationEvent);
    }
    
    /** {@inheritDoc} */
    @Override
    public List<NotificationEvent> getPendingNotificationEvents(Node node, int batchSize) {

        String strQuery = QUERY_NOTIFICATION_EVENTS_BY_NODE;

        // The prune variant is used only when isPartitionPruneAvailable is true. The same check
        // guards the binding of neActivePrune below, so both calls must agree, or the query text
        // and its parameters fall out of step.
        if (isPartitionPruneAvailable()) {
            strQuery = QUERY_NOTIFICATION_EVENTS_BY_NODE_USE_PRUNE;
        }

        Query query = getSession().createQuery(strQuery);
        query.setParameter("nodeId", node.getId());
        // Now is bound as a UTC timestamp, so only events whose targetDate has already passed are
        // returned.
        query.setParameter("currentDate", new Date(), Hibernate.custom(TimestampUTCUserType.class));
        if (isPartitionPruneAvailable()) {
            query.setParameter("neActivePrune", getTableName(NotificationEventImpl.class));
        }
        // With the ordering above, a batchSize of 50 returns the 50 earliest due events, and later
        // ones wait for a later call.
        query.setMaxResults(batchSize);

        List<NotificationEvent> result = new ArrayList<NotificationEvent>();

        for (Object row : query.list()) {
            Object[] tuple = (Object[]) row;
            NotificationEventImpl ntfnEv = (NotificationEventImpl) tuple[0];
            // Each row is an Object[] of {event, target event id}. The id is set on the entity so
            // callers can read it from the event itself.
            ntfnEv.setTargetedEventId((Long) tuple[1]);
            result.add(ntfnEv);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public int deleteExpiredNotificationEvents(Date expiryDate) {
        Query query = getSession().createQuery(DELETE_EXPIRED_NOTIFICATION_EVENTS);
        query.setParameter("expiryDate", expiryDate, Hibernate.custom(TimestampUTCUserType.class));
        // Returns the number of rows removed, which are the events whose targetDate is at or
        // before expiryDate.
        return query.executeUpdate();
    }

    /** {@inheritDoc} */
    @Override
    public void deleteAllNotificationEvents(long targetNotificationId) {
        Query query = getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_TARGET);
        query.setParameter("targetNotificationId", targetNotificationId);
        query.executeUpdate();
    }

    /** {@inheritDoc} */
    @Override
    public void deleteAllNotificationEventsForEvent(long eventId) {
        // Removes events whose target notification is any notification of this event, found
        // through the NotificationBase subquery.
        Query query = getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_EVENT);
        query.setParameter("eventId", eventId);
        query.executeUpdate();
    }

    /* 
     * {@inheritDoc}
     */
    @Override
    public void deleteAllNotificationEventsForRecipient(Recipient recipient) {
        // Removes events that target any RecipientNotificationImpl of this recipient. The
        // recipient must be non-null because its id is read directly.
        Query query = getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_RECIPIENT);
        query.setParameter("recipientId", recipient.getId());
        query.executeUpdate();
        
    }

    /** {@inheritDoc} */
    @Override
    public NotificationEvent getNotificationEvent(long notificationEventId) {
        // HibernateTemplate.get returns null when no row has this id.
        return (NotificationEvent) getHibernateTemplate().get(NotificationEventImpl.class, notificationEventId);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getAllNotificationEvents(long targetNotificationId) {
        Query query = getSession().createQuery(QUERY_NOTIFICATION_EVENT_IDS_BY_TARGET_NTFN);
        query.setParameter("targetNotificationId", targetNotificationId);
        // Returns ids only, and in no defined order because the query has no order by clause.
        return query.list();
    }

    /** {@inheritDoc} */
    @Override
    public TeamEscalationResult processEscalatedEventNow(long notificationId) {
        Query query = getSession().createQuery(UPDATE_ESCLATED_NOTIFICATION_EVENT_TO_NOW);
        query.setParameter("targetDate", new Date(), Hibernate.custom(TimestampUTCUserType.class));
        query.setParameter("targetNotificationId", notificationId, Hibernate.LONG);
        query.setParameter("status", NotificationEventStatus.ESCALATE, 
                Hibernate.custom(NotificationEventStatusUserType.class));

        // Any updated row counts as success. For example, two escalating events give an update
        // count of 2 and SUCCESS, while none gives 0 and NO_MORE_ESCALATIONS.
        return (query.executeUpdate() > 0)
                ? TeamEscalationResult.SUCCESS
                        : TeamEscalationResult.NO_MORE_ESCALATIONS;
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeEscalatedEvent(long notificationId) {
        Query query = getSession().createQuery(DELETE_ESCLATED_NOTIFICATION_EVENT);
        query.setParameter("targetNotificationId", notificationId, Hibernate.LONG);
        query.setParameter("status", NotificationEventStatus.ESCALATE, 
                Hibernate.custom(NotificationEventStatusUserType.class));

        // True when at least one escalating event of the notification was deleted.
        return query.executeUpdate() > 0;
    }

}
