/*
 * Keeps a job's notification ids, each paired with the transient content held for that
 * notification, and hands back the full notifications with that content restored. Subclasses add
 * entries through addNotification, where a repeated id replaces the earlier content. The two
 * getters fetch notifications by id from a NotificationService, restore each one's transient
 * content from the map, and then run its checkData.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractJob extends TelviRoObject implements Job
{
	private       JobType                                       type;
	/**
	 * Keyed by notification id; because it is a HashMap, the list from getNotificationIds has no
	 * guaranteed order.
	 */
	private   Map<Long, Map<String, CommodityField>> transientContents = new HashMap<Long, Map<String, CommodityField>>();
	
	protected AbstractJob(JobType type)
	{
		this.type = type;
	}
	
	public JobType getType()
	{
		return type;
	}
	
	public int getNumNotifications()
	{
		return transientContents.size();
	}
	
	public List<Long> getNotificationIds()
	{
		List<Long> notificationIds = new ArrayList<Long>();
		notificationIds.addAll(transientContents.keySet());
		return notificationIds;
	}
	
	public List<LiveNotification> getNotifications(NotificationService notificationService)
	{
		ensureValidParameter(notificationService);
		List<LiveNotification> notifications = notificationService.getAllLiveNotifications(getNotificationIds());
		// Restores each notification's transient content and then validates it. A notification
		// that fails its check throws TelviRoInvalidDataException.
		populateAndCheckData(notifications);
		return notifications;
	}
	
	public List<LiveNotification> getNotificationsForReadOnly(NotificationService notificationService)
	{
		ensureValidParameter(notificationService);
		// Same as getNotifications, except that it uses the service's read-only lookup.
		List<LiveNotification> notifications = notificationService.getAllLiveNotificationsForReadOnly(getNotificationIds());
		populateAndCheckData(notifications);
		return notifications;
	}
	
	protected void addNotification(long notificationId, Map<String, CommodityField> transientContent)
	{
		transientContents.put(Long.valueOf(notificationId), transientContent);
	}
	
	private void populateAndCheckData(List<LiveNotification> notifications)
		throws TelviRoInvalidDataException
	{
		assert notifications != null;
		for (LiveNotification notification : notifications) {
			// The notification's id must be a key in transientContents; that is asserted only when
			// assertions are enabled, and otherwise a missing id sets null content.
			notification.setTransientContent(getTransientContent(notification.getId()));
			notification.checkData();
		}
	}
	
	private Map<String, CommodityField> getTransientContent(long notificationId)
	{
		assert transientContents.containsKey(Long.valueOf(notificationId));
		return (transientContents.get(Long.valueOf(notificationId)));
	}
}
