/*
 * Sets the component type during construction, so every instance reports DTMF_DEVICE_ENGINE
 * without any further setup by callers.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the DTMF device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class DtmfDeviceEngineViewImpl extends NodeComponentViewImpl {

	public DtmfDeviceEngineViewImpl() {
		setType(ComponentType.DTMF_DEVICE_ENGINE);
	}
}
