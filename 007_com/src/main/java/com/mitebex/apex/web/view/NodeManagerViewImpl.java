/*
 * Sets the component type during construction, so every instance reports NODE_MANAGER without any
 * further setup.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the node manager. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class NodeManagerViewImpl extends NodeComponentViewImpl {

	public NodeManagerViewImpl() {
		setType(ComponentType.NODE_MANAGER);
	}
}
