/*
 * Fixes the component type of a generic node component view at construction, so it serves as the
 * notification resolution engine's view; it adds no settings of its own.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the notification resolution engine. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class NotificationResolutionEngineViewImpl extends NodeComponentViewImpl {

	public NotificationResolutionEngineViewImpl() {
		setType(ComponentType.NOTIFICATION_RESOLUTION_ENGINE);
	}
}
