/*
 * Holds a cluster's name, description, status, type, and its node and site sets, with length
 * checks on the text setters and soft deletion through a deleted-id marker. Nodes are linked both
 * ways: purgeNodes clears each node's cluster before dropping it, and deletion empties both sets.
 * Clusters sort by name, then by type name.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.Status;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class ClusterImpl extends TelviRoAuditableModelObject implements Cluster {

  private long id;
  private String name;
  private String description;
  private Status status;
  private ClusterType type;
  private Set<Node> nodes;
  private Set<Site> sites;
  /**
   * -1 marks a live cluster; deletion copies the cluster's id here, and getIsDeleted tests against
   * -1.
   */
  private Long deletedId=-1l;

  public ClusterImpl() {
    status = Status.ACTIVE;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    checkLength("Name", name, null, 100);
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    checkLength("Description", description, null, 250);
    this.description = description;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public ClusterType getType() {
    return type;
  }

  public void setType(ClusterType type) {
    this.type = type;
  }

  public Set<Node> getNodes() {
    return nodes;
  }

  public void setNodes(Set<Node> nodes) {
    this.nodes = nodes;
  }

  /**
   * The node set is created here when absent, while the site set is created in getSites on read.
   * removeNode has no such guard, so it needs the node set to exist already.
   */
  public void addNode(final Node node) {
    if (getNodes() == null) {
      setNodes(new HashSet<Node>());
    }

    getNodes().add(node);
  }

  public void removeNode(final Node node) {
    getNodes().remove(node);
  }

  public void purgeNodes() {
    if (hasNodes()) {
      Iterator<Node> iter = getNodes().iterator();

      while (iter.hasNext()) {
        // Detach the node from this cluster first, then drop it through the iterator so the set
        // can shrink while it is being walked.
        iter.next().orphanFromCluster();
        iter.remove();
      }
    }
  }

  public boolean hasNodes() {
    boolean status = false;
    if (getNodes() != null && !getNodes().isEmpty()) {
      status = true;
    }

    return status;
  }

  public Set<Site> getSites() {
    if (sites == null) {
      sites = new HashSet<Site>();
    }

    return sites;
  }

  /**
   * Returns a new sorted copy in Site's natural order; changes to the copy do not reach the
   * cluster's own set.
   */
  public SortedSet<Site> getOrderedSites() {
    return new TreeSet<Site>(getSites());
  }

  public void setSites(Set<Site> sites) {
    this.sites = sites;
  }

  public void addSite(Site site) {
    getSites().add(site);
  }

  public void removeSite(Site site) {
    getSites().remove(site);
  }

  public List<Object> registerMyEquates() {
    return createEquatesList(new Object[]{
        getName(),
        getType()
    });
  }

  public int compareTo(Object object) {
    Cluster that = (Cluster) object;

    // Example: a cluster named "East" sorts before one named "West" on name alone; two clusters
    // both named "East" fall through to a comparison of their type names.
    int comparator = this.getName().compareTo(that.getName());

    //if the names are the same, compare the cluster type
    if (comparator == 0) {
      comparator = this.getType().getName().compareTo(that.getType().getName());
    }

    return comparator;
  }

  @Override
  public boolean getIsDeleted() {
    boolean isDeleted = false;
    if (getDeletedId() != -1l) {
      isDeleted = true;
    }

    return isDeleted;
  }

  @Override
  public void setIsDeleted(boolean deleted) {
    if (deleted) {
      // Deleting stores the cluster's own id as the marker and empties both the node and site
      // sets; undeleting only resets the marker to -1 and does not restore the sets.
      setDeletedId(id);
      if (getNodes() != null) {
        getNodes().clear();
      }
      getSites().clear();
    } else {
      setDeletedId(-1l);
    }
  }

  public Long getDeletedId() {
    return deletedId;
  }

  public void setDeletedId(Long deletedId) {
    this.deletedId = deletedId;
  }
}
