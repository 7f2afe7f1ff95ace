/*
 * Gives a generic node component view the TAP device engine type in its constructor; no members
 * are added.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the TAP device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class TapDeviceEngineViewImpl extends NodeComponentViewImpl {

	public TapDeviceEngineViewImpl() {
		setType(ComponentType.TAP_DEVICE_ENGINE);
	}
}
