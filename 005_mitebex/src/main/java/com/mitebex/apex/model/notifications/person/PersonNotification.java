/*
 * Contract for a notification aimed at a person, extending RecipientNotification. It adds a state
 * setter and the choice of devices to notify: emergency devices, or one device-only device. It
 * also adds reply and activation flags (escalate or publish on activate), a replacement person,
 * and access to the escalation device notifications and worker notifications that belong to it.
 */
package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface PersonNotification extends RecipientNotification {
    public void setState(PersonNotificationState state);

    public boolean isUseEmergencyDevice();

    public void setUseEmergencyDevice(boolean useEmergencyDevice);

    public void setDeviceOnlyDevice(Device deviceOnlyDevice);

    public Person getPerson();

    public long getPersonId();

    public boolean isReplyReceived();

    public void setReplyReceived(boolean replyReceived);
    
    public boolean isEscalateOnActivate();

    public void setEscalateOnActivate(boolean escalateOnActivate);
    
    public boolean isPublishOnActivate();

    public void setPublishOnActivate(boolean publishOnAcivate);
    
    public void escalateMemberNotifications(NotificationEvent e);
    
    public List<DeviceNotification> getEscalationDeviceNotifications();

    public Device getDeviceOnlyDevice();
    
    public Date getLastAttemptedDate();
    
    public Collection<RecipientNotification> getWorkerNotifications(); 

	/**
	 * A getter and setter pair for a Person separate from getPerson, and this interface does not
	 * link the two.
	 */
	public Person getReplacement();
	public void setReplacement(Person replacement);
	
	/**
	 * Returns void, so any content it fills in from the context reaches callers only through the
	 * implementing object's own state.
	 */
	public void populateDeviceContent(NotificationEventContext context);
	
}
