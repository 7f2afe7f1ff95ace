/*
 * Groups live notification ids into one Notification job for a cluster. Ids are added one at a
 * time, either directly or taken from a LiveNotification, into a list created on first use. The
 * getNotifications methods then load all of the ids in one service call and check each loaded
 * entry before returning the list.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class NotificationJob extends TelviRoObject implements Job {
	private List<Long> notificationIds;
	private long clusterId;

	public JobType getType() {
		return JobType.Notification;
	}

	/**
	 * Returns zero for a new job, because the id list is created empty rather than left null.
	 */
	public int getNumNotifications() {
		return getNotificationIds().size();
	}

	public void addNotificationID(Long notificationID) {
		getNotificationIds().add(notificationID);
	}

	public void addNotification(LiveNotification notification) {
		// Only the id is kept; the job does not hold the notification object.
		getNotificationIds().add(notification.getId());
	}

	/**
	 * The ids are loaded in one call. A null entry or one failing its own checkData throws
	 * TelviRoInvalidDataException, and no list is returned.
	 */
	public List<LiveNotification> getNotifications(NotificationService notificationService) {
		ensureValidParameter(notificationService);
		ensureValidParameter(getNotificationIds());
		List<LiveNotification> liveNotifications = notificationService.getAllLiveNotifications(getNotificationIds());
		checkData(liveNotifications);
		return liveNotifications;
	}

	/**
	 * Runs the same checks as getNotifications but loads through the service's read-only variant.
	 */
	public List<LiveNotification> getNotificationsForReadOnly(NotificationService notificationService) {
		ensureValidParameter(notificationService);
		ensureValidParameter(getNotificationIds());
		List<LiveNotification> liveNotifications = notificationService.getAllLiveNotificationsForReadOnly(getNotificationIds());
		checkData(liveNotifications);
		return liveNotifications;
	}

	/**
	 * Stops at the first null or invalid entry, after the entries before it have passed their own
	 * checks.
	 */
	private void checkData(List<LiveNotification> liveNotifications) throws TelviRoInvalidDataException {
		for (LiveNotification n:liveNotifications) {
			if (n == null)
				throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_NOTIFICAION));

			n.checkData();
		}
	}

	public List<Long> getNotificationIds() {
		if (notificationIds == null)
			notificationIds = new ArrayList<Long>();
		return notificationIds;
	}

	public long getClusterId() {
		return clusterId;
	}

	public void setClusterId(long clusterId) {
		this.clusterId = clusterId;
	}
}
