/*
 * Defines a server node in a cluster: its id, type, URL and host details, its status, activity and
 * deployment states, the components it runs, and heartbeat timing. NodeImpl implements it, and its
 * two subclasses fix the type at construction. Cluster membership is kept in step with Cluster
 * through setCluster and orphanFromCluster.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.component.node.manager.HeartbeatStatus;
import com.mitebex.apex.model.DurableModelObject;
import com.mitebex.apex.model.NodeComponentModel;
import com.mitebex.apex.model.Status;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Node extends DurableModelObject {
  long getId();
  void setId(long id);

  NodeType getType();

  boolean isApplicationServer();
  boolean isNotificationServer();
  
  /**
   * Notification server or application server that is either stopped or not connected?
   * @return boolean
   */
  boolean isStopped();

  void setType(NodeType type);
  boolean hasComponentOfType(ComponentType componentType);
  boolean hasRunningDeviceEngines();

  String getURL();
  void setURL(String URL);

  Status getStatus();
  void setStatus(Status status);

  DeploymentStatus getDeploymentStatus();
  void setDeploymentStatus(DeploymentStatus deploymentStatus);

  ActivityStatus getActivityStatus();
  void setActivityStatus(ActivityStatus activityStatus);

  Set<NodeComponentModel> getComponents();
  /**
   * NodeImpl returns null when no component set exists; otherwise it returns the distinct types of
   * the components.
   */
  Collection<ComponentType> getComponentTypes();
  void setComponents(Set<NodeComponentModel> components);
  void addComponent(NodeComponentModel nodeComponentModel);
  void addAllComponents(Collection<NodeComponentModel> componentModels);
  void removeComponent(NodeComponentModel component);

  Cluster getCluster();
  String getClusterName();
  /**
   * NodeImpl returns 0 here, and an empty name from getClusterName, when no cluster is set.
   */
  long getClusterId();

  void setCluster(Cluster cluster);
  void orphanFromCluster();

  void activate();
  void deactivate();
  boolean isActive();

  /**
   * Is this a new node to the system?
   * @return Boolean
   */
  boolean isNew();
  Timestamp getLastAlive();
  void setLastAlive(Timestamp time);

  String getName();
  void setName(String name);

  String getHostName();
  void setHostName(String hostName);

  String getHostIP();
  void setHostIP(String hostIP);

  String getVersion();
  void setVersion(String version);

  /**
   * NodeImpl takes the delay as the current timestamp minus lastAlive, or -1 if either is null, so
   * setCurrentTimestamp must come before these calls. A delay of 60000 ms or more gives
   * UNREACHABLE, 30000 or more gives WARNING (45000 gives WARNING), -1 gives UNKNOWN, and anything
   * else gives ALIVE.
   */
  HeartbeatStatus getHeartbeatStatus();
  long getHeartbeatDelay();

  String getDescription();
  void setCurrentTimestamp(Timestamp timestamp);
}
