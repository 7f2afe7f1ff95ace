package com.mitebex.apex.model.location;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.component.node.manager.HeartbeatStatus;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.Status;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for server nodes; subclasses set the type in their constructors, and the type checks depend
 * on it.
 */
public abstract class NodeImpl
    extends TelviRoModelObject
    implements Node, AuditableModelObject {

  private long id;
  private String URL;
  private String name;
  private String hostName;
  private String hostIP;
  private String version;
  private Status status;
  private ActivityStatus activityStatus;
  private Cluster cluster;
  private Timestamp lastAlive;
  private Timestamp currentTimestamp;
  private NodeType type;
  private Set<NodeComponentModel> components;
  private DeploymentStatus deploymentStatus;
  private Long webUpdated;
  /**
   * -1 means not deleted; any other value holds the id recorded at deletion.
   */
  private Long deletedId=-1l;


/* Constructors
   ------------------------------------------------------------------------ */

  public NodeImpl() {
    super();
  }


/* Accessor
   ------------------------------------------------------------------------ */

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public NodeType getType_2() {
    return type;
  }

  /*
  * This is a utility method to determine if this node is an application Server
  * Checks type attribute to return.
  * @return boolean, true is this node is an application server, false if not
  */
  public boolean isApplicationServer() {
    // Requires the type to be set, which both concrete subclasses do on construction.
    return this.getType_2().equals(NodeType.APPLICATION_SERVER);
  }

  /*
  * This is a utility method to determine if this node is a notification Server
  * Checks type attribute to return.
  * @return boolean, true if this node is a notification server, false if not
  */
  public boolean isNotificationServer() {
    return this.getType_2().equals(NodeType.NOTIFICATION_SERVER);
  }

  /**
   * Checks if this node's activity status is off-line or disconnected
   * @return boolean, if this node is down then return <code>true</code>, otherwise false
   */
  public boolean isStopped() {
    // Requires activityStatus to be set.
    return this.getActivityStatus().isStopped();
  }

  /* (non-Javadoc)
   * @see com.mitebex.apex.model.location.Node#getHeartbeatStatus()
   */
  public HeartbeatStatus getHeartbeatStatus() {

    // Uses the stored current timestamp, so the result changes only after setCurrentTimestamp.
    final long elapsedTime = getHeartbeatDelay();
    if ( elapsedTime == -1 ) 
    	return HeartbeatStatus.UNKNOWN;

    // Boundaries are inclusive: 30000 ms gives WARNING and 60000 ms gives UNREACHABLE; any
    // negative delay other than -1 falls through to ALIVE.
    if (elapsedTime >= 60000) {
      // If it's been 60 seconds or more, then we are unreachable
      return HeartbeatStatus.UNREACHABLE;
    } else if (elapsedTime >= 30000) {
      // If it's been between 30 and 60 seconds since the last alive message, then we are in a warning state
      return HeartbeatStatus.WARNING;
    }

    // Otherwise things are as expected...
    return HeartbeatStatus.ALIVE;
  }

  /* (non-Javadoc)
   * @see com.mitebex.apex.model.location.Node#getHeartbeatDelay()
   */
  public long getHeartbeatDelay() {
    
	// If no last alive timestamp exists, then unknown status
	if ( getLastAlive() == null )
		return -1;

    // If no current timestamp exists, then unknown status
	if ( getCurrentTimestamp() == null )
		return -1;

    // Example: last alive at 12:00:00 and current at 12:00:40 give 40000.
    return (getCurrentTimestamp().getTime() - getLastAlive().getTime());
  }

  public void setType(NodeType type) {
    this.type = type;
  }

  /**
   * False when components is null; stops at the first match.
   */
  public boolean hasComponentOfType(ComponentType componentType) {
    boolean status = false;

    if (getComponents() != null) {
      for (NodeComponentModel component : getComponents()) {
        if (component.getType_2().equals(componentType)) {
          status = true;
          break;
        }
      }
    }

    return status;
  }

  /**
   * Only a component that is both a device engine and started counts.
   */
  public boolean hasRunningDeviceEngines() {
    boolean status = false;

    if (getComponents() != null) {
      for (NodeComponentModel component : getComponents()) {
        if (component.isDeviceEngine() && component.isStarted()) {
          status = true;
          break;
        }
      }
    }

    return status;
  }

  public String getURL() {
    return URL;
  }

  public void setURL(String URL) {
    checkRegex("URL", URL, "[\\w]+://(([-\\w\\.]+)):([0-9]+)");
    this.URL = URL;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    checkLength("Name", name, null, 100);
    this.name = name;
  }

  public String getHostName() {
    return hostName;
  }

  public void setHostName(String hostName) {
    // Host names are limited to word characters, hyphens and dots.
    checkRegex("Host Name", hostName, "(([-\\w\\.]+))");
    this.hostName = hostName;
  }

  public String getHostIP() {
    return hostIP;
  }

  public void setHostIP(String hostIP) {
    this.hostIP = hostIP;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public Set<NodeComponentModel> getComponents() {
    return components;
  }

  /**
   * Returns null rather than an empty collection when components is null; several components of
   * one type give a single entry.
   */
  public Collection<ComponentType> getComponentTypes() {
    Collection<ComponentType> componentTypes = null;
    if (getComponents() == null) {
      return componentTypes;
    }

    componentTypes = new HashSet<ComponentType>();
    for (NodeComponentModel component : getComponents()) {
      componentTypes.add(component.getType_2());
    }

    return componentTypes;
  }

  public void setComponents(Set<NodeComponentModel> components) {
    this.components = components;
  }

  public void addComponent(final NodeComponentModel component) {
    // Creates the set lazily, so the first add on a fresh node works.
    if (getComponents() == null) {
      setComponents(new HashSet<NodeComponentModel>());
    }

    getComponents().add(component);
  }

  public void addAllComponents(final Collection<NodeComponentModel> components) {
    // Same lazy creation as addComponent before the bulk add.
    if (getComponents() == null) {
      setComponents(new HashSet<NodeComponentModel>());
    }

    getComponents().addAll(components);
  }

  public void removeComponent(final NodeComponentModel component) {
    getComponents().remove(component);
  }

  public Cluster getCluster() {
    return cluster;
  }

  public long getClusterId() {
    // 0 stands for no cluster.
    return getCluster() != null ? getCluster().getId() : 0l;
  }

  public String getClusterName() {
    // Empty string, not null, when no cluster is set.
    String clusterName = "";
    if (getCluster() != null) {
      clusterName = getCluster().getName();
    }

    return clusterName;
  }

  public void setCluster(Cluster cluster) {
    this.cluster = cluster;
  }

  public void orphanFromCluster() {
    // Clears only this side; the cluster's node set is left as it is.
    setCluster(null);
  }

  public void activate() {
    setStatus(Status.ACTIVE);
  }

  public void deactivate() {
    setStatus(Status.INACTIVE);
  }

  public boolean isActive() {
    // Requires status to be set; a fresh NodeImpl has none until activate() or setStatus().
    return getStatus().equals(Status.ACTIVE);
  }

  public boolean isNew() {
    // An id of 0 counts as new.
    return (this.getId() == 0);
  }

  public List<Object> registerMyEquates() {
    // Name and type together are the values registered as equates.
    return createEquatesList(new Object[]{
        getName(),
        getType_2()
    });
  }

  public Timestamp getLastAlive() {
    return lastAlive;
  }

  public void setLastAlive(final Timestamp lastAliveTimestamp) {
    this.lastAlive = lastAliveTimestamp;
  }

  public Timestamp getCurrentTimestamp() {
    return currentTimestamp;
  }

  public void setCurrentTimestamp(final Timestamp currentTimestamp) {
    this.currentTimestamp = currentTimestamp;
  }

  public ActivityStatus getActivityStatus() {
    return activityStatus;
  }

  public void setActivityStatus(ActivityStatus activityStatus) {
    this.activityStatus = activityStatus;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Gets the deployment status of this node
   * @return DeploymentStatus
   */
  public DeploymentStatus getDeploymentStatus() {
    return deploymentStatus;
  }

  /**
   * Sets the deployment status of this node
   * @param deploymentStatus
   */
  public void setDeploymentStatus(DeploymentStatus deploymentStatus) {
    this.deploymentStatus = deploymentStatus;
  }


  public Long getWebUpdated() {
    return webUpdated;
  }

  public void setWebUpdated(Long webUpdated) {
    this.webUpdated = webUpdated;
  }

  public String getDescription() {
    // Example: name app1 with no host IP gives app1 (null).
    return getName() + " (" + getHostIP() + ")";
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
      // Records the current id as the deletion marker and empties the components set.
      setDeletedId(id);
      if (getComponents() != null) {
        getComponents().clear();
      }
    } else {
      // Restoring resets the marker only; cleared components are not brought back.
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
