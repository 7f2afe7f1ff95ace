package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.NodeComponentModel;

/**
 * Interface for all NodeComponent builders
 * 
 * 
 */
public interface NodeComponentCreator {

	/**
	 * Update the requested status of the given component type.
	 * 
	 * @param componentType
	 *            the component impl ComponentType
	 * @param newStatus
	 *            the new status
	 */
	public void updateRequestedStatus(ComponentType componentType,
			ActivityStatus newStatus);

	/**
	 * Called from a NodeComponent when the activity status of a node
	 * component has changed.
	 * 
	 * @param nodeComponentModel
	 *            contains the new status
	 */
	public void activityStatusChanged(NodeComponentModel nodeComponentModel);

}
