/*
 * Defines a named, typed cluster with a status, which groups nodes and is linked to sites. It is
 * ordered through Comparable and persisted as a durable model object.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.DurableModelObject;
import com.mitebex.apex.model.Status;

import java.util.Set;

public interface Cluster extends Comparable, DurableModelObject {
  long getId();

  void setId(long id);

  String getName();

  void setName(String name);

  String getDescription();

  void setDescription(String description);

  Status getStatus();

  void setStatus(Status status);

  ClusterType getType();

  void setType(ClusterType type);

  Set<Node> getNodes();

  void setNodes(Set<Node> nodes);

  /**
   * In ClusterImpl, each node is detached through orphanFromCluster and then removed; a null or
   * empty node set is left as it is.
   */
  void purgeNodes();

  void addNode(Node node);

  void removeNode(Node node);

  Set<Site> getSites();

  void setSites(Set<Site> sites);

  void addSite(Site site);

  void removeSite(Site site);
}
