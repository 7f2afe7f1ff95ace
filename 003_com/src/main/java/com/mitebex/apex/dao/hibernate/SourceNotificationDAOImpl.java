/*
 * Reads and saves source notifications through Spring's HibernateTemplate and the current
 * Hibernate session, and looks up the ids of linked recipient notifications. Most lookups are HQL,
 * either held in constants or built at call time, and one is native SQL whose column is mapped
 * back to Long ids. The methods keep no state of their own beyond what HibernateDaoSupport holds,
 * and no call depends on another having been made first.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.SourceNotificationDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotificationImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.type.LongType;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SourceNotificationDAOImpl extends HibernateDaoSupport implements SourceNotificationDAO
{
    /**
     * Matches notifications whose recipients collection contains the given recipient; elements()
     * lets the membership test run against a mapped collection.
     */
    private static final String QUERY_BY_LINKED_RECIPIENT =
        "select sn from com.mitebex.apex.model.notifications.source.SourceNotificationImpl as sn"
            + " where :recipient in  elements(sn.recipients)";

    /**
     * Returns only ids, not entities, for one source notification and one recipient id.
     */
    private static final String QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT =
        "select rn.id "
        + "from com.mitebex.apex.model.notifications.RecipientNotificationImpl as rn "
        + "where rn.sourceNotification.id = :sourceNotificationId "
        + " and  rn.recipientId = :recipientId ";

    private static final String QUERY_SOURCE_NOTIFICATION_BY_EVENT =
        "select sn.id "
        + "from " + SourceNotificationImpl.class.getName() + " sn "
        + "where sn.event.id = :eventId ";

    /**
     * Uses table and column names rather than mapped properties; addScalar in
     * getByEventIdResponseScript relies on the selected column being named ntfn_id.
     */
    private static final String QUERY_SOURCE_NOTIFICATION_BY_EVENT_RESPONSE_SCRIPT = ""
        + "select n.ntfn_id \n"
        + "from SNS s \n"
        + "  inner join NTFN n on n.ntfn_id = s.ntfn_id \n"
        + "  inner join SCR scr on scr.id = s.response_scr_id \n"
        + "where n.ev_id = :eventId and scr.name = :responseScriptName ";

    /**
     * {@inheritDoc}
     */
    @Override
    public SourceNotification getNotification(long notificationId)
    {
        // HibernateTemplate.get returns null when no row has this id rather than throwing.
        return (SourceNotification) getHibernateTemplate().get(SourceNotificationImpl.class, new Long(notificationId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<SourceNotification> getNotificationsWithLinkedRecipient(Recipient recipient)
    {
        // Fails early with the module's own exception instead of handing null to the query.
        if (recipient == null)
        {
            throw new TelviRoInvalidDataException("Cannot query on a NULL Recipient.");
        }
        return getHibernateTemplate().findByNamedParam(
            QUERY_BY_LINKED_RECIPIENT, "recipient", recipient);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveOrUpdateNotification(SourceNotification n)
    {
        getHibernateTemplate().saveOrUpdate(n);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mitebex.apex.dao.SourceNotificationDAO#getSourceNotificationBySubscriptionId
     * (long)
     */
    @Override
    public List<SourceNotification> getSourceNotificationBySubscriptionId(long subscriptionId)
    {
        // Leaves out notifications whose state is COMPLETE; the single positional parameter is
        // bound to the subscription id.
        List<SourceNotification> sns
            = getHibernateTemplate().find(
                "from com.mitebex.apex.model.notifications.source.SourceNotification"
                + " as sn where sn.relatedSubscription.id = ? and sn.state != 'COMPLETE'",
                new Long(subscriptionId));
        return sns;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mitebex.apex.dao.SourceNotificationDAO#getRelatedRecipientNotificationIds
     * (long, java.util.List)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getRelatedRecipientNotificationIds(long notificationId,
                                                         List<String> recipients)
    {
        // positional parameters, in the order their placeholders appear in the query
        List<Object> paramList = new ArrayList<Object>();

        StringBuffer queryBuf = new StringBuffer();
        queryBuf.append("select distinct rn.id \n");
        queryBuf.append("from com.mitebex.apex.model.notifications.RecipientNotification as rn \n");
        queryBuf.append("left outer join rn.sourceNotification as sn, RecipientImpl r \n");
        // Only the PERSON, TEAM and GROUP categories count, and the join to RecipientImpl by id
        // lets the filter below match on target name.
        queryBuf.append("where rn.recipientId = r.id and rn.category in ('PERSON','TEAM','GROUP') ");
        // With an empty list the name filter is left out entirely, so every recipient notification
        // of that source notification in those categories is returned; an empty "in ()" would not
        // be valid HQL.
        if (recipients.size() > 0)
        {
            queryBuf.append("and r.targetName in ( ");

            // Each name gets its own placeholder and is bound as a parameter, so no value is
            // pasted into the query text; for ["a","b"] the clause becomes "in ( ?,?)" and
            // paramList holds "a","b".
            for (String recipient : recipients)
            {
                queryBuf.append("?");
                paramList.add(recipient);
                queryBuf.append(",");
            }
            // consume last ","
            queryBuf.deleteCharAt(queryBuf.length() - 1);
            queryBuf.append(")");
        }
        // Appended last so that the notification id is the final positional parameter, which
        // matches its place at the end of paramList.
        queryBuf.append(" and sn.id = ? ");
        paramList.add(new Long(notificationId));

        List l = getHibernateTemplate().find(queryBuf.toString(), paramList.toArray());

        // Guarantees callers a non-null list even if the template returns null.
        if (l == null)
        {
            l = new ArrayList<Long>();
        }
        return l;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.mitebex.apex.dao.SourceNotificationDAO#getRecipientNotificationIds(long,
     * com.mitebex.apex.model.Recipient)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getRecipientNotificationIds(long sourceNotificationId, Recipient recipient)
    {
        // Works on the session directly rather than through the template; recipient must not be
        // null because its id is read here.
        Query query = getSession().createQuery(QUERY_NOTIFICATIONS_FOR_SOURCE_NOTIFICATION_RECIPIENT);
        query.setParameter("recipientId", recipient.getId());
        query.setParameter("sourceNotificationId", sourceNotificationId);
        return query.list();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getSourceNotificationIdsByEventId(long eventId)
    {
        Query query = getSession().createQuery(QUERY_SOURCE_NOTIFICATION_BY_EVENT);
        query.setParameter("eventId", eventId);
        return query.list();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Long> getByEventIdResponseScript(long eventId,
        String responseScriptName)
    {
        SQLQuery query = getSession().createSQLQuery(
                QUERY_SOURCE_NOTIFICATION_BY_EVENT_RESPONSE_SCRIPT);
        query.setParameter("eventId", eventId);
        query.setParameter("responseScriptName", responseScriptName);
        // Declares the column type so the rows come back as Long values rather than whatever
        // numeric type the driver picks.
        query.addScalar("ntfn_id", LongType.INSTANCE);
        return query.list();
    }
}
