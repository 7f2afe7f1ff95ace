/*
 * Contract for everything the bus carries. The bus stamps the id and poster when the message is
 * posted, and routing uses getMessageProperties and the two scoreSubscriber methods to rank
 * subscribers. Delivery is governed by isTransient, the time to live, the attempt time and the
 * consumer delivery limit. When delivery fails, deliveryFailed may return a substitute message,
 * which is posted in place of the original.
 */
package com.mitebex.foundation.component.communication;

import java.util.Date;

/**
 * A message carried by the {@link MessageBus}. Besides its payload (declared by the implementing
 * class) a message holds its id, its poster, its routing properties and its delivery settings.
 * 
 * @see MessageBusMessageImpl
 */
public interface MessageBusMessage {

    /**
     * @return the id the bus gave the message when it was posted.
     */
    long getId();

    /**
     * Set by the bus when the message is posted; getId reports this value afterwards, and clone
     * keeps it.
     */
    void setId(long id);

    /**
     * @return the component that posted the message.
     */
    MessageBusComponentDescriptor getPoster();

    /**
     * Set by the bus when the message is posted to record the component that sent it.
     */
    void setPoster(MessageBusComponentDescriptor poster);

    /**
     * @return the routing properties of the message.
     */
    RoutingCriteria getMessageProperties();

    /**
     * Scores how well a subscriber suits this message: 0 means not at all, higher is better.
     * 
     * @param subscriberProperties
     *            the routing criteria of the subscriber
     */
    int scoreSubscriber(RoutingCriteria subscriberProperties);

    /**
     * As {@link #scoreSubscriber(RoutingCriteria)}, with a helper that knows the number of
     * competing consumers and the owners of notifications and events.
     */
    int scoreSubscriber(RoutingCriteria subscriberProperties, RoutingHelper routingHelper);

    /**
     * @return true if the message is delivered once to the current subscribers and then discarded.
     */
    boolean isTransient();

    /**
     * @return the time to live in milliseconds, or null for no limit.
     */
    Long getTimeToLive();

    /**
     * Null removes the limit, and any other value is in milliseconds.
     */
    void setTimeToLive(Long timeToLive);

    /**
     * @return true if the message must be posted without waiting.
     */
    boolean isImmediatePost();

    /**
     * Called when the message could not be delivered.
     * 
     * @return a message to post in its place (for example a failure reply), or null.
     */
    MessageBusMessage deliveryFailed();

    /**
     * @return true if the message is a request to an external service.
     */
    boolean isExternalServiceRequest();

    /**
     * @return the time of the last delivery attempt.
     */
    Date getAttemptTime();

    /**
     * Records the time of the latest delivery attempt, which getAttemptTime then reports.
     */
    void setAttemptTime(Date attemptTime);

    /**
     * @return the maximum number of delivery attempts to consumers.
     */
    int getConsumerDeliveryLimit();

    /**
     * The company the message belongs to.
     */
    String getCompanyName();

    /**
     * Stores the name as given, without any check.
     */
    void setCompanyName(String companyName);

    /**
     * @return a copy of the message with the same id.
     */
    MessageBusMessage clone();
}
