/*
 * Reads, saves, merges, soft-deletes and checks the names of cluster records through Spring's
 * Hibernate support. The query texts and property name are static constants rebuilt once at class
 * load by decode, so every method uses the same restored strings. Lookups by id go through the
 * Hibernate template, lookups by name through a Criteria on the current session, and the name
 * check runs an HQL query with positional parameters. Methods that write reject null input with
 * application exceptions whose messages are logged through LogProxy.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.ClusterDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.ClusterImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate-backed implementation of {@link ClusterDAO}.
 * 
 */
public class ClusterDAOImpl extends HibernateDaoSupport implements ClusterDAO {

    /** The logProxy. */
    private LogProxy logProxy = new LogProxy(getClass());

    /** The Constant NAME_PROPERTY. */
    private static final String NAME_PROPERTY = decode("");

    /** Finds all Clusters. */
    private static final String QUERY_ALL_CLUSTERS = decode("");

    /** Query to check if the cluster name already exists. */
    private static final String QUERY_CHECK_IF_CLUSTER_NAME_EXISTS = decode("");

    /** Restores a string constant that is stored in scrambled form. */
    private static String decode(String scrambled) {
        // Each character is XORed with a key picked by its index modulo 5, so the keys repeat
        // every five characters; index 7, for example, gives position 2 and key 40. Applying the
        // same XOR again restores the input.
        char[] chars = scrambled.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= scrambleKey(i % 5);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Positions 0 to 3 have their own keys; any other position, which from decode can only be 4,
     * takes the default.
     */
    private static char scrambleKey(int position) {
        switch (position) {
            case 0:
                return 82;
            case 1:
                return 120;
            case 2:
                return 40;
            case 3:
                return 127;
            default:
                return 115;
        }
    }

    @SuppressWarnings("unchecked")
    public List<Cluster> getClusters() {
        // The raw list is cast without a check, so its elements are assumed to be Cluster
        // instances.
        return (List) getHibernateTemplate().find(QUERY_ALL_CLUSTERS);
    }

    public Cluster getClusterById(long id) {
        // The id is boxed because get takes a Serializable key; the result is null when no row
        // exists.
        return (Cluster) getHibernateTemplate().get(ClusterImpl.class, new Long(id));
    }

    public Cluster getClusterByName(String name) {
        // This needs a session bound to the current context, unlike the template-based methods;
        // Hibernate throws if none is bound.
        Criteria criteria = getSessionFactory().getCurrentSession().createCriteria(ClusterImpl.class);
        criteria.add(Restrictions.eq(NAME_PROPERTY, name));
        // Returns null when nothing matches and throws if more than one row matches.
        return (Cluster) criteria.uniqueResult();
    }

    public void saveOrUpdate(Cluster domain) {
        if (domain == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_CLUSTER));
        }
        getHibernateTemplate().saveOrUpdate(domain);
    }

    public void removeCluster(Cluster domain) {
        if (domain == null) {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_REMOVE_CLUSTER));
        }
        // A cluster that still has sites or nodes cannot be removed
        if (domain.getSites().size() > 0) {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_REMOVE_CLUSTER_1));
        }
        // Reached only when no sites remain, so a cluster with both sites and nodes reports the
        // sites message.
        if (domain.getNodes().size() > 0) {
            throw new TelviRoCouldNotRemoveException(getLogProxy().logString(LogMessages.INVALID_REMOVE_CLUSTER_2));
        }

        // The flag is set before the save so the stored state carries it.
        domain.setIsDeleted(true);

        // Soft delete: the cluster is only flagged as deleted and saved
        getHibernateTemplate().saveOrUpdate(domain);

    }

    public Cluster mergeCluster(Cluster domain) {
        if (domain == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_MERGE_CLUSTER));
        }
        // Callers should use the returned persistent instance; the argument itself is not attached
        // to the session.
        return getHibernateTemplate().merge(domain);
    }

    public boolean checkIfClusterNameExists(String name, Long id) {
        // The name is checked before the id, so a call with both invalid reports the name error.
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CLUSTER_NAME));
        }
        if (id == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_CLUSTER_ID));
        }

        // create the query
        Query query = getSession().createQuery(QUERY_CHECK_IF_CLUSTER_NAME_EXISTS);
        // Name goes to position 0 and id to position 1; this order must match the placeholders in
        // the query.
        query.setParameter(0, name);
        query.setParameter(1, id);
        Long result = (Long) query.uniqueResult();
        // the name exists when the count is at least 1
        if (result == null) {
            // A null count is treated as no match.
            return false;
        }
        return (result >= 1);
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}
