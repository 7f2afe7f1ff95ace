package com.mitebex.apex.dao;

import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.team.TeamNotification;

import java.util.Map;

/**
 * Data Access Interface for the Notification class.
 * 
 */
public interface NotificationDAO extends GenericDAO<Notification, Long> {

    /**
     * Obtains the notification for the given entityId and entityName combination.
     * 
     * @param entityName
     *            String - the entity name of the SourceTrigger. This is a qualified class name.
     * @param entityId
     *            long - the entity id of the SourceTrigger
     * @return Notification - the notification model
     */
    Notification getNotificationFromEntity(String entityName, long entityId);
    
    /**
     * Loads the InteractionContext by the ID.
     * 
     * @param id
     *            long
     * @return InteractionContext
     */
    InteractionContext getInteractionContext(long id);

    /**
     * Casts the Notification to a GroupNotification
     *
     * @param baseNotification
     *            Notification the notification to cast
     * @return GroupNotification The cast GroupNotification
     */
    GroupNotification castToGroupNotification(Notification baseNotification);

    /**
     * Casts the Notification to a TeamNotification
     *
     * @param baseNotification
     *            Notification the notification to cast
     * @return TeamNotification The cast TeamNotification
     */
    TeamNotification castToTeamNotification(Notification baseNotification);

    /**
     * Casts the Notification to a PersonNotification
     *
     * @param baseNotification
     *            Notification the notification to cast
     * @return PersonNotification The cast PersonNotification
     */
    PersonNotification castToPersonNotification(Notification baseNotification);

    /**
     * Casts the Notification to a DeviceNotification
     *
     * @param baseNotification
     *            Notification the notification to cast
     * @return DeviceNotification The cast DeviceNotification
     */
    DeviceNotification castToDeviceNotification(Notification baseNotification);
    
    /**
     * Obtains the owner of the notification.
     * 
     * @param notificationId
     *            long
     * @return Long
     */
    Long getNotificationOwner(long notificationId);

    /**
     * A copy of the live notification's transient content with every field cloned, so it shares
     * no field with the notification; null when the notification has no transient content.
     */
    Map<String, CommodityField> getSerializableTransientContent(LiveNotification live);
}
