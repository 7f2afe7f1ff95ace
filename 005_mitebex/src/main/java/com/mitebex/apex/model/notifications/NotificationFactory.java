/*
 * Declares one creation method per notification kind (group, team, person, device and live) plus
 * one for notification events. It holds no state, and each method returns the notification subtype
 * its name gives.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.Date;

public interface NotificationFactory {
	
	/**
	 * Group, team and person creation share the recipient, parent, source notification and the
	 * startNotification, isRootNotification and doNotMaxDelay flags. Team creation adds a coverage
	 * timeframe, and person creation adds a route device.
	 */
	GroupNotification createGroupNotification(Recipient recipient,
			Notification parentNotification, SourceNotification sourceNotification,
			boolean startNotification, boolean isRootNotification,
			boolean doNotMaxDelay);

	TeamNotification createTeamNotification(Recipient recipient,
			Notification parentNotification,
			SourceNotification sourceNotification,
			CoverageTimeframe coverageTimeframe, boolean startNotification,
            boolean isRootNotification, boolean doNotMaxDelay);

	PersonNotification createPersonNotification(Recipient recipient,
			Notification parentNotification,
			SourceNotification sourceNotification,
			Device routeDevice, boolean startNotification,
            boolean isRootNotification, boolean doNotMaxDelay);

	/**
	 * Device creation has no isRootNotification flag and takes a sequenceOrder instead.
	 */
	DeviceNotification createDeviceNotification(Recipient recipient,
			Notification parentNotification,
			SourceNotification sourceNotification,
			boolean startNotification,
            boolean doNotMaxDelay, long sequenceOrder);

	/**
	 * A live notification hangs off a DeviceNotification parent and carries its own priority,
	 * business-hours override, repeat count and interval.
	 */
	LiveNotification createLiveNotification(DeviceNotification parentNotification,
			GlobalPIN globalPIN,
			DeviceType deviceType, ProtocolServiceProvider serviceProvider,
			NotificationPriority priority, boolean ignoreBusinessHours,
			int repeat, long interval);

	/**
	 * The returned event type exposes setters for the same target notification, context, status
	 * and target date. In NotificationEventImpl the target date is what getDelay measures against
	 * the current time.
	 */
	NotificationEvent createNotificationEvent(Notification parentNotification,
			Notification targetNotification, NotificationEventContext context,
			NotificationEventStatus status, Date targetDate);
}
