/*
 * Sets the component type during construction, so every instance reports MAPI_DEVICE_ENGINE
 * without any further setup by callers.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the MAPI device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class MapiDeviceEngineViewImpl extends NodeComponentViewImpl {

	public MapiDeviceEngineViewImpl() {
		setType(ComponentType.MAPI_DEVICE_ENGINE);
	}
}
