/*
 * Fixes the component type of a node component view to the SUCP device engine; everything else is
 * inherited unchanged.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the SUCP device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class SucpDeviceEngineViewImpl extends NodeComponentViewImpl {

	public SucpDeviceEngineViewImpl() {
		setType(ComponentType.SUCP_DEVICE_ENGINE);
	}
}
