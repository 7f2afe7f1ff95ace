/*
 * Stores, loads and deletes notification events through Hibernate, running HQL from static string
 * constants whose named parameters are looked up by index in PARAMS. Every method works on the
 * inherited session or Hibernate template, and time values are bound with TimestampUTCUserType.
 * The pending-event lookup switches to a partition-pruning query variant when the superclass
 * reports support, and then binds an extra table-name parameter. The escalation methods touch only
 * rows in ESCALATE status and report their outcome from the affected row count.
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

/**
 * Depends on inherited getSession, getHibernateTemplate, isPartitionPruneAvailable and
 * getTableName.
 */
public class NotificationEventDAOImpl extends DBMetaDataDAOImpl implements NotificationEventDAO {
	
    @Override
    public void saveOrUpdateNotificationEvent(NotificationEvent event) {
        // Hibernate inserts or updates depending on whether the event already carries an
        // identifier.
        getHibernateTemplate().saveOrUpdate(event);
    }

    @Override
    public void deleteNotificationEvent(long notificationEventId) {
        // A bulk HQL delete bypasses the session cache, so an instance of this event already
        // loaded in the session is not marked deleted.
        getSession().createQuery(DELETE_NOTIFICATION_EVENT_BY_ID)
                .setParameter(PARAMS[4], Long.valueOf(notificationEventId))
                .executeUpdate();
    }

    @Override
    public void deleteNotificationEvent(NotificationEvent notificationEvent) {
        // The instance must be one the session can attach, and mapped cascades apply, unlike the
        // bulk delete by id.
        getSession().delete(notificationEvent);        
    }

	@Override
	public List<NotificationEvent> getPendingNotificationEvents(Node node) {
		
	    String queryStr = QUERY_NOTIFICATION_EVENTS_BY_NODE;
	    if (isPartitionPruneAvailable()) {
	        queryStr = QUERY_NOTIFICATION_EVENTS_BY_NODE_USE_PRUNE;
	    }
	    
		Query query = getSession().createQuery(queryStr);
		query.setParameter(PARAMS[9], Long.valueOf(node.getId()));
		query.setParameter(PARAMS[8], new Date(), Hibernate.custom(TimestampUTCUserType.class));
		
        // The check is repeated because the plain query has no table-name parameter, and Hibernate
        // rejects binding an unknown named parameter.
        if (isPartitionPruneAvailable()) {
            query.setParameter(PARAMS[7], getTableName(com.mitebex.apex.model.notifications.NotificationEventImpl.class));
        }
		
		// The cast is unchecked and relies on the query selecting event entities.
		return (List<NotificationEvent>) query.list();
    }
	
    @Override
    public int deleteExpiredNotificationEvents(Date maximumDeliveryDate) {
        Query query = getSession().createQuery(DELETE_EXPIRED_NOTIFICATION_EVENTS);
        query.setParameter(PARAMS[5], maximumDeliveryDate, Hibernate.custom(TimestampUTCUserType.class));
        // Returns the number of rows the bulk delete removed, or zero when none are older than the
        // given date.
        return query.executeUpdate();
    }

    @Override
    public void deleteAllNotificationEvents(long notificationTargetId) {
        Query query = getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_TARGET);
        query.setParameter(PARAMS[0], Long.valueOf(notificationTargetId));
        query.executeUpdate();        
    }
    
    @Override
    public void deleteAllNotificationEventsForEvent(long alertEventId) {
        Query query = getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_EVENT);
        query.setParameter(PARAMS[6], Long.valueOf(alertEventId));
        query.executeUpdate();        
    }

    @Override
    public void deleteAllNotificationEventsForRecipient(Recipient recipient) {
        Query query = getSession().createQuery(DELETE_NOTIFICATION_EVENTS_FOR_RECIPIENT);
        // The Recipient entity is bound directly, so Hibernate compares by its identifier.
        query.setParameter(PARAMS[3], recipient);
        query.executeUpdate();        
    }

    @Override
    public NotificationEvent getNotificationEvent(long notificationEventId) {
        // HibernateTemplate.get returns null rather than throwing when no event has this id.
        return (NotificationEvent) this.getHibernateTemplate().get(NotificationEventImpl.class, Long.valueOf(notificationEventId));        
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getAllNotificationEvents(long alertTargetId) {
        // The query yields ids rather than entities, hence the raw list returned as List<Long>.
        return getSession().createQuery(QUERY_NOTIFICATION_EVENT_IDS_BY_TARGET_NTFN)
            .setParameter(PARAMS[0], Long.valueOf(alertTargetId))
            .list();
    }

    @Override
    public TeamEscalationResult processEscalatedEventNow(long notificationEventId) {
        Query query = getSession().createQuery(UPDATE_ESCLATED_NOTIFICATION_EVENT_TO_NOW);
        query.setParameter(PARAMS[1], new Date(), Hibernate.custom(TimestampUTCUserType.class));
        query.setParameter(PARAMS[0], Long.valueOf(notificationEventId), Hibernate.LONG);
        query.setParameter(PARAMS[2], NotificationEventStatus.ESCALATE,
                Hibernate.custom(NotificationEventStatusUserType.class));
        // Example: one row still in ESCALATE gives count 1 and SUCCESS; a missing event or one
        // whose status has moved on gives 0 and NO_MORE_ESCALATIONS.
        return query.executeUpdate() > 0 ? TeamEscalationResult.SUCCESS : TeamEscalationResult.NO_MORE_ESCALATIONS;
    }
    
    @Override
    public boolean removeEscalatedEvent(long notificationEventId){
        Query query = getSession().createQuery(DELETE_ESCLATED_NOTIFICATION_EVENT);
        query.setParameter(PARAMS[0], Long.valueOf(notificationEventId), Hibernate.LONG);
        query.setParameter(PARAMS[2], NotificationEventStatus.ESCALATE,
                Hibernate.custom(NotificationEventStatusUserType.class));
        // True only if a row with this id was still in ESCALATE status and was deleted.
        if(query.executeUpdate() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /** Masks the character of a single-character string before it is decoded. */
    private static char[] prepare(String value) {
        // toCharArray returns a fresh array, so decode may overwrite it in place.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            // A one-character value is XORed here with 0x1e and then in decode with 101, a
            // combined XOR of 123.
            chars[0] ^= 0x1e;
        }
        return chars;
    }

    /** Decodes a stored string by XORing each character with a repeating five-value key. */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles every five positions; for example, index 7 gives 7 % 5 = 2 and key
            // 14.
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 14;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 30;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    private static final String QUERY_NOTIFICATION_EVENTS_BY_NODE = 
        decode(prepare("")); //$NON-NLS-1$

    /**
     * Static fields initialize in source order, so this must stay below
     * QUERY_NOTIFICATION_EVENTS_BY_NODE, which would otherwise still be null here.
     */
    private static final String QUERY_NOTIFICATION_EVENTS_BY_NODE_USE_PRUNE = 
        QUERY_NOTIFICATION_EVENTS_BY_NODE.replace(
            decode(prepare("")), //$NON-NLS-1$
            decode(prepare(""))); //$NON-NLS-1$
    
    private static final String DELETE_EXPIRED_NOTIFICATION_EVENTS = 
        decode(prepare("")); //$NON-NLS-1$
    
    private static final String DELETE_NOTIFICATION_EVENTS_FOR_TARGET = 
        decode(prepare("")); //$NON-NLS-1$

    private static final String DELETE_NOTIFICATION_EVENT_BY_ID = 
        decode(prepare("")); //$NON-NLS-1$
    
    private static final String DELETE_NOTIFICATION_EVENTS_FOR_RECIPIENT = 
        decode(prepare("")); //$NON-NLS-1$
    
    private static final String DELETE_NOTIFICATION_EVENTS_FOR_EVENT = 
        decode(prepare("")); //$NON-NLS-1$
    
    private static final String QUERY_NOTIFICATION_EVENT_IDS_BY_TARGET_NTFN = 
        decode(prepare("")); //$NON-NLS-1$

    private static final String UPDATE_ESCLATED_NOTIFICATION_EVENT_TO_NOW = 
        decode(prepare("")); //$NON-NLS-1$
    
    private static final String DELETE_ESCLATED_NOTIFICATION_EVENT = 
        decode(prepare("")); //$NON-NLS-1$

    /**
     * Methods bind parameters by position in this array, so reordering entries silently changes
     * which name each query receives; index 0, for example, is used for both target ids and event
     * ids.
     */
    private static final String[] PARAMS = {
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")), //$NON-NLS-1$
        decode(prepare("")) //$NON-NLS-1$
    };
	
}
