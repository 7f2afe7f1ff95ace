/*
 * Gives a generic node component view the notification response processor type when it is built;
 * every setting comes from inherited code.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;

/**
 * The view class to configure the notification response processor. Its settings are read and written through the
 * configuration accessors of {@link NodeComponentViewImpl}.
 */
public class NotificationResponseProcessorViewImpl extends NodeComponentViewImpl {

	public NotificationResponseProcessorViewImpl() {
		setType(ComponentType.NOTIFICATION_RSP_PROCESSOR);
	}
}
