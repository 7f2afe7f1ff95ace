/*
 * Cluster persistence: listing, lookup by id or by name, save, merge and removal.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.location.Cluster;
import java.util.List;

public interface ClusterDAO {

    List<Cluster> getClusters();

    Cluster getClusterById(long id);

    Cluster getClusterByName(String name);

    void saveOrUpdate(Cluster domain);

    void removeCluster(Cluster domain);

    Cluster mergeCluster(Cluster domain);

    /**
     * The id is a boxed Long, so callers may pass null.
     */
    boolean checkIfClusterNameExists(String name, Long id);
}
