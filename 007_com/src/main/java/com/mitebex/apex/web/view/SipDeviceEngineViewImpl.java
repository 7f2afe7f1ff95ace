/*
 * Gives a node component view the SIP device engine type at construction; all settings come from
 * inherited accessors.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the SIP device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class SipDeviceEngineViewImpl extends NodeComponentViewImpl {

	public SipDeviceEngineViewImpl() {
		setType(ComponentType.SIP_DEVICE_ENGINE);
	}
}
