/*
 * Reads and writes source notifications through Spring's Hibernate support: lookup by id, finder
 * queries keyed by recipient, subscription, process, event or a state value, and a save-or-update.
 * Every query text and parameter name comes from the decoded string constants built once at class
 * load; apart from those constants the methods share no state. getActiveSourceNotifications also
 * walks each result's child tree before returning. getRelatedRecipientNotificationIds assembles
 * its query from fragments plus one positional placeholder per task definition name.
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

/**
 *
 * Implementation class of the SourceNotificationDAO.
 *
 */
public class SourceNotificationDAOImpl extends HibernateDaoSupport implements SourceNotificationDAO {

    /**
     * Decoded during static initialization, so they are ready before any instance method runs.
     */
    private static final String QUERY_BY_RECIPIENT = decode("");
    private static final String QUERY_BY_LINKED_RECIPIENT = decode("");
    private static final String QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT = decode("");
    private static final String QUERY_SOURCE_NOTIFICATION_BY_EVENT = decode("");

    /**
     * Index 0 is the null-recipient error message, 1 to 3 are named-parameter names, 4 to 6 are
     * whole positional queries, and 7 to 9 and 11 to 14 are fragments of one assembled query.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Decodes a stored string by XOR-ing each character with a repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the position modulo 5, so index 5 reuses the key of index 0; XOR
            // with the same key is its own inverse.
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded texts share one object.
        return new String(chars).intern();
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.SourceNotificationDAO#getNotification(long)
     */
    @Override
    public SourceNotification getNotification(long notificationId) {
        // HibernateTemplate.get returns null when no row has this id rather than throwing.
        return (SourceNotification) this.getHibernateTemplate().get(SourceNotificationImpl.class,
                Long.valueOf(notificationId));
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.SourceNotificationDAO#getNotificationsByRecipient(com.mitebex.apex.model.Recipient)
     */
    @Override
    public Collection<SourceNotification> getNotificationsByRecipient(Recipient recipient) {
        // A null recipient is rejected before any query runs, using the shared message.
        if (recipient == null) {
            throw new TelviRoInvalidDataException(STRINGS[0]);
        }
        // The raw List cast satisfies the Collection return type; element types are not checked.
        return (List) this.getHibernateTemplate().findByNamedParam(QUERY_BY_RECIPIENT,
                STRINGS[1], recipient);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.SourceNotificationDAO#getNotificationsWithLinkedRecipient(com.mitebex.apex.model.Recipient)
     */
    @Override
    public Collection<SourceNotification> getNotificationsWithLinkedRecipient(Recipient recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidDataException(STRINGS[0]);
        }

        // Binds the recipient under the same parameter name as the by-recipient query; only the
        // query text differs.
        return (List) this.getHibernateTemplate().findByNamedParam(QUERY_BY_LINKED_RECIPIENT,
                STRINGS[1], recipient);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.dao.SourceNotificationDAO#saveOrUpdateNotification(com.mitebex.apex.model.notifications.source.SourceNotification)
     */
    @Override
    public void saveOrUpdateNotification(SourceNotification notification) {
        // Hibernate inserts a transient instance and updates one that already has an identifier.
        this.getHibernateTemplate().saveOrUpdate(notification);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SourceNotification> getSourceNotificationBySubscriptionId(long subscriptionId) {
        return (List) this.getHibernateTemplate().find(STRINGS[5], Long.valueOf(subscriptionId));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SourceNotification> getActiveSourceNotifications() {
        // The state's toString value is the only positional parameter.
        List results =
                this.getHibernateTemplate().find(
                        STRINGS[6],
                        SourceNotificationState.COMPLETE.toString());
        // Each top-level result's children are descended so the whole tree is reached before the
        // list is returned.
        for (SourceNotification notification : (List<SourceNotification>) results) {
            for (Iterator<Notification> i = notification.getChildrenIterator(); i.hasNext();) {
                loadNotification(i.next());
            }
        }
        
        return results;
    }

    /**
     * Recursively walk the tree, loading all the children of the notification.
     */
    private void loadNotification(Notification notification) {
        // Nothing is done with a node except reaching its children, so the effect is only the
        // traversal; recursion depth equals tree depth.
        for (Iterator<Notification> i = notification.getChildrenIterator(); i.hasNext();) {
            loadNotification(i.next());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SourceNotification> getRelatedSourceNotifications(TelviRoProcess process) {
        // The process must be non-null, since its id is read to fill the single placeholder.
        List<SourceNotification> results =
                (List) this.getHibernateTemplate().find(
                        STRINGS[4], Long.valueOf(process.getId()));

        // Guards against a null result so callers always get a list.
        if (results == null) {
            return new ArrayList<SourceNotification>();
        }

        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getRelatedRecipientNotificationIds(long sourceNotificationId, List<String> taskDefinitionNames) {
        // Values are positional, so the id must stay first, followed by the names in placeholder
        // order.
        List<Object> parms = new ArrayList<Object>();
        parms.add(Long.valueOf(sourceNotificationId));
        
        StringBuffer query = new StringBuffer();
        query.append(STRINGS[9]);
        query.append(STRINGS[12]);
        query.append( STRINGS[8] );
        query.append(STRINGS[7] );
        query.append ( STRINGS[13]);
        query.append(STRINGS[11]);
        
        // An empty list adds no clause and binds only the id; a null list fails here on size().
        if (taskDefinitionNames.size() > 0) {
            query.append(STRINGS[14]);
            for (String taskDefinitionName : taskDefinitionNames) {
                query.append("?,");
                parms.add(taskDefinitionName);
            }
            // Removes the trailing comma, for example names a and b give "?,?," then "?,?" with
            // parms [id, a, b].
            query.deleteCharAt(query.length() - 1);
            query.append("");
        }
        
        // The array's order supplies the positional values in the order the placeholders appear.
        List<Long> results = (List) this.getHibernateTemplate().find(query.toString(), parms.toArray());

        if (results == null) {
            return new ArrayList<Long>();
        }
        
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getRecipientNotificationIds(long sourceNotificationId, Recipient recipient) {
        // Uses the DAO's session directly instead of a template callback; parameters are bound by
        // name, so their order does not matter.
        Query query = this.getSession().createQuery(QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT);
        query.setParameter(STRINGS[1], recipient);
        query.setParameter(STRINGS[3], Long.valueOf(sourceNotificationId));
        return query.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getSourceNotificationIdsByEventId(long eventId) {
        Query query = this.getSession().createQuery(QUERY_SOURCE_NOTIFICATION_BY_EVENT);
        // The event id is bound under the parameter name at index 2.
        query.setParameter(STRINGS[2], Long.valueOf(eventId));
        return query.list();
    }
}
