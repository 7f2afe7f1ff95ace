/*
 * Marks a node component view as the virtual device engine's view by setting its component type
 * when built.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the virtual device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class VirtualDeviceEngineViewImpl extends NodeComponentViewImpl {

	public VirtualDeviceEngineViewImpl() {
		setType(ComponentType.VDEVICE_DEVICE_ENGINE);
	}
}
