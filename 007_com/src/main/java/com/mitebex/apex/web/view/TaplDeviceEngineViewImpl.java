/*
 * Sets the TAPL device engine component type on a node component view at construction; it adds no
 * settings.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the TAPL device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class TaplDeviceEngineViewImpl extends NodeComponentViewImpl {

	public TaplDeviceEngineViewImpl() {
		setType(ComponentType.TAPL_DEVICE_ENGINE);
	}
}
