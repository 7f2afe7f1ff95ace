package com.mitebex.apex.dao;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;

import java.util.Collection;
import java.util.List;

/**
 *
 * Holds methods used for persisting DeviceNotification objects to be sent.
 *
 */
public interface DeviceNotificationDAO {

    /**
     * Get an instance that maps to a DeviceNotification DB Entity.
     *
     * @param id The id of the instance.
     * @return The instance of a device notification to return.
     */
    public DeviceNotification getNotification(long id);

    /**
     * Get a collection of notifications for a device.
     *
     * @param device The device to get notifications for.
     * @return A collection of notifications for that device.
     */
    public Collection<DeviceNotification> getNotifications(Device device);

    /**
     * Persist a notification object to the database.
     *
     * @param deviceNotification The notification for a device to save.
     */
    public void saveOrUpdateNotification(DeviceNotification deviceNotification);

    /**
     * Check to see if the source notification being sent contains a duplicate device notification of another source notification already sent to a device.
     *
     * @param deviceNotification Notification that will be inserted in the database after the duplication validation check.
     * @param sourceNotification Notification created for all the device notifications.
     * @return True if there is a duplicate, false if not.
     */
    public boolean isDuplicate(DeviceNotification deviceNotification, SourceNotification sourceNotification);

    /**
     * Get the device notifications by source notification id.
     *
     * @param sourceNotification The source notification the device notification goes with.
     * @return List of all DeviceNotifications associated with a source notification.
     */
    public List<DeviceNotification> getAllDeviceNotifications(SourceNotification sourceNotification);

}
