package com.mitebex.foundation.component.communication;

import java.util.concurrent.TimeoutException;

/**
 * <aside> The MessageBus is the central communication management interface for the Foundation. It handles the registry
 * of subscribed components, publishing & cancelling publishing of messages, as well as the handling of messages.
 * </aside>
 */
public interface MessageBus {

	/** Starts the MessageBus instance and sets it up for consuming messages */
	public abstract void start() throws Exception;

	/**
	 * Stops the MessageBus instance, waiting up to the given number of milliseconds.
	 */
	public abstract void stop(final long maxWaitAfterMillis) throws InterruptedException, TimeoutException, Exception;

	/**
	 * Starts the message processing service for the given component.
	 * 
	 * @param component Component to start message processing for.
	 */
	public abstract void startMessageProcessing(MessageBusComponent component) throws Exception;

	/**
	 * Stops the message processing service for the given component.
	 * 
	 * @param component Component to stop message processing for.
	 * @param maxWaitAfterMillis time to wait in milliseconds
	 */
	public abstract void stopMessageProcessing(MessageBusComponent component, long maxWaitAfterMillis)
			throws InterruptedException, TimeoutException, Exception;

	/**
	 * Sets up a component for publishing messages of the provided type.
	 * 
	 * @param component component to publish the message for
	 * @param messageType class of the message type which will be published
	 */
	public abstract void publish(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);

	/**
	 * Removes the component as a publisher of messages of the provided type
	 * 
	 * @param component component to remove as publisher
	 * @param messageType class of the message type which will no longer be published
	 */
	public abstract void unpublish(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);

	/**
	 * Registers the component as a listener for messages of the provided type.
	 * 
	 * @param component component to act as the listener
	 * @param messageType type defining the topic ("listen to messages of this type")
	 */
	public abstract void listen(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);

	/**
	 * Registers the component as a listener for messages of the provided type.
	 * 
	 * @param component component to act as the listener
	 * @param messageType type defining the topic ("listen to messages of this type")
	 * @param messageSelector a criteria to select messages to listen for
	 */
	public abstract void listen(MessageBusComponent component, Class<? extends MessageBusMessage> messageType, RoutingCriteria messageSelector);

	/**
	 * Creates a subscription on messages of the provided type.
	 * 
	 * @param component component which subscribes for the messages
	 * @param messageType class of the message type to consume
	 */
	public abstract void consume(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);

	/**
	 * Creates a subscription on messages of the provided type.
	 * 
	 * @param component component which subscribes for the messages
	 * @param messageType class of the message type to consume
	 * @param messageSelector a criteria to select messages to consume
	 */
	public abstract void consume(MessageBusComponent component, Class<? extends MessageBusMessage> messageType, RoutingCriteria messageSelector);

	/**
	 * Removes a subscription on messages of the provided type.
	 * 
	 * @param component component to remove the subscription for
	 * @param messageType class of the message type to remove subscription for
	 */
	public abstract void unsubscribe(MessageBusComponent component, Class<? extends MessageBusMessage> messageType);

	/**
	 * Forwards to the appropriate destination based on message properties
	 * 
	 * @param message message to send to any subscribed components whose properties match those provided in the message
	 */
	public abstract void post(MessageBusMessage message);

	/**
	 * Forwards to the appropriate destination based on message properties and waits for the reply.
	 * 
	 * @param request message to send to any subscribed components whose properties match those provided in the message
	 * @param receiveTimeout time in milliseconds after which the 'receive' operation will be terminated
	 */
	public abstract Object request(MessageBusMessage request, long receiveTimeout) throws InterruptedException, TimeoutException, Exception;

	/**
	 * Marks the message as consumed
	 * 
	 * @param message message that was consumed
	 */
	public abstract void consumed(MessageBusMessage message);

	/**
	 * Marks the delivery of the message as failed
	 * 
	 * @param message message that failed
	 * @param delay delay in milliseconds
	 */
	public abstract void failed(MessageBusMessage message, long delay);

	/**
	 * Adds the local message to the cache of the message bus.
	 * 
	 * @param message
	 */
	public abstract void addLocalMessage(MessageBusMessage message);

	/**
	 * Removes the local message from cache of the message bus.
	 * 
	 * @param message
	 */
	public abstract void removeLocalMessage(MessageBusMessage message);

	/**
	 * Returns the number of local messages in the cache.
	 */
	public abstract int getLocalMessageSize();

	public abstract long getMessageBusId();

	/**
	 * Returns a URL of this message bus instance
	 * 
	 * @return String URL
	 */
	public abstract String getURL();

	/**
	 * Returns the number of messages that have been posted but have not been consumed yet.
	 */
	public abstract long getNumUnconsumedMessages();

	/**
	 * Get the number of times communication with a broker was lost since the previous call.
	 * @param brokerName
	 *        The URL of the remote broker
	 * @return The number of times communication was lost
	 */
	public abstract long getNetworkInterruptedTimes(String brokerName);

	/**
	 * Return whether the message bus has two way communication with messageBusId.
	 * If it does not know, then it assumes it does not have two way communication.
	 * @param messageBusId
	 *        The message bus ID to check for two way communication with
	 * @return Whether the message bus has two-way communication with messageBusId
	 */
	public abstract boolean hasTwoWayCommunication(long messageBusId);

	/**
	 * Returns true if there is inbound communication from the specified message bus and false otherwise.
	 */
	public abstract boolean hasInboundCommunication(long messageBusId);

	/**
	 * Returns true if there is outbound communication to the specified message bus and false otherwise.
	 */
	public abstract boolean hasOutboundCommunication(long messageBusId);

	/**
	 * Reconnect with the remote message bus at the given URL.
	 * @param remoteUrl
	 *        The URL of the remote broker
	 * @param messageBusId
	 *        The ID of the remote message bus
	 */
	public abstract void reconnectWithNode(String remoteUrl, long messageBusId);
}
