package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.ClusterDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Cluster;
import com.mitebex.apex.model.location.ClusterImpl;
import com.mitebex.apex.model.location.ClusterType;
import com.mitebex.apex.services.view.ClusterService;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 *
 * <p>
 * This class represents a cluster service object.
 * </p>
 */
public class ClusterServiceImpl extends TelviRoObject implements
		ClusterService {

    /**
     * The data access object to use for getting and saving cluster information.
     */
    private ClusterDAO clusterDAO;

    /**
     * {@inheritDoc}
     */
    @Override
    public SortedSet<Cluster> getClusters() {
        // The DAO list is copied into a TreeSet, so the result follows the clusters' natural
        // ordering, and clusters that compare as equal appear only once.
        List<Cluster> clusters = getClusterDAO().getClusters();
        return new TreeSet<Cluster>(clusters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cluster getClusterByName(String name) {
        return getClusterDAO().getClusterByName(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cluster getClusterById(String clusterId) {
        // The id must be a decimal long. Null or non-numeric text throws NumberFormatException
        // before the DAO is called.
        return getClusterDAO().getClusterById(Long.parseLong(clusterId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cluster createCluster() {
        // This builds the cluster in memory only and makes no DAO call. Every new cluster starts
        // as PUBLIC.
        Cluster cluster = new ClusterImpl();
        cluster.setType(ClusterType.PUBLIC);

        return cluster;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCluster(String clusterId) {
        // The id is parsed the same way as in getClusterById.
        Cluster clusterToRemove = getClusterDAO().getClusterById(Long.parseLong(clusterId));
        getClusterDAO().removeCluster(clusterToRemove);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCluster(Cluster cluster) {
        // A null cluster is rejected before any DAO call.
        if (cluster == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.CLUSTER_NULL_REMOVE));
        }
        // Don't assume that the cluster passed in is in the persisted state; merge it first
        Cluster persistedCluster = getClusterDAO().mergeCluster(cluster);
        // before removing the persisted cluster, strip it of its node collection
        persistedCluster.purgeNodes();
        getClusterDAO().removeCluster(persistedCluster);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, List<String>> saveOrUpdate(Cluster cluster) {
        getClusterDAO().saveOrUpdate(cluster);
        // Always returns null, whatever the DAO does.
        return null;
    }

    /**
     * @return the clusterDAO
     */
    public ClusterDAO getClusterDAO() {
        return clusterDAO;
    }

    /**
     * @param clusterDAO the clusterDAO to set
     */
    public void setClusterDAO(ClusterDAO clusterDAO) {
        this.clusterDAO = clusterDAO;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.services.view.ClusterService#checkIfClusterNameExists(java.lang.String, java.lang.Long)
     */
    @Override
    public boolean checkIfClusterNameExists(String clusterName, Long clusterId) {
        return getClusterDAO().checkIfClusterNameExists(clusterName, clusterId);
    }

}
