/*
 * Builds the notification tree under a source notification, along with the events that move
 * notifications between statuses. Each create method for group, team, person and device
 * notifications makes the matching Impl and links it to its parent in both directions. It copies
 * the event and company name from the source notification, takes its order from
 * getNextNotificationOrder on that source, sets the flags it was given and saves the result
 * through NotificationService before returning it. Live notifications hang under a device
 * notification and also link the assigned PIN both ways. Events are only built, not saved, so
 * saving or offering them is left to the caller.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationImpl;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationImpl;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.services.node.NotificationService;

import java.util.Date;

public class NotificationFactoryImpl implements NotificationFactory
{
    /**
     * Must be set before any create method except createNotificationEvent, all of which save
     * through it.
     */
    private NotificationService notificationService;

    /**
     * Dereferences both parentNotification and sourceNotification, so neither may be null.
     */
    public GroupNotification createGroupNotification(Recipient recipient, Notification parentNotification, SourceNotification sourceNotification, boolean escalated, boolean allowDupl, boolean isEmergency)
    {
        GroupNotification groupNotification = new GroupNotificationImpl();
        groupNotification.setRecipient(recipient);
        groupNotification.setParent(parentNotification);
        // Links both directions: the child points at its parent and the parent lists the child.
        parentNotification.addChild(groupNotification);

        groupNotification.setSourceNotification(sourceNotification);
        groupNotification.setEvent(sourceNotification.getEvent());
        groupNotification.setCompanyName(sourceNotification.getCompanyName());
        groupNotification.setEscalated(escalated);
        groupNotification.setAllowDuplicated(allowDupl);
        groupNotification.setUseEmergencyDevice(isEmergency);
        groupNotification.setOrder(sourceNotification.getNextNotificationOrder());

        // Saved before it is returned, so callers receive a notification that has already been
        // stored.
        getNotificationService().saveOrUpdateNotification(groupNotification);

        return groupNotification;
    }

    /**
     * Same steps as the group case, plus the coverage timeframe the team notification is tied to.
     */
    public TeamNotification createTeamNotification(Recipient recipient, Notification parentNotification, SourceNotification sourceNotification, CoverageTimeframe timeframe, boolean escalated, boolean allowDupl, boolean isEmergency)
    {
        TeamNotification teamNotification = new TeamNotificationImpl();
        teamNotification.setRecipient(recipient);
        teamNotification.setParent(parentNotification);
        parentNotification.addChild(teamNotification);

        teamNotification.setSourceNotification(sourceNotification);
        teamNotification.setEscalated(escalated);
        teamNotification.setAllowDuplicated(allowDupl);
        teamNotification.setUseEmergencyDevice(isEmergency);
        teamNotification.setOrder(sourceNotification.getNextNotificationOrder());
        teamNotification.setEvent(sourceNotification.getEvent());
        teamNotification.setCompanyName(sourceNotification.getCompanyName());
        teamNotification.setTimeframe(timeframe);
        getNotificationService().saveOrUpdateNotification(teamNotification);

        return teamNotification;
    }

    /**
     * Same steps as the group case, but the given device is stored through setDeviceOnlyDevice and
     * the emergency flag is also set.
     */
    public PersonNotification createPersonNotification(Recipient recipient, Notification parentNotification, SourceNotification sourceNotification, Device device, boolean escalated, boolean allowDupl, boolean isEmergency)
    {
        PersonNotification personNotification = new PersonNotificationImpl();
        personNotification.setRecipient(recipient);
        personNotification.setParent(parentNotification);
        parentNotification.addChild(personNotification);

        personNotification.setSourceNotification(sourceNotification);
        personNotification.setDeviceOnlyDevice(device);
        personNotification.setEscalated(escalated);
        personNotification.setAllowDuplicated(allowDupl);
        personNotification.setUseEmergencyDevice(isEmergency);
        personNotification.setOrder(sourceNotification.getNextNotificationOrder());
        personNotification.setEvent(sourceNotification.getEvent());
        personNotification.setCompanyName(sourceNotification.getCompanyName());

        getNotificationService().saveOrUpdateNotification(personNotification);

        return personNotification;
    }

    /**
     * Takes no emergency flag; it records the clusterId instead.
     */
    public DeviceNotification createDeviceNotification(Recipient recipient, Notification parentNotification, SourceNotification sourceNotification, boolean escalated, boolean allowDupl, long clusterId)
    {
        DeviceNotification deviceNotification = new DeviceNotificationImpl();
        deviceNotification.setRecipient(recipient);
        deviceNotification.setParent(parentNotification);
        parentNotification.addChild(deviceNotification);
        
        deviceNotification.setSourceNotification(sourceNotification);
        deviceNotification.setEscalated(escalated);
        deviceNotification.setAllowDuplicated(allowDupl);
        deviceNotification.setOrder(sourceNotification.getNextNotificationOrder());
        deviceNotification.setEvent(sourceNotification.getEvent());
        deviceNotification.setCompanyName(sourceNotification.getCompanyName());
        deviceNotification.setClusterId(clusterId);

        getNotificationService().saveOrUpdateNotification(deviceNotification);

        return deviceNotification;
    }

    /**
     * The root is the device notification's source notification, and no order is assigned here.
     * pinAssigned, deviceNotification and its recipient must all be non-null, since each is
     * dereferenced.
     */
    public LiveNotification createLiveNotification(DeviceNotification deviceNotification, GlobalPIN pinAssigned, DeviceType deviceType, ProtocolServiceProvider provHandled, NotificationPriority priority, boolean device2WayCapability, int seqNumber, NotificationCommodity commodity, long clusterId)
    {
        LiveNotification liveNotification = new LiveNotificationImpl();
        liveNotification.setRoot(deviceNotification.getSourceNotification());
        liveNotification.setParent(deviceNotification);
        deviceNotification.addChild(liveNotification);

        liveNotification.setEvent(deviceNotification.getEvent());
        liveNotification.setCompanyName(deviceNotification.getCompanyName());

        // The PIN takes its target name from the device notification's recipient before it is
        // linked.
        pinAssigned.setTargetName(deviceNotification.getRecipient().getNotificationTargetName());
        liveNotification.setDevicePIN(pinAssigned);
        // PIN and live notification reference each other, so either can reach the other.
        pinAssigned.setLiveNotification(liveNotification);

        liveNotification.setDeviceType(deviceType);
        liveNotification.setPriority(priority);
        liveNotification.setDeliveryProvider(provHandled);
        liveNotification.setDevice2WayCapability(device2WayCapability);
        liveNotification.setSequenceNumber(seqNumber);
        liveNotification.setNotificationCommodity(commodity);
        liveNotification.setClusterId(clusterId);

        getNotificationService().saveOrUpdateNotification(liveNotification);

        return liveNotification;
    }

    /**
     * Stores only the origin's id, not the origin object. It takes the company name from the
     * origin, not the target, and does not save the event.
     */
    public NotificationEvent createNotificationEvent(Notification origin, Notification target, NotificationEventContext context, NotificationEventStatus newStatus, Date targetDate)
    {
        NotificationEvent event = new NotificationEventImpl();
        event.setOriginNotificationID(origin.getId());
        event.setTargetNotification(target);
        event.setTargetDate(targetDate);
        event.setStatus(newStatus);
        event.setContext(context);
        event.setCompanyName(origin.getCompanyName());

        return event;
    }

    public NotificationService getNotificationService()
    {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService)
    {
        this.notificationService = notificationService;
    }
}
