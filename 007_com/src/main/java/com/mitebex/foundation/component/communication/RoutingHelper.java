package com.mitebex.foundation.component.communication;

/**
 * Facts a message may need while scoring a subscriber in
 * {@link MessageBusMessage#scoreSubscriber(RoutingCriteria, RoutingHelper)}: how many consumers
 * compete, and which node owns a notification or an event.
 */
public interface RoutingHelper {

    /**
     * @return the number of consumers eligible for the message.
     */
    int getNumberOfConsumers();

    /**
     * @return the id of the node that owns the notification, or null if unknown.
     */
    Long getNotificationOwnerId(long notificationId);

    /**
     * @return the id of the node that owns the event, or null if unknown.
     */
    Long getEventOwnerId(long eventId);
}
