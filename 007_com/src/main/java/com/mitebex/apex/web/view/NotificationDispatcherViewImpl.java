/*
 * Exposes one configuration key as a Long property. The getter and the setter use the same key, so
 * a value set here is what the getter reads back.
 */
package com.mitebex.apex.web.view;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

/**
 * The view class to configure the notification dispatcher.
 */
public class NotificationDispatcherViewImpl extends NodeComponentViewImpl {

	public NotificationDispatcherViewImpl() {
		setType(ComponentType.NOTIFICATION_DISPATCHER);
	}

	/**
	 * The period during which the dispatcher keeps serving a notification, or null when unset.
	 */
	public Long getNotificationProcessingTimeout() {
		return getLongValue(ConfigurationParameterKey.ND_DISPATCHER_SERVICEABLE_PERIOD);
	}

	/**
	 * Null removes the stored value, so the default period applies again.
	 */
	public void setNotificationProcessingTimeout(Long timeout) {
		// Long.toString stores the number as decimal text, so 30000 becomes "30000". Null becomes
		// the empty string that is handed to the purge path.
		setOrPurgeConfigurationParameterValue(ConfigurationParameterKey.ND_DISPATCHER_SERVICEABLE_PERIOD,
				timeout != null ? timeout.toString() : "");
	}
}
