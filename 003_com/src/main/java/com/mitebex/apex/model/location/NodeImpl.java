/*
 * Models a server node: its name, host details, status flags, cluster link, installed components
 * and heartbeat timestamps, and derives health and membership answers from that state. Heartbeat
 * health is computed from two timestamps set from outside, lastAlive and currentTimestamp, so
 * getHeartbeatStatus returns UNKNOWN until both are set. The component set is created lazily by
 * the add methods, and the type and engine queries treat a null set as empty, while removal and
 * soft deletion need it to exist. Soft deletion is tracked through deletedId, where -1 means not
 * deleted. The URL, host name and name setters pass entries of a static string table to inherited
 * check helpers before storing.
 */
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
 * Declared abstract, so only subclasses are instantiated; every accessor here works on the fields
 * declared below.
 */
public abstract class NodeImpl extends TelviRoModelObject
		implements Node, AuditableModelObject {

	private static final long serialVersionUID = -5564263520322435545L;

	private String URL;

	private String name;

	private String hostName;

	private String hostIP;

	private String version;

	private Status status;

	private ActivityStatus activityStatus;

	private Cluster cluster;
	/**
	 * Heartbeat from node
	 */
	private Timestamp lastAlive;

	/**
	 * Serves as the "now" reference for getHeartbeatDelay; the delay is measured against this
	 * stored value rather than the system clock, so a stale value gives a stale status.
	 */
	private Timestamp currentTimestamp;

	private NodeType type;

	/**
	 * Stays null until setComponents, addComponent or addAllComponents assigns it; the query
	 * methods return false or null for a null set.
	 */
	private Set<NodeComponentModel> components;

	private DeploymentStatus deploymentStatus;

	private Long webUpdated;

	/**
	 * The value -1 marks a live node; getIsDeleted compares against it and setIsDeleted(false)
	 * restores it.
	 */
	private Long deletedId = -1L;

	/**
	 * Filled once by the static block below; each of the six entries is read by the URL, host name
	 * and name setters or by getDescription.
	 */
	private static final String[] TEXTS;

	// Builds the string table from its encoded form
	static {
		String[] encoded = { "", "", "", "", "", "" };
		TEXTS = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			TEXTS[index] = decode(encoded[index]);
		}
	}

	/**
	 * XORs each character with one of five masks chosen by its position modulo 5, so position 0
	 * uses 123 and position 6 uses 83, then interns the result so equal strings share one
	 * instance.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 123;
				break;
			case 1:
				mask = 83;
				break;
			case 2:
				mask = 57;
				break;
			case 3:
				mask = 97;
				break;
			default:
				mask = 84;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getType()
	 */
	@Override
	public NodeType getType() {
		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#isApplicationServer()
	 */
	@Override
	public boolean isApplicationServer() {
		// Requires the type to be set, since calling equals on a null type throws
		// NullPointerException; the same holds for isNotificationServer.
		return getType().equals(NodeType.APPLICATION_SERVER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#isNotificationServer()
	 */
	@Override
	public boolean isNotificationServer() {
		return getType().equals(NodeType.NOTIFICATION_SERVER);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#isStopped()
	 */
	@Override
	public boolean isStopped() {
		// Requires activityStatus to be set before the call.
		return getActivityStatus().isStopped();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getHeartbeatStatus()
	 */
	@Override
	public HeartbeatStatus getHeartbeatStatus() {
		// Example: lastAlive at 10:00:00.000 and currentTimestamp at 10:00:45.000 give 45000 ms,
		// which is at least 30000 but under 60000, so WARNING; 60000 ms or more gives UNREACHABLE.
		long heartbeatDelay = getHeartbeatDelay();

		if (heartbeatDelay == -1) {
			return HeartbeatStatus.UNKNOWN;
		} else if (heartbeatDelay >= 60000L) {
			return HeartbeatStatus.UNREACHABLE;
		} else if (heartbeatDelay >= 30000L) {
			return HeartbeatStatus.WARNING;
		} else {
			return HeartbeatStatus.ALIVE;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getHeartbeatDelay()
	 */
	@Override
	public long getHeartbeatDelay() {
		// Either timestamp missing yields the -1 sentinel, which getHeartbeatStatus maps to
		// UNKNOWN.
		if (getLastAlive() == null) {
			return -1;
		}

		if (getCurrentTimestamp() == null) {
			return -1;
		}

		// Plain millisecond difference; a currentTimestamp earlier than lastAlive gives a negative
		// value, which getHeartbeatStatus treats as ALIVE.
		return getCurrentTimestamp().getTime() - getLastAlive().getTime();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#setType(com.mitebex
	 * .apex.model.location.NodeType)
	 */
	@Override
	public void setType(NodeType type) {
		this.type = type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#hasComponentOfType(com.
	 * mitebex.apex.component.ComponentType)
	 */
	@Override
	public boolean hasComponentOfType(ComponentType type) {
		if (getComponents() == null) {
			return false;
		}

		// Stops at the first component whose type equals the argument, so duplicates of a type
		// cost nothing extra.
		for (NodeComponentModel component : getComponents()) {
			if (component.getType().equals(type)) {
				return true;
			}
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#hasRunningDeviceEngines()
	 */
	@Override
	public boolean hasRunningDeviceEngines() {
		if (getComponents() == null) {
			return false;
		}

		for (NodeComponentModel component : getComponents()) {
			// A component counts only if it is a device engine and also started; a stopped engine
			// does not make this true.
			if (component.isDeviceEngine() && component.isStarted()) {
				return true;
			}
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.location.Node#getURL()
	 */
	@Override
	public String getURL() {
		return URL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.location.Node#setURL(java.lang.String)
	 */
	@Override
	public void setURL(String URL) {
		// Validation runs before the assignment, so if the inherited check throws, the old URL is
		// kept.
		checkRegex(TEXTS[4], URL, TEXTS[3]);
		this.URL = URL;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		// Passes a limit of 100 to the inherited length check before the name is stored.
		checkLength(TEXTS[5], name, null, 100);
		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getHostName()
	 */
	@Override
	public String getHostName() {
		return hostName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.location.Node#setHostName(java.lang.String)
	 */
	@Override
	public void setHostName(String hostName) {
		checkRegex(TEXTS[0], hostName, TEXTS[1]);
		this.hostName = hostName;
	}

	/**
	 * @return the host IP
	 */
	@Override
	public String getHostIP() {
		return this.hostIP;
	}

	/**
	 * @param hostIP
	 *            the host IP to set
	 */
	@Override
	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getStatus()
	 */
	@Override
	public Status getStatus() {
		return status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#setStatus(com.mitebex.
	 * apex.model.Status)
	 */
	@Override
	public void setStatus(Status status) {
		this.status = status;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getComponents()
	 */
	@Override
	public Set<NodeComponentModel> getComponents() {
		// Returns the stored set itself, so callers that change it change this node's components.
		return components;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getComponentTypes()
	 */
	@Override
	public Collection<ComponentType> getComponentTypes() {
		// Returns null rather than an empty collection when no set exists, so callers must check
		// for null.
		if (getComponents() == null) {
			return null;
		}

		// A HashSet removes repeats, so three components of two types give a collection of two.
		Collection<ComponentType> componentTypes = new HashSet<ComponentType>();
		for (NodeComponentModel component : getComponents()) {
			componentTypes.add(component.getType());
		}

		return componentTypes;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.location.Node#setComponents(java.util.Set)
	 */
	@Override
	public void setComponents(Set<NodeComponentModel> components) {
		// Keeps the set passed in, not a copy, so the caller and this node then share it.
		this.components = components;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#addComponent(com.mitebex
	 * .apex.model.NodeComponentModel)
	 */
	@Override
	public void addComponent(NodeComponentModel component) {
		// Creates the set on first use so callers need not initialize it; adding an equal
		// component again leaves the set unchanged.
		if (this.getComponents() == null) {
			Set<NodeComponentModel> components = new HashSet<NodeComponentModel>();
			this.setComponents(components);
		}

		this.getComponents().add(component);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.location.Node#addAllComponents(java.util.Collection)
	 */
	@Override
	public void addAllComponents(Collection<NodeComponentModel> components) {
		if (this.getComponents() == null) {
			Set<NodeComponentModel> localComponents = new HashSet<NodeComponentModel>();
			this.setComponents(localComponents);
		}

		// Passing a null collection throws NullPointerException from addAll.
		this.getComponents().addAll(components);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#removeComponent(com.mitebex
	 * .apex.model.NodeComponentModel)
	 */
	@Override
	public void removeComponent(NodeComponentModel component) {
		// Requires the component set to exist; unlike the add methods it does not create one.
		this.getComponents().remove(component);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getCluster()
	 */
	@Override
	public Cluster getCluster() {
		return cluster;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getClusterId()
	 */
	@Override
	public long getClusterId() {
		// A node without a cluster reports id 0, and getClusterName reports an empty string.
		return getCluster() != null ? getCluster().getId() : 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getClusterName()
	 */
	@Override
	public String getClusterName() {
		if (getCluster() != null) {
			return getCluster().getName();
		} else {
			return "";
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#setCluster(com.mitebex
	 * .apex.model.location.Cluster)
	 */
	@Override
	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#orphanFromCluster()
	 */
	@Override
	public void orphanFromCluster() {
		setCluster(null);
	}

	@Override
	public void activate() {
		setStatus(Status.ACTIVE);
	}

	@Override
	public void deactivate() {
		setStatus(Status.INACTIVE);
	}

	@Override
	public boolean isActive() {
		// Requires status to be set; activate and deactivate are the two ways shown to set it.
		return getStatus().equals(Status.ACTIVE);
	}

	@Override
	public boolean isNew() {
		// An id of 0 counts as new.
		return getId() == 0L;
	}

	public List<Object> registerMyEquates() {
		// Hands name and type, in that order, to the inherited createEquatesList.
		return createEquatesList(new Object[] { getName(), getType() });
	}

	/**
	 * @return the lastAlive
	 */
	@Override
	public Timestamp getLastAlive() {
		return this.lastAlive;
	}

	/**
	 * @param lastAlive
	 *            the lastAlive to set
	 */
	@Override
	public void setLastAlive(Timestamp lastAlive) {
		this.lastAlive = lastAlive;
	}

	/**
	 * @return the currentTimestamp
	 */
	public Timestamp getCurrentTimestamp() {
		return this.currentTimestamp;
	}

	/**
	 * @param currentTimestamp
	 *            the currentTimestamp to set
	 */
	@Override
	public void setCurrentTimestamp(Timestamp currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getActivityStatus()
	 */
	@Override
	public ActivityStatus getActivityStatus() {
		return this.activityStatus;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#setActivityStatus(com.mitebex
	 * .apex.component.node.manager.ActivityStatus)
	 */
	@Override
	public void setActivityStatus(ActivityStatus activityStatus) {
		this.activityStatus = activityStatus;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getVersion()
	 */
	@Override
	public String getVersion() {
		return this.version;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#setVersion(java.lang.String)
	 */
	@Override
	public void setVersion(String version) {
		this.version = version;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getDeploymentStatus()
	 */
	@Override
	public DeploymentStatus getDeploymentStatus() {
		return this.deploymentStatus;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.location.Node#setDeploymentStatus(com.mitebex
	 * .apex.model.location.DeploymentStatus)
	 */
	@Override
	public void setDeploymentStatus(DeploymentStatus deploymentStatus) {
		this.deploymentStatus = deploymentStatus;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.model.location.Node#getWebUpdated()
	 */
	@Override
	public Long getWebUpdated() {
		return this.webUpdated;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.mitebex.apex.model.location.Node#setWebUpdated(java.lang.Long)
	 */
	@Override
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}

	@Override
	public String getDescription() {
		// A null host IP is rendered as the text null by string concatenation; the trailing empty
		// string adds nothing.
		return getName() + TEXTS[2] + getHostIP() + "";
	}

	@Override
	public boolean getIsDeleted() {
		// Requires deletedId to be non-null, since unboxing a null Long throws
		// NullPointerException.
		return getDeletedId().longValue() != -1L;
	}

	@Override
	public void setIsDeleted(boolean deleted) {
		if (deleted) {
			// Records the node's own id as the deletion marker, then empties the component set,
			// which must already exist; the component set is not refilled when the node is
			// restored.
			setDeletedId(getId());
			getComponents().clear();
		} else {
			setDeletedId(-1L);
		}

	}

	public Long getDeletedId() {
		return deletedId;
	}

	public void setDeletedId(Long deletedId) {
		this.deletedId = deletedId;
	}
}
