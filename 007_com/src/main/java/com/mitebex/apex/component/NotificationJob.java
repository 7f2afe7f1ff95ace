/*
 * Collects ids of live notifications into a Notification-type job tagged with a cluster id, and
 * later turns those ids back into validated LiveNotification objects through a
 * NotificationService. Ids go in through addNotificationID or addNotification and are kept in a
 * list created on first use. getNotifications and getNotificationsForReadOnly both pass the
 * service and the id list to ensureValidParameter, load the notifications, then run the private
 * checkData over the result before returning it.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.util.ArrayList;
import java.util.List;

/*********************************************************************
 * Notification Job
 */
public class NotificationJob extends TelviRoObject implements Job
{
    private List<Long> notificationIds;
	private long clusterId;

    public NotificationJob()
    {
        super();
    }

    public JobType getType()
    {
        return JobType.Notification;
    }

    /***********************************************************************
     * getNumNotifications
     * 
     * Returns the number of notifications in the notification job.
     */
    public int getNumNotifications()
    {
        // Counts entries, not distinct ids: adding id 7 twice gives 2.
        return this.getNotificationIds().size();
    }

    /***********************************************************************
     * addNotificationID
     * 
     * Add a notification id to the notification job.
     * @param notificationID Notification id
     */
    public void addNotificationID(Long notificationID)
    {
        this.getNotificationIds().add(notificationID);
    }

    /***********************************************************************
     * addNotification
     * 
     * Add a notification(Live) to the notification job.
     * @param notification Notification
     */
    public void addNotification(LiveNotification notification)
    {
        // Stores only the notification's id, not the object; a null notification fails here on
        // getId.
        this.getNotificationIds().add(notification.getId());
    }

    /***********************************************************************
     * getNotifications
     * 
     * Get the live notifications of the notification job.
     * @param notificationService
     */
    public List<LiveNotification> getNotifications(
            NotificationService notificationService)
    {
        ensureValidParameter(notificationService);
        ensureValidParameter(getNotificationIds());

        List<LiveNotification> liveNotifications =
                notificationService.getAllLiveNotifications(getNotificationIds());

        // Validation runs after loading, so the caller gets nothing back if any loaded entry is
        // null or fails its own checkData.
        checkData(liveNotifications);
        return liveNotifications;
    }
    
    /***********************************************************************
     * getNotificationsForReadOnly
     * 
     * Get the live notifications of the notification job for just reading.
     * @param notificationService
     */

    public List<LiveNotification> getNotificationsForReadOnly(
            NotificationService notificationService)
    {
        ensureValidParameter(notificationService);
        ensureValidParameter(getNotificationIds());

        // Same checks in the same order as getNotifications; only the service method used to load
        // differs.
        List<LiveNotification> liveNotifications =
                notificationService.getAllLiveNotificationsForReadOnly(getNotificationIds());

        checkData(liveNotifications);
        return liveNotifications;
    }

    /***********************************************************************
     * checkData
     * Ensure validity of the live notifications.
     * @throws TelviRoInvalidDataException
     */
    private void checkData(List<LiveNotification> liveNotifications) throws TelviRoInvalidDataException
    {
        // Stops at the first problem: a null entry throws TelviRoInvalidDataException, otherwise
        // each notification's own checkData runs; an empty list passes.
        for (LiveNotification liveNotification : liveNotifications)
        {
            if (liveNotification == null)
            {
                throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_NOTIFICAION));
            }
            liveNotification.checkData();
        }
    }


	public List<Long> getNotificationIds() 
    {
        // Lazy creation means callers never get null, and the returned list is the job's own, so
        // changes made through it change the job.
        if ( notificationIds  == null) 
        {
            notificationIds = new ArrayList<Long>();
        }
        return notificationIds;
	}

	public long getClusterId() 
	{
		return clusterId;
	}

	public void setClusterId(long clusterId) 
	{
		this.clusterId = clusterId;
	}


}
