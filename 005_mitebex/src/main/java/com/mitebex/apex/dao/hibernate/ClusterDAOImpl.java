/*
 * Manages clusters through Hibernate: loading all of them, by id or by name, saving, merging, soft
 * removal, and a duplicate-name check. Invalid input is rejected with exceptions whose text comes
 * from LogMessages keys formatted by the class's LogProxy.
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
 * Hibernate implementation of the ClusterDAO interface.
 *
 * @see ClusterDAO
 */
public class ClusterDAOImpl extends HibernateDaoSupport implements ClusterDAO {

    private LogProxy                logProxy	= new LogProxy(this.getClass());

    /**
     * Counts clusters whose name matches the given one, ignoring case, while leaving out the
     * cluster with the given id.
     */
    private static final String QUERY_CHECK_IF_CLUSTER_NAME_EXISTS =
         " select count(cluster) "
             + " from com.mitebex.apex.model.location.Cluster as cluster "
             + " where lower(cluster.name) = lower(?) "
             + " and cluster.id != ? ";

    private static final String QUERY_ALL_CLUSTERS = "from com.mitebex.apex.model.location.Cluster cluster";

    /**
     * @see ClusterDAO#getClusters()
     */
    @SuppressWarnings("unchecked")
    public List<Cluster> getClusters() {

        return this.getHibernateTemplate().find(ClusterDAOImpl.QUERY_ALL_CLUSTERS);
    }

    /**
     * @see ClusterDAO#getClusterById(long)
     */
    public Cluster getClusterById(long clusterId) {

        // Loads the ClusterImpl mapping. HibernateTemplate.get returns null when no row has that
        // id.
        return (Cluster)this.getHibernateTemplate().get(ClusterImpl.class, new Long(clusterId));
    }


    /**
     * @see ClusterDAO#getClusterByName(String)
     */
    public Cluster getClusterByName(String name) {
        // Matches the name exactly on ClusterImpl. uniqueResult returns null when nothing matches
        // and throws when more than one row matches.
        Criteria crit = this.getSessionFactory().getCurrentSession().createCriteria(ClusterImpl.class);
        crit.add(Restrictions.eq("name",name));

        return (Cluster)crit.uniqueResult();
    }

    /**
     * @see ClusterDAO#saveOrUpdate(Cluster)
     */
    public void saveOrUpdate( Cluster cluster ) {

        if ( null == cluster ) {
            throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.INVALID_CLUSTER));
        } else {
            this.getHibernateTemplate().saveOrUpdate(cluster);
        }
    }

    /**
     * @see ClusterDAO#removeCluster(Cluster)
     */
    public void removeCluster(Cluster cluster) {

        if ( null == cluster ) {
            // Fails before the site and node checks, which would otherwise dereference the null.
            throw new TelviRoCouldNotRemoveException(this.getLogProxy().logString(LogMessages.INVALID_REMOVE_CLUSTER));
        }

        // A cluster that still has sites or nodes cannot be removed
        if ( cluster.getSites().size() > 0 ) {
            // Sites are checked before nodes, so a cluster that has both reports the site message.
            throw new TelviRoCouldNotRemoveException( this.getLogProxy().logString(LogMessages.INVALID_REMOVE_CLUSTER_1));
        }
        else if ( cluster.getNodes().size() > 0 ) {
            throw new TelviRoCouldNotRemoveException( this.getLogProxy().logString(LogMessages.INVALID_REMOVE_CLUSTER_2));
        } else {
            // Soft removal: the row stays and is only flagged as deleted.
            cluster.setIsDeleted( true );
            this.getHibernateTemplate().saveOrUpdate(cluster);
        }
    }

    /**
     * @see ClusterDAO#mergeCluster(Cluster)
     */
    public Cluster mergeCluster(Cluster unpersistedCluster) {

        if ( null == unpersistedCluster ) {
            throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.INVALID_MERGE_CLUSTER));
        }
        // Hibernate merge returns the persistent copy, and the argument stays detached, so callers
        // should keep the returned object.
        return (Cluster)this.getHibernateTemplate().merge(unpersistedCluster);
    }

    /**
     * @see ClusterDAO#checkIfClusterNameExists(String, Long)
     */
    public boolean checkIfClusterNameExists(String clusterName, Long clusterId) {

    	
        if ( StringUtility.isEmptyString(clusterName) ) {
            throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_CLUSTER_NAME));
        }

        if ( null == clusterId ) {
            throw new TelviRoInvalidDataException( this.getLogProxy().logString(LogMessages.INVALID_CLUSTER_ID));
        }

        Query query = this.getSession().createQuery(ClusterDAOImpl.QUERY_CHECK_IF_CLUSTER_NAME_EXISTS);
        query.setParameter(0, clusterName);
        // Excluding this id lets a cluster keep its own name when it is saved again. An id that
        // matches no cluster checks the name against all of them.
        query.setParameter(1, clusterId);

        Long result = (Long) query.uniqueResult();

        // A null count is treated as no duplicate. Any count of one or more means the name is
        // taken.
        if ( null == result ) {
            return false;

        } else if ( result >= 1 ) {
            return true;

        } else {
            return false;
        }
    }

    private LogProxy getLogProxy() {
        return this.logProxy;
    }

}
