/*
 * Reads, deletes and retimes notification event rows through Hibernate, mostly with HQL bulk
 * statements built from constant strings. The pending-event lookup chooses between two query forms
 * depending on whether the DBMetaDataDAOImpl base reports partition pruning as available. It binds
 * the prune parameter only in that case, so both checks of that flag must agree. Dates are bound
 * with a UTC timestamp user type, so comparisons against targetDate use the same representation as
 * stored values. Bulk deletes and updates do not change objects already loaded in the session, so
 * loaded NotificationEvent instances are not refreshed by them.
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

import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;

public class NotificationEventDAOImpl extends DBMetaDataDAOImpl
implements NotificationEventDAO
{
    /**
     * Selects events due at or before the current date for one node, ordered by target date and
     * then id, so events sharing a date come back in a stable order.
     */
    private static final String QUERY_NOTIFICATION_EVENTS_BY_NODE = 
        "select ne from com.mitebex.apex.model.notifications." +
        "NotificationEventImpl as ne " +
        "where ne.targetNotification.event.node.id = :nodeId and " + 
        "ne.targetDate <= :currentDate order by ne.targetDate, ne.id ";
    
    /**
     * Built by text replacement on the base query, so the replaced fragment must match the base
     * string character for character for the part_prune.pk id lower bound to be added.
     */
    private static final String QUERY_NOTIFICATION_EVENTS_BY_NODE_USE_PRUNE = 
        QUERY_NOTIFICATION_EVENTS_BY_NODE.replace(
            "ne.targetNotification.event.node.id = :nodeId", 
            "ne.targetNotification.event.node.id = :nodeId and "
            +"ne.id > part_prune.pk(:neActivePrune)");
    
    private static final String QUERY_NOTIFICATION_EVENT_IDS_BY_TARGET_NTFN = 
        "select ne.id from com.mitebex.apex.model.notifications." +
        "NotificationEventImpl as ne " +
        "where ne.targetNotification.id = :targetNotificationId ";
    
    /**
     * The <= means an event whose targetDate equals the expiry date counts as expired.
     */
    private static final String DELETE_EXPIRED_NOTIFICATION_EVENTS = 
        "delete from com.mitebex.apex.model.notifications." +
        "NotificationEventImpl as ne " +
        "where ne.targetDate <= :expiryDate ";
        
    // create delete queries for cascade-deleting all NotificationEvents related to a Notification, recipient or event
    private static final String DELETE_NOTIFICATION_EVENTS_FOR_TARGET =
        "delete com.mitebex.apex.model.notifications." +
        "NotificationEventImpl ne " +
        "where ne.targetNotification.id = :targetNotificationId";
    
    /**
     * Matches on the eventId property rather than id.
     */
    private static final String DELETE_NOTIFICATION_EVENT_BY_ID =
        "delete com.mitebex.apex.model.notifications." +
        "NotificationEventImpl ne " +
        "where ne.eventId = :notificationEventId";
    
    /**
     * The subquery reaches events through any NotificationBase whose event has the given id.
     */
    private static final String DELETE_NOTIFICATION_EVENTS_FOR_EVENT =
        "delete com.mitebex.apex.model.notifications." +
        "NotificationEventImpl ne " +
        "where ne.targetNotification.id in " +
        "     (select n.id from com.mitebex.apex.model.notifications." +
        "NotificationBase n " +
        "       where n.event.id = :eventId)";

/**
 * Only notifications of the RecipientNotificationImpl type for the given recipient entity are
 * matched.
 */
private static final String DELETE_NOTIFICATION_EVENTS_FOR_RECIPIENT = 
        "delete com.mitebex.apex.model.notifications." +
        "NotificationEventImpl as ne " +
        "where ne.targetNotification.id in " +
        "(select rn.id from com.mitebex.apex.model.notifications." +
        "RecipientNotificationImpl as rn " +
        "                                   where rn.recipient = :recipient)";
    
    /**
     * Only events of the notification that are in the bound status have their target date moved;
     * events in other statuses keep theirs.
     */
    private static final String UPDATE_ESCLATED_NOTIFICATION_EVENT_TO_NOW = 
        "update com.mitebex.apex.model.notifications.NotificationEventImpl " +
        "set targetDate = :targetDate " +
        "where targetNotification.id = :targetNotificationId " +
        "and status = :status";
    
    private static final String DELETE_ESCLATED_NOTIFICATION_EVENT = 
        "delete com.mitebex.apex.model.notifications.NotificationEventImpl " +
        "where targetNotification.id = :targetNotificationId " +
        "and status = :status";

    /**
     * Inserts a new event or updates an existing one, depending on whether Hibernate treats it as
     * transient.
     */
    public void saveOrUpdateNotificationEvent(NotificationEvent n) 
    {
        getHibernateTemplate().saveOrUpdate(n);
    }
    
    public void deleteNotificationEvent(long notificationEventId) 
    {
        // The bulk delete runs without loading the entity, so a copy already held in the session
        // is not removed from it.
        getSession().createQuery(DELETE_NOTIFICATION_EVENT_BY_ID)
            .setParameter("notificationEventId", notificationEventId)
            .executeUpdate();
    }
    
    public void deleteNotificationEvent(NotificationEvent notificationEvent) 
    {
        // Unlike the id overload, this deletes through the session's entity handling instead of a
        // bulk statement.
        getSession().delete(notificationEvent);
    }
    
    public List<NotificationEvent> getPendingNotificationEvents(Node node)
    {	
        String strQuery = QUERY_NOTIFICATION_EVENTS_BY_NODE;
        
        if(isPartitionPruneAvailable()){
            strQuery = QUERY_NOTIFICATION_EVENTS_BY_NODE_USE_PRUNE;
        }	
        
        // The prune query adds the :neActivePrune parameter, which the plain query lacks, so the
        // second flag check below must match the choice made here.
        Query query = getSession().createQuery(strQuery);
        query.setParameter("nodeId", node.getId());
        // Now comes from the JVM clock at call time, so an event whose targetDate equals that
        // instant is included.
        query.setParameter("currentDate", 
        				   new Date(), 
                           Hibernate.custom(TimestampUTCUserType.class));
        
        if(isPartitionPruneAvailable()){
            // The table name mapped for NotificationEventImpl is passed to part_prune.pk inside
            // the query.
            query.setParameter(
                "neActivePrune", 
                getTableName(NotificationEventImpl.class));
        }
        
        return query.list();
    }

    public int deleteExpiredNotificationEvents(Date expiryDate) 
    {
        Query query = getSession().createQuery(DELETE_EXPIRED_NOTIFICATION_EVENTS);
        query.setParameter("expiryDate", 
                		   expiryDate, 
                           Hibernate.custom(TimestampUTCUserType.class));
        // Returns the number of rows deleted, as reported by executeUpdate.
        return query.executeUpdate();
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    public void deleteAllNotificationEvents(long targetNotificationId){
        
        Query query = 
            getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_TARGET);
        query.setParameter("targetNotificationId", targetNotificationId);
        
        query.executeUpdate();
    }

    /**
     * 
     * {@inheritDoc}
     */
    public void deleteAllNotificationEventsForEvent(long eventId){
        
        Query query = 
            getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_EVENT);
        query.setParameter("eventId", eventId);
        
        query.executeUpdate();
    }

    public void deleteAllNotificationEventsForRecipient(Recipient recipient)
    {
        Query query = 
            getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_RECIPIENT);
        query.setParameter("recipient", recipient);
        
        query.executeUpdate();   
    }
    
    /**
     * {@inheritDoc}
     */
    public NotificationEvent getNotificationEvent(long notificationEventId){
        
        return (NotificationEvent) getHibernateTemplate().get(
            NotificationEventImpl.class, notificationEventId);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<Long> getAllNotificationEvents(long targetNotificationId) {

        Query query = getSession().createQuery(QUERY_NOTIFICATION_EVENT_IDS_BY_TARGET_NTFN);
        query.setParameter("targetNotificationId", targetNotificationId);
        
        // Only ids are selected, so no event entities are loaded into the session.
        return query.list();
    }
    
    /**
     * {@inheritDoc}
     */
    public TeamEscalationResult processEscalatedEventNow(long notificationId) {
    	
        // Moving targetDate to now makes these ESCALATE events match getPendingNotificationEvents
        // on its next call, since that query selects targetDate <= current date.
        Query query = getSession().createQuery(UPDATE_ESCLATED_NOTIFICATION_EVENT_TO_NOW);
        query.setParameter("targetDate", 
        				   new Date(),
        				   Hibernate.custom(TimestampUTCUserType.class));
        query.setParameter("targetNotificationId", 
        				   notificationId,
        				   Hibernate.LONG);
        query.setParameter("status", 
				           NotificationEventStatus.ESCALATE,
				           Hibernate.custom(NotificationEventStatusUserType.class));
        
        // If two ESCALATE rows are updated, the count is 2 and the result is SUCCESS; if none are
        // left, the count is 0 and the result is NO_MORE_ESCALATIONS.
        if (query.executeUpdate() > 0) {
        	return TeamEscalationResult.SUCCESS;
        } else {
        	return TeamEscalationResult.NO_MORE_ESCALATIONS;
        }
    }
    
    public boolean removeEscalatedEvent(long notificationId) {
        Query query = getSession().createQuery(DELETE_ESCLATED_NOTIFICATION_EVENT);
        query.setParameter("targetNotificationId", 
        				   notificationId,
        				   Hibernate.LONG);
        query.setParameter("status", 
										 NotificationEventStatus.ESCALATE,
										 Hibernate.custom(NotificationEventStatusUserType.class));
    	
    	// Returns true when at least one ESCALATE event of the notification was deleted.
    	int rows = query.executeUpdate();
    	if (rows > 0)
    		return true;
    	return false;
    }
}
