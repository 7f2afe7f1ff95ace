/*
 * Works like a notification job but is typed Query: it keeps a lazily created list of
 * live-notification ids plus a cluster id. getNotifications loads them through a
 * NotificationService, passing the service and the ids to ensureValidParameter first and checking
 * every returned notification afterwards. A single deprecated id field is kept alongside but is
 * not read by getNotifications.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.services.node.NotificationService;

import java.util.ArrayList;
import java.util.List;

public class QueryJob extends TelviRoObject implements Job
{
	
    /**
     * Only reached through its own getter and setter; the list below is what loading uses.
     */
    @Deprecated
    private Long liveNotificationId;
    private List<Long> liveNotificationIds;
	private long clusterId;

    public QueryJob()
    {
        super();
    }

	public long getClusterId() 
	{
		return clusterId;
	}

	public void setClusterId(long clusterId) 
	{
		this.clusterId = clusterId;
	}


    public JobType getType()
    {
        return JobType.Query;
    }

    /***********************************************************************
     * addNotificationID
     * 
     * Add a notification id to the query job.
     * @param notificationID Notification id
     */
    public void addNotificationID(Long notificationID)
    {
        this.getNotificationIds().add(notificationID);
    }

    /***********************************************************************
     * addNotification
     * 
     * Add a notification(Live) to the query job.
     * @param notification Notification
     */
    public void addNotification(LiveNotification notification)
    {
        this.getNotificationIds().add(notification.getId());
    }

    /***********************************************************************
     * getNotifications
     * 
     * Get the live notifications of the query job.
     * @param notificationService
     */
    public List<LiveNotification> getNotifications(
            NotificationService notificationService)
    {
        ensureValidParameter(notificationService);
        ensureValidParameter(getNotificationIds());

        List<LiveNotification> liveNotifications =
                notificationService.getAllLiveNotifications(getNotificationIds());

        // A null entry or one failing its own checkData aborts the call with an exception instead
        // of returning a partial list.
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
        for (LiveNotification liveNotification : liveNotifications)
        {
            if (liveNotification == null)
            {
                throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_NOTIFICAION));
            }
            liveNotification.checkData();
        }
    }

	public Long getLiveNotificationId() {
		return liveNotificationId;
	}
    @Deprecated
	public void setLiveNotificationId(Long liveNotificationId) {
		this.liveNotificationId = liveNotificationId;
	}


	/**
	 * Creates the list on first call, so adding ids needs no prior setup and callers never receive
	 * null.
	 */
	public List<Long> getNotificationIds() {
		
	    if ( liveNotificationIds  == null) {
	    	liveNotificationIds = new ArrayList<Long>();
	    }
		return liveNotificationIds;
	}

	/**
	 * Stores the given list itself, so later changes to it show in the job; passing null makes the
	 * next getNotificationIds start a new empty list.
	 */
	public void setLiveNotificationIds(List<Long> liveNotificationIds) 
	{
		this.liveNotificationIds = liveNotificationIds;
	}






}
