package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.time.Group;

import java.util.Collection;

/**
 * Its worker notifications are typed as RecipientNotification, so the collection can hold device
 * or group notifications.
 */
public interface GroupNotification extends RecipientNotification {

    /**
     * This takes GroupNotificationState, not the DeviceNotificationState used by device
     * notifications.
     */
    public void setState(GroupNotificationState state);

    public Group getGroup();

    public Collection<RecipientNotification> getWorkerNotifications();

    /**
     * Sets whether the emergency device should be used for delivery.
     *
     * @param inValue true-use it, false-don't use it.
     */
    public void setUseEmergencyDevice(boolean inValue);

    /**
     * @return whether the emergency device should be used for delivery.
     */
    public boolean isUseEmergencyDevice();


    public boolean isPublishOnActivate();

    public void setPublishOnActivate(boolean b);

}
