/*
 * Sets the component type during construction, so every instance reports JABBER_DEVICE_ENGINE
 * without any further setup by callers.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the Jabber device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class JabberDeviceEngineViewImpl extends NodeComponentViewImpl {

	public JabberDeviceEngineViewImpl() {
		setType(ComponentType.JABBER_DEVICE_ENGINE);
	}
}
