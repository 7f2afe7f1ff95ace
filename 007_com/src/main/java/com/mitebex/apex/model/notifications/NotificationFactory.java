/*
 * Declares creation methods for each notification kind. Group, team, person and device
 * notifications each get a recipient, a parent and a source notification, live notifications hang
 * under a device notification, and a separate method creates notification events. Callers supply
 * every value the new object needs through the arguments listed here.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.communication.NotificationCommodity;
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
	 * The three flags set the history, status and acknowledgement options on the new notification;
	 * the team variant adds a coverage timeframe and the person variant a device.
	 */
	public GroupNotification createGroupNotification(Recipient payRecipient, 
			Notification parentNotification, SourceNotification sourceNotification, boolean historyOption, boolean statusOption,
			boolean acknowledgedOption);

	public TeamNotification createTeamNotification(
			Recipient payRecipient, Notification parentNotification,
			SourceNotification sourceNotification, CoverageTimeframe timeframe, boolean historyOption,
			boolean statusOption, boolean acknowledgedOption);

	public PersonNotification createPersonNotification(
			Recipient payRecipient, Notification parentNotification,
			SourceNotification sourceNotification, Device device, boolean historyOption,
			boolean statusOption, boolean acknowledgedOption);

	/**
	 * Unlike the other recipient-based methods it takes no history option, and the expiration is
	 * given in seconds.
	 */
	public DeviceNotification createDeviceNotification(
			Recipient payRecipient, Notification parentNotification, SourceNotification sourceNotification,
			boolean statusOption, boolean acknowledgedOption, long expirationSeconds);

	/**
	 * The parent must be a device notification; the priority, acknowledged flag, commodity and
	 * interval configure this single delivery.
	 */
	public LiveNotification createLiveNotification(
			DeviceNotification parentNotification, GlobalPIN pin, DeviceType deviceType,
			ProtocolServiceProvider protocolProvider,
			NotificationPriority priority, boolean acknowledged, int messageObjectId, NotificationCommodity commodity,
			long notificationInterval);
	
	/**
	 * Takes the values a NotificationEvent carries: the origin and target notifications, context,
	 * status and the target date that decides when the event is due.
	 */
	public NotificationEvent createNotificationEvent(Notification originalNotification, Notification targetNotification, NotificationEventContext context,
			NotificationEventStatus status, Date targetDate);
	
}
