/*
 * Reads and saves source notifications and the recipient notifications tied to them, using
 * HibernateTemplate and HQL on the current session. Recipient lookups go either through
 * RecipientNotificationImpl rows or through membership in a source notification's recipients
 * collection. The subscription and active lookups skip notifications in the COMPLETE state.
 * getActiveSourceNotifications also walks each notification's child tree so the lazy children are
 * loaded before the list is returned. getRelatedRecipientNotificationIds builds its HQL with one
 * placeholder for each recipient name.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SourceNotificationDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotificationState;
import com.mitebex.apex.model.process.TelviRoProcess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SourceNotificationDAOImpl extends HibernateDaoSupport implements SourceNotificationDAO 
{
    /**
     * Finds source notifications through the RecipientNotificationImpl rows that point at the
     * recipient.
     */
    private static final String QUERY_BY_RECIPIENT = "select rn.sourceNotification from com.mitebex.apex.model.notifications.RecipientNotificationImpl as rn where rn.recipient = :recipient";
    
    /**
     * Finds source notifications whose own recipients collection contains the recipient, whether
     * or not a RecipientNotificationImpl row exists.
     */
    private static final String QUERY_BY_LINKED_RECIPIENT = "select sn from com.mitebex.apex.model.notifications.source.SourceNotificationImpl as sn where :recipient in  elements(sn.recipients)";
    
	public SourceNotification getNotification(long notificationId)
	{
		// Returns null when no SourceNotificationImpl has this id.
		return (SourceNotification)getHibernateTemplate().get(SourceNotificationImpl.class, notificationId);
	}

	
	public Collection<SourceNotification> getNotificationsByRecipient(Recipient recipient) {
	    
	    // Guarded because binding a null entity to the named parameter would not express a
	    // meaningful query.
	    if ( recipient == null )
	    {
	        throw new TelviRoInvalidDataException("Cannot query on a NULL Recipient.");
	    }
	    
	    return getHibernateTemplate().findByNamedParam(QUERY_BY_RECIPIENT, "recipient", recipient);
	}
	
	public Collection<SourceNotification> getNotificationsWithLinkedRecipient(Recipient recipient) {
	    
	    if ( recipient == null )
	    {
	        throw new TelviRoInvalidDataException("Cannot query on a NULL Recipient.");
	    }
	    
	    return getHibernateTemplate().findByNamedParam(QUERY_BY_LINKED_RECIPIENT, "recipient", recipient);
	}	
	
	public void saveOrUpdateNotification(SourceNotification n)
	{
		getHibernateTemplate().saveOrUpdate(n);
	}


    /**
     * The state is compared to the literal 'COMPLETE' in the HQL, while the subscription id is
     * bound positionally.
     */
    public List<SourceNotification> getSourceNotificationBySubscriptionId(long subscriptionId) {
        // Query for notifications in non complete state
        List<SourceNotification> sns = getHibernateTemplate().find("from com.mitebex.apex.model.notifications.source.SourceNotification as sn where sn.relatedSubscription.id = ? and sn.state != 'COMPLETE'", subscriptionId); 
        return sns;
    }


    public List<SourceNotification> getActiveSourceNotifications() {
        // Here the excluded state is bound as the string form of SourceNotificationState.COMPLETE.
        List<SourceNotification> l = 
            getHibernateTemplate().find("from com.mitebex.apex.model.notifications.source.SourceNotification as sn where sn.state != ?", SourceNotificationState.COMPLETE.toString());
        
        // do lazy load
        for (SourceNotification sn : l)
        {
            // Iterating the children touches each lazy child collection while the session is open,
            // so it is loaded before the list reaches callers.
            Iterator<Notification> childrenIter = sn.getChildrenIterator();
            while (childrenIter.hasNext())
            {
                loadNotification(childrenIter.next());
            }
        }
        
        return l;
    }
    
    /**
     * Recurses depth first through every descendant. It only iterates, and the sole purpose is to
     * force the lazy collections to load.
     */
    private void loadNotification(Notification n)
    {
        Iterator<Notification> childrenIter = n.getChildrenIterator();
        while (childrenIter.hasNext())
        {
            loadNotification(childrenIter.next());
        }
    }

    public List<SourceNotification> getRelatedSourceNotifications(TelviRoProcess process) {
        // process must be non-null because its id is read. distinct removes repeated rows from the
        // join.
        List l = getHibernateTemplate().find("select distinct sn from com.mitebex.apex.model.notifications.source.SourceNotification as sn where sn.process.id = ?", process.getId());
        if ( l == null ) l = new ArrayList<SourceNotification>();
        return l;
    }

    /**
     * Parameters fill paramList in order: one slot per recipient name, then the notification id in
     * the last slot.
     */
    public List<Long> getRelatedRecipientNotificationIds(long notificationId,
                                                       List<String> recipients)
    {
        List l;
        // recipient names are bound first, the notification id last
        Object[] paramList = new Object[recipients.size() + 1];
        int paramIndex = 0;

        StringBuffer queryBuf = new StringBuffer();
        queryBuf.append("select distinct rn.id \n");
        queryBuf.append("from com.mitebex.apex.model.notifications.RecipientNotification as rn \n"); 
        queryBuf.append("left outer join rn.sourceNotification as sn \n");
        queryBuf.append("left outer join rn.recipient as r \n");
        queryBuf.append("where rn.category in ('PERSON','TEAM','GROUP') ");
        // With no recipients the IN clause is skipped, and paramList holds only the id. For
        // example, ["a", "b"] builds "in ( ?,?)" with params [a, b, id].
        if ( recipients.size()> 0)
        {
            queryBuf.append("and r.targetName in ( ");
            for (String recipient : recipients)
            {
                queryBuf.append("?");
                paramList[paramIndex++] = recipient;
                queryBuf.append(",");
            }
            // Removes the trailing comma left by the loop above.
            queryBuf.deleteCharAt(queryBuf.length() - 1);
            queryBuf.append(")");
        }
         queryBuf.append(" and sn.id = ? ");
         // paramIndex now equals recipients.size(), which is the last slot of the array.
         paramList[paramIndex] = new Long(notificationId);
         
         l = getHibernateTemplate().find(queryBuf.toString(), paramList);
        
        if ( l == null ) l = new ArrayList<Long>();
        return l;
    }
    
    @SuppressWarnings("unchecked")   // ok for list return
    public List<Long> getRecipientNotificationIds(long sourceNotificationId, Recipient recipient)
    {
        final String QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT = 
            "select rn.id from com.mitebex.apex.model.notifications.RecipientNotificationImpl as rn where " +
            "rn.sourceNotification.id = :sourceNotificationId  and  rn.recipient = :recipient ";
        
        Query query = this.getSession().createQuery(QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT);
        // Named parameters, so the binding order here does not matter.
        query.setParameter("recipient", recipient);
        query.setParameter("sourceNotificationId", sourceNotificationId);
        
        return query.list();
    }
    
    @SuppressWarnings("unchecked")   // ok for list return
    public List<Long> getSourceNotificationIdsByEventId(long eventId)
    {
        final String QUERY_SOURCE_NOTIFICATION_BY_EVENT = 
            "select sn.id from com.mitebex.apex.model.notifications.source.SourceNotificationImpl sn where " +
            "sn.event.id = :eventId ";
        
        Query query = this.getSession().createQuery(QUERY_SOURCE_NOTIFICATION_BY_EVENT);
        // Returns the ids of source notifications raised by this event; an event with none gives
        // an empty list.
        query.setParameter("eventId", eventId);
        
        return query.list();
    }
    
    
}
