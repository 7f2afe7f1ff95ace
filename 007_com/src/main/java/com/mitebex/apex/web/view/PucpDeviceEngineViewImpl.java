/*
 * Sets the PUCP device engine component type on a generic node component view when built; no extra
 * settings are added.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the PUCP device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class PucpDeviceEngineViewImpl extends NodeComponentViewImpl {

	public PucpDeviceEngineViewImpl() {
		setType(ComponentType.PUCP_DEVICE_ENGINE);
	}
}
