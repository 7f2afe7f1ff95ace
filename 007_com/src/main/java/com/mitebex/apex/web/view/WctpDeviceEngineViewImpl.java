/*
 * Gives a generic node component view the WCTP device engine type at construction; the class adds
 * nothing else.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the WCTP device engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class WctpDeviceEngineViewImpl extends NodeComponentViewImpl {

	public WctpDeviceEngineViewImpl() {
		setType(ComponentType.WCTP_DEVICE_ENGINE);
	}
}
