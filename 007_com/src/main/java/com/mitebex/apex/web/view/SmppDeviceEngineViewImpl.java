/*
 * Marks a generic node component view as the SMPP device engine's view by setting its type in the
 * constructor.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the SMPP device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class SmppDeviceEngineViewImpl extends NodeComponentViewImpl {

	public SmppDeviceEngineViewImpl() {
		setType(ComponentType.SMPP_DEVICE_ENGINE);
	}
}
