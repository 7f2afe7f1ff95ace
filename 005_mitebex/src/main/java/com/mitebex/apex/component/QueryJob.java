/*
 * Holds the live notification ids for one Query job within a cluster and loads them through the
 * notification service. Ids build up in a list created on first use, or setLiveNotificationIds
 * replaces the whole list. A separate single-id field is kept for older callers and is not part of
 * that list.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class QueryJob extends TelviRoObject implements Job {
	private long clusterId;

	public long getClusterId () {
		return clusterId;
	}

	public void setClusterId(long clusterId) {
		this.clusterId = clusterId;
	}

	public JobType getType() {
		return JobType.Query;
	}

	public void addNotificationID(Long notificationID) {
		getNotificationIds().add(notificationID);
	}

	public void addNotification(LiveNotification notification) {
		getNotificationIds().add(notification.getId());
	}

	/**
	 * Throws TelviRoInvalidDataException on the first null entry or on an entry whose own
	 * checkData fails; this class has no read-only variant.
	 */
	public List<LiveNotification> getNotifications(NotificationService notificationService) {
		ensureValidParameter(notificationService);
		ensureValidParameter(getNotificationIds());
		List<LiveNotification> liveNotifications = notificationService.getAllLiveNotifications(getNotificationIds());
		checkData(liveNotifications);
		return liveNotifications;
	}

	private void checkData(List<LiveNotification> liveNotifications) throws TelviRoInvalidDataException {
		for (LiveNotification n:liveNotifications) {
			if (n == null)
				throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_NOTIFICAION));

			n.checkData();
		}
	}

	/**
	 * @deprecated replaced by liveNotificationIds
	 */
	@Deprecated
	private Long liveNotificationId;

	/**
	 * Reads only the single-id field; ids added through addNotificationID do not appear here.
	 */
	public Long getLiveNotificationId() {
		return liveNotificationId;
	}

	/**
	 * @deprecated replaced by liveNotificationIds
	 */
	@Deprecated
	public void setLiveNotificationId(Long liveNotificationId) {
		this.liveNotificationId = liveNotificationId;
	}

	private List<Long> liveNotificationIds;

	public List<Long> getNotificationIds() {
		if (liveNotificationIds == null)
			liveNotificationIds = new ArrayList<Long>();
		return liveNotificationIds;
	}

	/**
	 * Stores the given list itself, so later additions go into it; passing null makes the next
	 * getNotificationIds start a fresh empty list.
	 */
	public void setLiveNotificationIds(List<Long> liveNotificationIds) {
		this.liveNotificationIds = liveNotificationIds;
	}
}
