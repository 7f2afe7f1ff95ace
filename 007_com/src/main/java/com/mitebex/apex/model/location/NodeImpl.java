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
 * Base class for all Nodes.
 */
public abstract class NodeImpl extends TelviRoModelObject implements Node, AuditableModelObject {
	
	/**
	 * Node database ID.
	 */
	private long id;
	
	/**
	 * Node URL.
	 */
	private String URL;
	
	/**
	 * Node's name.
	 */
	private String name;
	
	/**
	 * Node's host name.
	 */
	private String hostName;
	
	/**
	 * Node's host IP.
	 */
	private String hostIP;
	
	/**
	 * Version running on this node.
	 */
	private String version;
	
	/**
	 * Node's Status.
	 */
	private Status status;
	
	/**
	 * Node's Activity status.
	 */
	private ActivityStatus activityStatus;
	
	/**
	 * Node's Cluster.
	 */
	private Cluster cluster;
	
	/**
	 * Timestamp of the last alive ping.
	 */
	private Timestamp lastAlive = null;
	
	/**
	 * Timestamp on the node when the lastAlive was current.
	 */
	private Timestamp currentTimestamp = null;
	
	/**
	 * Node type.
	 */
	private NodeType type;

	/**
	 * Collection of components on this node.
	 */
	private Set<NodeComponentModel> components;
	
	/**
	 * Current deployment status of this node.
	 */
	private DeploymentStatus deploymentStatus;	
	
	private Long webUpdated;
	private Long deletedId = -1l;
	
	/**
	 * Obfuscated string constants, decoded on class load.
	 */
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
	};
	
	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 3;
					break;
				case 1:
					mask = 52;
					break;
				case 2:
					mask = 61;
					break;
				case 3:
					mask = 3;
					break;
				default:
					mask = 33;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	
	/**
	 * Default constructor.
	 */
	public NodeImpl() {
		super();
	}
	
	/**
	 * Returns the database ID.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Sets the database ID.
	 */
	public void setId(long i) {
		id = i;
	}
	
	/**
	 * Returns the node type.
	 */
	public NodeType getType(){
		return type;
	} 
	
	/**
	 * Returns true if the node is an application server.
	 */
	public boolean isApplicationServer(){
		return (this.getType().equals(NodeType.APPLICATION_SERVER));	
	}
	
	/**
	 * Returns true if the node is a notification server.
	 */
	public boolean isNotificationServer(){
		return (this.getType().equals(NodeType.NOTIFICATION_SERVER));	
	}
	
	/**
	 * Returns true if the node is stopped through activity status.
	 */
	public boolean isStopped(){
		return getActivityStatus().isStopped();
	}
	
	/**
	 * Returns the heartbeat status based on the heartbeat delay.
	 */
	public HeartbeatStatus getHeartbeatStatus() {
		long delay = getHeartbeatDelay(); //ms
		if (delay == -1) {
			return HeartbeatStatus.UNKNOWN;
		} else if (delay >= 60000) { //more than minute old
			return HeartbeatStatus.UNREACHABLE;
		} else if (delay >= 30000) { //more than 30 seconds
			return HeartbeatStatus.WARNING;
		} else { //less than 30 seconds
			return HeartbeatStatus.ALIVE;
		}		
	}
	
	//Milliseconds between the last alive ping and the current timestamp, or -1 if unknown.
	public long getHeartbeatDelay() {
		if (getLastAlive() == null) return -1;
		if (getCurrentTimestamp() == null) return -1;
		
		return  getCurrentTimestamp().getTime() - getLastAlive().getTime();
	}
	
	/**
	 * Sets the node type.
	 */
	public void setType(NodeType t) {
		type = t;
	}
	
	/**
	 * Returns true if the node has a component matching the provided ComponentType.
	 */
	public boolean hasComponentOfType(ComponentType componentType) {
		if (getComponents() == null)
			return false;
		else {
			for (NodeComponentModel nodeComponent : getComponents()) {
				if (nodeComponent.getType().equals(componentType)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns true if this node has any running device engines.
	 */
	public boolean hasRunningDeviceEngines() {
		if (getComponents() != null) {
			for (NodeComponentModel component : getComponents()) {
				if (component.isDeviceEngine() && component.isStarted()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the URL.
	 */
	public String getURL() {
		return URL;
	}

	/**
	 * Sets the URL.
	 */
	public void setURL(String URL) {
		checkRegex(STRINGS[5], URL, STRINGS[4]);
		this.URL = URL;
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 */
	public void setName(String name) {
		checkLength(STRINGS[1], name, null, 100);
		this.name = name;
	}

	/**
	 * Returns the node's host name.
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Sets the host name.
	 */
	public void setHostName(String hostName) {
		checkRegex(STRINGS[2], hostName, STRINGS[3]);
		this.hostName = hostName;
	}
	
	/**
	 * Returns the host IP.
	 */
	public String getHostIP() {
		return hostIP;
	}

	/**
	 * Sets the host IP.
	 */
	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	/**
	 * Returns the node status.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Sets the node status.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Gets a collection of components loaded on this node.
	 */
	public Set<NodeComponentModel> getComponents() {
		return this.components;
	}

	/**
	 * Returns a list of ComponentTypes for each NodeComponentModel loaded on this node.
	 */
	public Collection<ComponentType> getComponentTypes() {
		if(getComponents() == null){
			return null;
		}else{
			Collection<ComponentType> result = new HashSet<ComponentType>();
			for(NodeComponentModel component : getComponents()){
				result.add(component.getType());
			}
			return result;
		}
	}

	/**
	 * Sets this node's components with the collection of provided NodeComponentModels.
	 */
	public void setComponents(Set<NodeComponentModel> components) {
		this.components = components;
	}
	
	/**
	 * Adds a single NodeComponentModel to this node.
	 */
	public void addComponent(NodeComponentModel component) {
		if ( getComponents() == null ){
			setComponents(new HashSet<NodeComponentModel>());
		}
		getComponents().add(component);
	}
	
	/**
	 * Adds a collection of NodeComponentModels to the loaded NodeComponentModels.
	 */
	public void addAllComponents(Collection<NodeComponentModel> newComponents) {
		if ( getComponents() == null ){
			setComponents(new HashSet<NodeComponentModel>());
		}
		getComponents().addAll(newComponents);
	}
	
	/**
	 * Removes a single NodeComponentModel from the loaded NodeComponentModels.
	 */
	public void removeComponent(NodeComponentModel remComponent){
		this.getComponents().remove(remComponent);
	}
	
	/**
	 * Returns the  node's cluster.
	 */
	public Cluster getCluster() {
		return cluster;
	}
	
	public long getClusterId() {
		return (getCluster() != null) ? getCluster().getId() : 0;
	}
	
	public String getClusterName() {
		return (getCluster() != null) ? getCluster().getName() : "";
	}

	/**
	 * Sets the node cluster.
	 */
	public void setCluster(Cluster clu) {
		this.cluster = clu;
	}
	
	/**
	 * Remove the node from the cluster.
	 */
	public void orphanFromCluster() {
		this.setCluster(null);
	}
	
	/**
	 * Sets the node status to active.
	 */
	public void activate() {
		setStatus(Status.ACTIVE);
	}
	
	/**
	 * Sets the node status to inactive.
	 */
	public void deactivate() {
		setStatus(Status.INACTIVE);
	}
	
	/**
	 * Returns true if the node is set to active.
	 */
	public boolean isActive() {
		return getStatus().equals(Status.ACTIVE);
	}

	/**
	 * Returns true if the node has yet to be saved to database.
	 */
	public boolean isNew() {
		return (getId() == 0);
	}
	
	/**
	 * Returns an object for identifying collisions.
	 * @return List of equates for node
	 */
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] { this.getName(), this.getType() });
	}
	
	/**
	 * Returns the timestamp of the node last ping.
	 */
	public Timestamp getLastAlive() {
		return lastAlive;
	}

	/**
	 * Sets the timestamp from the last node ping.
	 */
	public void setLastAlive(Timestamp lastAlive) {
		this.lastAlive = lastAlive;
	}
	
	/**
	 * Returns the timestamp on the node when the last alive was current.
	 */
	public Timestamp getCurrentTimestamp() {
		return currentTimestamp;
	}

	/**
	 * Sets the timestamp on the node when the last alive was current.
	 */
	public void setCurrentTimestamp(Timestamp currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}

	/**
	 * return the node activity status
	 */
	public ActivityStatus getActivityStatus() {
		return activityStatus;
	}

	/**
	 * set the node activity status
	 */
	public void setActivityStatus(ActivityStatus status) {
		this.activityStatus = status;
	}

	/**
	 * get the version on this node
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * set the version on this node
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	public DeploymentStatus getDeploymentStatus() {
		return deploymentStatus;
	}

	public void setDeploymentStatus(DeploymentStatus status) {
		this.deploymentStatus = status;
	}

	@Override
	public Long getWebUpdated() {
		return webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
	@Override
	public String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(getName());
		sb.append(STRINGS[0]);
		sb.append((getHostIP()) + "");
		return sb.toString();
	}

	@Override
	public boolean getIsDeleted() {
		if(getDeletedId() == -1) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void setIsDeleted(boolean isDeleted) {
		if(isDeleted) {
			setDeletedId(id);
			if (getComponents() != null) {
				getComponents().clear();
			}
		}
		else{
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
