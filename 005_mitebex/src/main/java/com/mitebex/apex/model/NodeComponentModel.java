/*
 * Contract for a node component record: id, name, status, component type, owning node and a
 * runtime activity status, plus yes/no checks of the component type and activity state.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.location.Node;

public interface NodeComponentModel extends AuditableModelObject
{

	public abstract long getId();

	public abstract void setId(long id);

	public abstract String getName();

	public abstract void setName(String name);

	public abstract Status getStatus();

	public abstract void setStatus(Status status);

	public abstract ComponentType getType();

	public abstract void setType(ComponentType type);

	public abstract Node getNode();

	public abstract void setNode(Node node);
	
	/**
	 * Returns a boxed Long; the implementation below takes it from the node.
	 */
	public abstract Long getNodeId();
	
	/**
	 * In NodeComponentModelImpl this is true only while the id is 0.
	 */
	public boolean isNew();

	public abstract ActivityStatus getActivityStatus();

	public abstract void setActivityStatus(ActivityStatus activityStatus);
	
	public boolean isDeviceEngine();
	
	public boolean isVoiceEngine();
	
	public boolean isTextEngine();
	
	public boolean isSIPEngine();
	
	public boolean isBESEngine();
	
	public boolean isNodeManager();
	
	/**
	 * In NodeComponentModelImpl both state checks read from the activity status.
	 */
	public boolean isStarted();
	
	public boolean isStopped();
}
