package com.mitebex.apex.dao;

import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.team.TeamEscalationResult;

import java.util.Date;
import java.util.List;

/**
 * Interface for accessing the {@link NotificationEvent} persisted model objects.
 * 
 */
public interface NotificationEventDAO {

    /**
     * Obtains a NotificationEvent from the persistent store by id.
     * 
     * @param notificationEvntId
     *            long
     * @return NotificationEvent
     */
    NotificationEvent getNotificationEvent(long notificationEvntId);

    /**
     * Creates or updates a NotificationEvent in the persistent store.
     * 
     * @param notificationEvent
     */
    void saveOrUpdateNotificationEvent(NotificationEvent notificationEvent);

    /**
     * Deletes a NotificationEvent from the persistent store by id.
     * 
     * @param notificationEventId
     *            long
     */
    void deleteNotificationEvent(long notificationEventId);

    /**
     * Deletes a NotificationEvent from the persistent store.
     * 
     * @param notificationEvent
     *            {@link NotificationEvent}
     */
    void deleteNotificationEvent(NotificationEvent notificationEvent);

    /**
     * Deletes all the NotificationEvents from the persistent store for the given node.
     * 
     * @param nodeId
     *            long
     */
    void deleteAllNotificationEvents(long nodeId);

    /**
     * Obtains the list of pending notification events for the given node.
     * 
     * @param node
     *            The node to query.
     * @return List of notification event that musts be evaluated
     */
    List<NotificationEvent> getPendingNotificationEvents(Node node);

    /**
     * Deletes all expired notification events from the persistent store.
     * 
     * @param expiryDate
     *            {@link Date} - all notification events having expiry dates earlier than this date will be deleted.
     * @return int - the number of events expired
     */
    int deleteExpiredNotificationEvents(Date expiryDate);

    /**
     * Deletes all notification events for the given event Id.
     * 
     * @param eventId
     *            long
     */
    void deleteAllNotificationEventsForEvent(long eventId);

    /**
     * Deletes all notification events for the given recipient.
     * 
     * @param participant
     *            {@link Recipient}
     */
    void deleteAllNotificationEventsForRecipient(Recipient participant);

    /**
     * Obtains the ids of all notification events for the given interaction.
     * 
     * @param interactionId
     *            long
     * @return List<Long>
     */
    List<Long> getAllNotificationEvents(long interactionId);

    /**
     * Processes the escalated event with the given id now.
     * 
     * @param eventId
     *            long
     * @return {@link TeamEscalationResult}
     */
    TeamEscalationResult processEscalatedEventNow(long eventId);

    /**
     * Removes the escalated event from the list of escalated events at the same level of escalation as the event passed in.
     * 
     * @param eventId
     *            long
     * @return boolean
     */
    boolean removeEscalatedEvent(long eventId);
}
