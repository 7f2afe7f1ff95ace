/*
 * Declares cluster management: a sorted listing, lookup by name or by string id, create, remove by
 * id or by object, a save that returns a map of string lists, and a name-exists check that takes
 * the cluster id.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.Cluster;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public interface ClusterService {

    SortedSet<Cluster> getClusters();

    Cluster getClusterByName(String name);

    Cluster getClusterById(String clusterId);

    Cluster createCluster();

    void removeCluster(String clusterId);

    void removeCluster(Cluster cluster);

    Map<String, List<String>> saveOrUpdate(Cluster cluster);

    boolean checkIfClusterNameExists(String clusterName, Long clusterId);
}
