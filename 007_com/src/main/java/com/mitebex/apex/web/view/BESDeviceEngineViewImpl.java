/*
 * Sets the component type during construction, so every instance reports BES_DEVICE_ENGINE without
 * any further setup.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the BES device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class BESDeviceEngineViewImpl extends NodeComponentViewImpl {

	public BESDeviceEngineViewImpl() {
		setType(ComponentType.BES_DEVICE_ENGINE);
	}
}
