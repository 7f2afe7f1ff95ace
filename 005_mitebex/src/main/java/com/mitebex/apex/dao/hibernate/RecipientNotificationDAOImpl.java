/*
 * Reads and writes recipient notification records through Hibernate, using both the template
 * helper and the current session from DBMetaDataDAOImpl. Lookups go by id, by recipient, by
 * subscriptions, by source notification id or by search criteria, and several queries return
 * recipient target names rather than entities. Each of the linked, delinked and delivered lookups
 * runs a person query and then a team query and joins the two name lists. The child count asks the
 * parent class whether partition pruning is available and, from that answer, picks both the query
 * text and its extra parameter.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.RecipientNotificationDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Query;

/**
 * <p>
 * Implements the <code>com.mitebex.apex.dao.RecipientNotificationDAO</code> interface
 * </p>
 */
public class RecipientNotificationDAOImpl 
	extends DBMetaDataDAOImpl implements RecipientNotificationDAO {

	/**
	 * Formats the message text for the invalid-data exceptions thrown when an argument is
	 * rejected.
	 */
	private LogProxy logProxy = new LogProxy(getClass());

	private static final String QUERY_ALL = "from com.mitebex.apex.model.notifications."
			+ "RecipientNotificationImpl as rn ";

	/**
	 * Uses a positional parameter, bound by index 0 with setEntity.
	 */
	private static final String QUERY_BY_RECIPIENT = "from com.mitebex.apex.model.notifications"
			+ ".RecipientNotificationImpl as rn where rn.recipient = ?";

	/**
	 * The named list parameter is never bound to an empty collection, because
	 * getSubscribedNotifications returns before querying in that case.
	 */
	private static final String QUERY_BY_SUBSCRIPTIONS = "from com.mitebex.apex.model.notifications"
			+ ".RecipientNotificationImpl as rn where rn.sourceNotification.relatedSubscription in (:subscriptions)";	
	
	private static final String SELECT_NOTIFICATIONS_BY_RECIPIENT = "select ntfn "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl ntfn " 
			+ " where ntfn.recipient = :recipient";

	private static final String SELECT_NOTIFICATION_IDS_BY_RECIPIENT = "select ntfn.id "
			+ "from com.mitebex.apex.model.notifications.RecipientNotificationImpl ntfn " 
			+ " where ntfn.recipient = :recipient";
	
	/**
	 * Counts the other active notifications under the same parent: the given child is excluded and
	 * only rows flagged 'Y' are counted.
	 */
	private static final String QUERY_ACTIVE_CHILDREN_NOTIFICATION_COUNT =
		" select count(ntfn) " + " from com.mitebex.apex.model.notifications.RecipientNotificationImpl ntfn " + " where ntfn.parent = :parentNotification "
		+ " and ntfn != :notification " + " and ntfn.active = 'Y' ";
	
	/**
	 * Same count, further limited to ids above the value the database function part_prune.pk
	 * returns for the table name bound to rnActivePrune; the function runs in SQL, not in Java.
	 */
	private static final String QUERY_ACTIVE_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE =
		" select count(ntfn) " + " from com.mitebex.apex.model.notifications.RecipientNotificationImpl ntfn " + " where ntfn.parent = :parentNotification "
		+ " and ntfn != :notification " + " and ntfn.active = 'Y' "
		+ " and ntfn.id > part_prune.pk(:rnActivePrune)";

	/**
	 * {@inheritDoc}
	 */
	public RecipientNotification getNotification(long notificationId) {
		// Hibernate get returns null when no row has this id, so callers must handle a null
		// result.
		return (RecipientNotification) getHibernateTemplate().get(RecipientNotificationImpl.class, Long.valueOf(notificationId));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Collection<RecipientNotification> getNotificationsByRecipient(Recipient recipient) {
		// A null recipient is rejected before any session work is done.
		if (recipient == null) {
			throw new TelviRoInvalidDataException(this.getLogProxy()
					.logString(LogMessages.INVALID_RECIPIENT));
		}
		Query query = getSession().createQuery(QUERY_BY_RECIPIENT);
		query.setEntity(0, recipient);
		return query.list();
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<RecipientNotification> getSubscribedNotifications(Collection<Subscription> subscriptions) {
		if (subscriptions == null) {
			throw new TelviRoInvalidDataException(this.getLogProxy()
					.logString(LogMessages.INVALID_SUBSCRIPTION));
		} else if (subscriptions.isEmpty()) {
			// Returning an empty set without querying avoids binding an empty list into the IN
			// clause, which would render as "in ()" in SQL; note that this branch yields a Set
			// while the query branch yields a List.
			return new HashSet<RecipientNotification>();
		} else {
			Query query = getSession().createQuery(QUERY_BY_SUBSCRIPTIONS);
			query.setParameterList("subscriptions", subscriptions);
			return query.list();
		}
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void saveOrUpdateNotification(RecipientNotification n) {
		// Inserts a transient notification or updates a persistent one; the choice is made by
		// Hibernate from the entity's identifier state.
		getHibernateTemplate().saveOrUpdate(n);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public List<Long> findRecipientNotificationIds(String recipientName,
			String processContextId) {
		StringBuffer query = new StringBuffer();
		query.append("select rn.id ");	
		// Querying the RecipientNotification interface makes the HQL polymorphic, so ids from
		// every mapped implementation are returned.
		query.append("from com.mitebex.apex.model.notifications.RecipientNotification as rn ");
		query.append("left outer join  rn.recipient as r ");
		query.append("left outer join  rn.sourceNotification as sn ");
		// Although the joins are outer, these conditions on r and sn drop rows with no recipient
		// or source notification, and only recipients without a device name match.
		query.append("where r.deviceName is null and  r.targetName = ? ");
		query.append("and sn.processContextGuid = ? ");
		List l = (List) getHibernateTemplate().find(query.toString(),
				new Object[] {recipientName, processContextId});	
		// No match yields null rather than an empty list, so callers must null-check; for example,
		// no rows returns null and one id returns a one-element list.
		if (l != null && l.size() >= 1) {
			return l;
		}
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<String> getRelatedRecipients(SourceNotification sourceNotification) {
		StringBuffer query = new StringBuffer();
		query.append("select distinct r.targetName ");	
		query.append("from com.mitebex.apex.model.notifications.RecipientNotificationImpl as p ");
		query.append("left outer join p.recipient as r ");
		query.append("left outer join p.sourceNotification as sn ");
		// Only PERSON and TEAM recipients are kept, and distinct collapses the repeated names that
		// occur when one recipient holds several notifications for the same source.
		query.append("where r.category in ('PERSON','TEAM') and sn.id = ?");
		List l = (List) getHibernateTemplate().find(query.toString(), Long.valueOf(sourceNotification.getId()));
		// Guards against a null result so callers always receive a list.
		if (l == null) {
			l = new ArrayList();
		}
		return l;
	}	

	/**
	 * {@inheritDoc}
	 */
	public boolean isRecipientRelated(String entity, long sourceNotificationId, Recipient recipient) {
		StringBuilder queryString = new StringBuilder();
		queryString.append("select distinct p.recipient ");
		// The entity argument is spliced into the HQL as a class name; it must name a mapped
		// entity that has recipient and sourceNotification properties, or query creation fails.
		queryString.append("from ").append(entity).append(" as p "); 
		queryString.append("left outer join p.sourceNotification as sn ");
		queryString.append("where p.recipient = :recipient ");
		queryString.append("and sn.id = :sourceNotificationId ");
		Query query = getSession().createQuery(queryString.toString());	
		query.setParameter("recipient", recipient);
		query.setParameter("sourceNotificationId", Long.valueOf(sourceNotificationId));
		List l = query.list();
		// Any returned row, even a single one, means the recipient is related.
		if (l.size() == 0) {
			return false;
		} 
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<String> getLinkedRecipients(SourceNotification sourceNotification) {
		StringBuffer query = new StringBuffer();
		query.append("select distinct r.targetName ");	
		query.append("from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as p "); 
		query.append("left outer join p.recipient as r ");
		query.append("left outer join p.sourceNotification as sn ");
		// A person counts as linked while its notification is neither delivered nor delinked.
		query.append("where p.state not in ('DELIVERED', 'DELINKED') and sn.id = ?");
		List persons = (List) getHibernateTemplate().find(query.toString(), 
				Long.valueOf(sourceNotification.getId()));
		if (persons == null) {
			persons = new ArrayList();
		}
		query = new StringBuffer();
		query.append("select distinct r.targetName ");	
		query.append("from com.mitebex.apex.model.notifications.team.TeamNotificationImpl as t ");
		query.append("left outer join t.recipient as r ");
		query.append("left outer join t.sourceNotification as sn ");
		// Teams are excluded only when delinked, so delivered teams still count as linked; dynamic
		// teams are always left out.
		query.append("where t.state != 'DELINKED' and r.category != 'DYNAMIC_TEAM' and sn.id = ?");
		List groups = (List) getHibernateTemplate().find(query.toString(), 
				Long.valueOf(sourceNotification.getId()));
		if (groups == null) {
			groups = new ArrayList();
		}
		// Team names are appended after person names. Distinct applies within each query only, so
		// a person named "ops" and a team named "ops" both appear in the result.
		persons.addAll(groups);
		return persons;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<String> getDelinkedRecipients(SourceNotification sourceNotification) {
		StringBuffer query = new StringBuffer();
		query.append("select distinct r.targetName ");	
		query.append("from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as p "); 
		query.append("left outer join p.recipient as r ");
		query.append("left outer join p.sourceNotification as sn ");
		// Person names whose notification for this source is in the DELINKED state.
		query.append("where p.state = 'DELINKED' and sn.id = ?");
		List persons = (List) getHibernateTemplate().find(query.toString(), 
				Long.valueOf(sourceNotification.getId()));
		if (persons == null) {
			persons = new ArrayList();
		}
		query = new StringBuffer();
		query.append("select distinct r.targetName ");	
		query.append("from com.mitebex.apex.model.notifications.team.TeamNotificationImpl as t ");
		query.append("left outer join t.recipient as r ");
		query.append("left outer join t.sourceNotification as sn ");
		// Unlike the linked query, this team query applies no category filter, so dynamic teams
		// are included.
		query.append("where t.state = 'DELINKED' and sn.id = ?");
		List groups = (List) getHibernateTemplate().find(query.toString(), 
				Long.valueOf(sourceNotification.getId()));
		if (groups == null) {
			groups = new ArrayList();
		}
		// Duplicates across the person and team lists are kept, as in getLinkedRecipients.
		persons.addAll(groups);
		return persons;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<String> getDeliveredRecipients(SourceNotification sourceNotification) {
		StringBuffer query = new StringBuffer();
		query.append("select distinct r.targetName ");	
		query.append("from com.mitebex.apex.model.notifications.person.PersonNotificationImpl as p "); 
		query.append("left outer join p.recipient as r ");
		query.append("left outer join p.sourceNotification as sn ");
		// Person names whose notification for this source has reached the DELIVERED state.
		query.append("where p.state = 'DELIVERED' and sn.id = ?");
		List<String> persons = (List) getHibernateTemplate().find(query.toString(), 
				Long.valueOf(sourceNotification.getId()));
		if (persons == null) {
			persons = new ArrayList<String>();
		}
		query = new StringBuffer();
		query.append("select distinct r.targetName ");	
		query.append("from com.mitebex.apex.model.notifications.team.TeamNotificationImpl as t ");
		query.append("left outer join t.recipient as r ");
		query.append("left outer join t.sourceNotification as sn ");
		query.append("where t.state = 'DELIVERED' and sn.id = ?");
		List<String> groups = (List) getHibernateTemplate().find(query.toString(), 
				Long.valueOf(sourceNotification.getId()));
		if (groups == null) {
			groups = new ArrayList<String>();
		}
		// The returned list holds the person names followed by the delivered team names.
		persons.addAll(groups);
		return persons;
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public Collection<RecipientNotification> findNotifications(SearchCriteria criteria) {
        // A null or empty criteria object is an error; isEmpty is checked before hasCriterion, so
        // hasCriterion is never called on null.
        if (criteria == null || criteria.isEmpty()) {
            throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_CRI));
        } else if (criteria.hasCriterion()) {
            HibernateQueryUtil queryUtil = 
                new HibernateQueryUtil(RecipientNotificationImpl.class, getSession());
            // Adds the criteria's restrictions as a conjunction on RecipientNotificationImpl
            // before the list is run.
            queryUtil.and(criteria);
            return queryUtil.list();
        } else {
            // Criteria that are not empty but hold no criterion give an empty result without a
            // query.
            return new ArrayList<RecipientNotification>();
        }
    }

	/**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	public List<RecipientNotification> retrieveRelatedNotifications(Recipient recipient) {
		
		Query query = getSession().createQuery(SELECT_NOTIFICATIONS_BY_RECIPIENT);
		query.setParameter("recipient", recipient);
		List<RecipientNotification> notifications = query.list();
		// Ensures a non-null list is returned even when the query result is null.
		if (notifications == null) {
			notifications = new ArrayList<RecipientNotification>();
		}
		
		return notifications;
	}

    /**
     * {@inheritDoc}
     */
    public int countActiveChildrenNotifications(Notification childNotification, Notification parentNotification) {
    	// The prune check is made twice below; both calls must agree, or the query text and its
    	// bound parameters fall out of step.
    	String strQuery = QUERY_ACTIVE_CHILDREN_NOTIFICATION_COUNT;
    	//Modify count query if partition prune is available
    	if (isPartitionPruneAvailable())
    	{
    		strQuery = QUERY_ACTIVE_CHILDREN_NOTIFICATION_COUNT_USE_PRUNE;    		
    	}
        Query query = getSession().createQuery(strQuery);
        query.setParameter("notification", childNotification);
        query.setParameter("parentNotification", parentNotification);
    	if (isPartitionPruneAvailable())
    	{
    		// Binds the mapped table name of RecipientNotificationImpl, which the pruning function
    		// takes as its argument.
    		query.setParameter("rnActivePrune", getTableName(RecipientNotificationImpl.class));
    	}        
        // An HQL count yields a Long, which is narrowed here to int.
        return ((Long)query.uniqueResult()).intValue();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	public List<Long> getNotificationIdsByRecipient(Recipient recipient) {
		
		// Selects only ids, so no notification entities are loaded into the session.
		Query query = getSession().createQuery(SELECT_NOTIFICATION_IDS_BY_RECIPIENT);
		query.setParameter("recipient", recipient);
		
		return query.list();
	}

    /**
     * get the log proxy.
     * 
     * @return log proxy
     */
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
}
