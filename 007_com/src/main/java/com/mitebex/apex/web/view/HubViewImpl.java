/*
 * Sets the component type during construction, so every instance reports HUB without any further
 * setup.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the hub. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class HubViewImpl extends NodeComponentViewImpl {

	public HubViewImpl() {
		setType(ComponentType.HUB);
	}
}
