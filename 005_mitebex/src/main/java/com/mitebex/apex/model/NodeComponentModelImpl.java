/*
 * Records a component running on a node. Type checks such as isVoiceEngine forward to the
 * ComponentType, and the started and stopped checks forward to the ActivityStatus, so each needs
 * its field set first. Only the activity status accessors are synchronized. When no name is set,
 * getName builds one from the node and type and stores it.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class NodeComponentModelImpl extends TelviRoModelObject implements NodeComponentModel
{
	private long id;
	private String name;
	/**
	 * A new component starts ACTIVE until setStatus changes it.
	 */
	private Status status = Status.ACTIVE;
	private ComponentType type;
	private Node node;
	private ActivityStatus activityStatus;
	private Long webUpdated;
	
	@Override
	public long getId()
	{
		return id;
	}

	@Override
	public void setId(long id)
	{
		this.id = id;
	}

	@Override
	public String getName()
	{
		// If no name is set, one is built and stored: node "Main" with type NODE_MANAGER gives
		// "Main_NODE_MANAGER", then every underscore becomes a space, giving "Main NODE MANAGER".
		// The node and type must already be set, and the built name goes through the same length
		// check in setName.
		if (StringUtility.isEmptyString(this.name))
		{
			String name = getNode().getName() + "_" + getType().name();
			setName(name.replace('_', ' '));
		}
		return name;
	}

	@Override
	public void setName(String name)
	{
		// Checked before assignment, with a null minimum and 50 as the maximum.
		checkLength("Name", name, null, 50);
		this.name = name;
	}

	@Override
	public Status getStatus()
	{
		return status;
	}

	@Override
	public void setStatus(Status status)
	{
		this.status = status;
	}

	@Override
	public ComponentType getType()
	{
		return type;
	}

	@Override
	public void setType(ComponentType type)
	{
		this.type = type;
	}

	@Override
	public Node getNode()
	{
		return node;
	}

	@Override
	public void setNode(Node node)
	{
		this.node = node;
	}
	
	@Override
	public synchronized ActivityStatus getActivityStatus()
	{
		return activityStatus;
	}

	@Override
	public synchronized void setActivityStatus(ActivityStatus activityStatus)
	{
		this.activityStatus = activityStatus;
	}

	@Override
	public boolean isNew()
	{
		// An id of 0 marks a record that has not been given an id yet.
		if (getId() == 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public List<Object> registerMyEquates()
	{
		// Equality values are the name and type; since getName may build and store a name, this
		// call can set the name field.
		return createEquatesList(getName(), getType());
	}
	
	@Override
	public Long getNodeId()
	{
		// The node's id comes back boxed; a null node causes a NullPointerException here.
		return getNode().getId();
	}

	@Override
	public boolean isDeviceEngine()
	{
		return getType().isDeviceEngine();
	}
	
	@Override
	public boolean isVoiceEngine()
	{
		return getType().isVoiceEngine();
	}
	
	@Override
	public boolean isTextEngine()
	{
		return getType().isTextEngine();
	}

	@Override
	public boolean isSIPEngine()
	{
		return getType().isSIPEngine();
	}

	@Override
		public boolean isBESEngine()
	{
		return getType().isBESEngine();
	}

	@Override
	public boolean isNodeManager()
	{
		// Compares by equals rather than a flag on the type; a null type throws here.
		return getType().equals(ComponentType.NODE_MANAGER);
	}
	
	@Override
	public boolean isStarted()
	{
		// Throws NullPointerException if no activity status has been set.
		return getActivityStatus().isStarted();
	}

	@Override
	public boolean isStopped()
	{
		return getActivityStatus().isStopped();
	}

	@Override
	public Long getWebUpdated()
	{
		return webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated)
	{
		this.webUpdated = webUpdated;
	}
}
