/*
 * Sets the SNPP device engine type on a node component view when it is built; it declares no
 * settings of its own.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the SNPP device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class SnppDeviceEngineViewImpl extends NodeComponentViewImpl {

	public SnppDeviceEngineViewImpl() {
		setType(ComponentType.SNPP_DEVICE_ENGINE);
	}
}
