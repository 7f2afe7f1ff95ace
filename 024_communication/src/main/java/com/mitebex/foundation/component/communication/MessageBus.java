package com.mitebex.foundation.component.communication;

import java.util.concurrent.TimeoutException;

/**
 * All entities connecting to the message bus will use this interface.
 */
public interface MessageBus
{
    /**
     * Start the message bus.  Must be called before messages can be sent or received.
     */
    void start() throws Exception;

    /**
     * Shutdown the message bus.
     */
    void shutdown();

    /**
     * Shutdown the message bus immediately.
     */
    void shutdownNow();

    /**
     * Wait for the message bus to terminate.
     * <p>
     * @param timeout
     *        The maximum time to wait in milliseconds
     * @return  Returns true if the message bus has terminated, false if the timeout elapsed.
     * @throws InterruptedException
     *         Thrown if this thread was interrupted, e.g. by itself, another component, or the message bus
     */
    boolean awaitTermination(long timeout) throws InterruptedException;

    /**
     * Start message processing for a component.
     * <p>
     * @param messageBusComponent
     *        The component to start message processing
     * @throws Exception
     *         When message processing could not be started for the component
     */
    void startMessageProcessing(MessageBusComponent messageBusComponent) throws Exception;

    /**
     * Stop message processing for a component.
     * <p>
     * @param messageBusComponent
     *        The component to stop message processing
     * @param timeout
     *        The maximum time to wait for the component to stop
     * @throws InterruptedException,TimeoutException
     *         Thrown if component will not stop in the timeout
     * @throws Exception
     *         When The component failed to stop
     */
    void stopMessageProcessing(MessageBusComponent messageBusComponent, long timeout) throws InterruptedException, TimeoutException, Exception;

    /**
     * Register a component as a publisher of the message type. If the component is
     * already subscribed as a publisher to the message type, the request will be
     * ignored.
     * <p>
     * @param messageBusComponent
     *        The component that will publish the message type
     * @param messageType
     *        The class of messages the component will publish
     */
    void publish(MessageBusComponent messageBusComponent, Class<? extends MessageBusMessage> messageType);

    /**
     * Remove a component as a publisher of the message type.
     * <p>
     * @param messageBusComponent
     *        The component that will no longer publish the message type
     * @param messageType
     *        The class of messages the component published
     */
    void unpublish(MessageBusComponent messageBusComponent, Class<? extends MessageBusMessage> messageType);

    /**
     * Register a component as a listener for the message type. If the component is
     * already subscribed as a listener to the message type, the request will be
     * ignored. Messages of the type will be sent to the component's doWork method.
     * <p>
     * @param component
     *        The component that will listen for the message type
     * @param messageType
     *        The class of messages the component will listen for
     */
    void listen(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);
    /**
     * Overload of listen that also attaches routing criteria to the subscription. The routing
     * criteria decide which listeners receive a message of the type. A component holds either a
     * listen or a consume subscription for a given type, never both.
     */
    void listen(MessageBusComponent component, Class<? extends MessageBusMessage> messageType, RoutingCriteria routingCriteria);

    /**
     * Register a component as a consumer for the message type. If the component is
     * already subscribed as a listener or consumer of the message type, the request will be ignored.
     * A component can only be have one type of subscription (LISTEN or CONSUME) for a
     * given message type. Messages of the type will be sent to the component's doWork method.
     * <p>
     * @param component
     *        The component that will consume the message type
     * @param messageType
     *        The class of messages the component will consume
     */
    void consume(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);
    /**
     * Overload of consume that also attaches routing criteria to the subscription. Each message
     * goes to one consumer chosen using those criteria, unlike listeners. The chosen consumer must
     * then call consumed or failed. Otherwise, after the consumption timeout the message is
     * returned for delivery to another consumer.
     */
    void consume(MessageBusComponent component, Class<? extends MessageBusMessage> messageType, RoutingCriteria routingCriteria);

    /**
     * Remove all publish, listen, and consume subscriptions to the message type. The effect of this is that
     * the component will no longer send as a publisher or receive as a listener or consumer messages
     * of the type. However, it may receive reply messages if the sender timed out awaiting a response
     * from a synchronous request.
     * <p>
     * @param component
     *        The component whose subscriptions are to be removed
     * @param messageType
     *        The type of message the component should unsubscribe
     */
    void unsubscribe(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);

    /**
     * Asynchronously post a message to components of the message's type.
     * <p>
     * @param message
     *        A class that extends MessageBusMessage and contains the information to be pushed
     * @throws IllegalStateException
     *         The message bus has not yet started (i.e., start() not called) or has yet to start
     *         and be ready to accept requests
     */
    void post(MessageBusMessage message);

    /**
     * Posts message to the bus and awaits to receive a response.
     * Note, the thread will be blocked while waiting for the response.
     * <p>
     * @param message
     *        A class that extends MessageBusMessage and contains the information to be pushed
     * @param timeout
     *        The timeout to wait for the response in milliseconds.
     * @return Object
     *        The response from the consumer of the message
     * @throws InterruptedException
     *        Thrown if this thread was interrupted, e.g. by itself, another component, or the message bus
     * @throws TimeoutException
     *        The response timeout was exceeded.
     * @throws Exception
     *        When The component failed to process the message
     */
    Object request(MessageBusMessage message, long timeout) throws InterruptedException, TimeoutException, Exception;

    /**
     * Notifies the message bus that the message was received and successfully processed.
     * This must be called when the consumer doWork thread is complete with the message.
     * If consumption acknowledgment does not occur within the timeout, the message will
     * be returned for delivery to another consumer (if there is one).
     * @param message
     *        The processed message that is being reported as consumed
     * @throws IllegalArgumentException
     *         The message was null or did not have a valid ID
     * @throws IllegalStateException
     *         The message bus has not yet started (i.e., start() not called) or has yet to start
     *         and be ready to accept requests
     */
    void consumed(MessageBusMessage message);

    /**
     * Notifies the message bus that the message was received but could not be processed by the
     * consumer. This will cause recovery to occur where the message is returned for delivery to
     * another consumer. The message will be dropped if consumption fails more than
     * MESSAGE_MAX_CONSUMPTION_ATTEMPTS.  The message will be recovered after delay milliseconds.
     * @param message
     *        The message that was not processed by the consumer
     * @param delay
     *        The time, in milliseconds, to wait before redelivering the message
     * @throws IllegalArgumentException
     *         The message was null or did not have a valid ID
     * @throws IllegalStateException
     *         The message bus has not yet started (i.e., start() not called) or has yet to start
     *         and be ready to accept requests
     */
    void failed(MessageBusMessage message, long delay);

    /**
     * Add a message to locally deliver. This is used for testing and simulation. This should
     * not be used under normal circumstances; use post() instead.
     * <p>
     * @param message
     *        The message to add to local queue.
     */
    void addLocalMessage(MessageBusMessage message);

    /**
     * Remove a message from locally deliver. This is used for testing and simulation. This should
     * not be used under normal circumstances; use post() instead.
     * <p>
     * @param message
     *        The message to remove from the local queue.
     */
    void removeLocalMessage(MessageBusMessage message);

    /**
     * Get the number of local messages. This is used for testing and simulation. This should
     * not be used under normal circumstances.
     * <p>
     * @return The number of local messages
     */
    int getLocalMessageSize();

    /**
     * Get the message bus id.  This is unique for every instance of a message bus that
     * is instantiated.
     * @return The message bus id
     */
    long getMessageBusId();

    /**
     * Get the message bus URL.
     * @return The message bus URL
     */
    String getURL();

    /**
     * Get the current number of unconsumed messages.
     * <p>
     * @return The number of unconsumed messages
     */
    long getNumUnconsumedMessages();

    /**
     * Get the number of times communication with a broker was lost.
     * @param brokerName
     *        The name of the broker
     * @return The number of times communication was lost
     */
    long getNetworkInterruptedTimes(String brokerName);

    /**
     * Return whether the message bus has two way communication with messageBusId.
     * If it does not know, then it assumes it does not have two way communication.
     * This becomes necessary because the information comes from sources that are not
     * in lock-step with each other.  For example, a control message needs to be sent
     * on outbound communication and a result of it is that inbound communication goes
     * active, which notifies all communication to restart.  But, the control message
     * might be checked before the inbound communication is re-established.
     * @param messageBusId
     *        The message bus ID to check for two way communication with
     * @return Whether the message bus has two-way communication with messageBusId
     */
    boolean hasTwoWayCommunication(long messageBusId);

    /**
     * Returns true if there is inbound communication from the specified message bus and false otherwise.
     *
     * @param messageBusId
     *        The message bus ID to check for inbound communication with
     * @return Whether the message bus has Inbound communication with messageBusId
     */
    boolean hasInboundCommunication(long messageBusId);

    /**
     * Returns true if there is outbound communication to the specified message bus and false otherwise.
     *
     * @param messageBusId
     *        The message bus ID to check for outbound communication with
     * @return Whether the message bus has outbound communication with messageBusId
     */
    boolean hasOutboundCommunication(long messageBusId);

    /**
     * Reconnect with the remote node at the given URL.
     */
    void reconnectWithNode(String remoteUrl, long bridgeType);
}
