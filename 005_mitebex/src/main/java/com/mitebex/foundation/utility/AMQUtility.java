package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.jmx.DestinationView;
import org.apache.activemq.broker.jmx.QueueView;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.filter.NonCachedMessageEvaluationContext;
import org.apache.activemq.util.JMSExceptionSupport;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This class encompasses a variety of useful utility functions for dealing with Active MQ,
 * like checking for and deleting Queues.
 * 
 * <p>There are no instantiated methods in this class and only static ones should be used.
 */
public class AMQUtility extends JMSUtility {

	private static final String JMS_PROPERTY_BROKER_IN_TIME = xorString(xorChars(""));

	/**
	 * This method checks the Active MQ Virtual Machine to see if the given {@link Destination} exists.
	 * 
	 * @param destination
	 *            the {@link Destination} to check.
	 * 
	 * @param broker
	 *            the AMQ {@link BrokerService} instance in which to check the Virtual Machine.
	 * 
	 * @return {@code true} if the given {@link Destination} is already created and exists, {@code false} otherwise.
	 * 
	 * @throws Exception
	 *             if an error occurs while using the Active MQ API.
	 */
	public static boolean isCreated(Destination destination, BrokerService broker) throws Exception {

		/*
		 * Check to make sure that the given destiantion/broker are propperly specified.
		 */
		if (destination == null) {

			throw new FoundationNullArgumentException(STRINGS[5]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Get the physical destination from the given broker. If there is one then there is a non-null Destination
		 * that exists for the given destination parameter, in which case return true, else return false.
		 */
		return getPhysicalDestination(destination, broker) != null ? true : false;
	}

	/**
	 * This method deletes the given {@link Destination} from the Active MQ Virtual Machine. This
	 * will throw a {@link FoundationInvalidArgumentException} if the given {@link Destination} is neither a
	 * {@link Queue} nor a {@link Topic}.
	 * Care should be taken in the removal of Topics as this cannot be reversed and can result in
	 * lost/undeliverable messages.
	 * 
	 * @param destination
	 *            the {@link Destination} to delete.
	 * 
	 * @param broker
	 *            the AMQ {@link BrokerService} instance in which to delete the destination from.
	 * 
	 * @throws Exception
	 *             if an error occurs while using the Active MQ API.
	 */
	public static void delete(Destination destination, BrokerService broker) throws Exception {

		/*
		 * Check to make sure that the given destination/broker are properly specified.
		 */
		if (destination == null) {

			throw new FoundationNullArgumentException(STRINGS[5]);

		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Use the broker admin view to remove the given destination (a Queue XOR Topic).
		 */
		if (destination instanceof Queue) {

			broker.getAdminView().removeQueue(((Queue) destination).getQueueName());

		} else if (destination instanceof Topic) {

			broker.getAdminView().removeTopic(((Topic) destination).getTopicName());
		} else {

			throw new FoundationInvalidArgumentException(STRINGS[10] + destination);
		}
	}

	/**
	 * This method returns the current number of elements in the given destination. If those elements are to be viewed
	 * or deleted then {@link #getMessages(Queue, String, BrokerService)} should be used.
	 * 
	 * @param destination
	 *            the destination to get the size of.
	 * 
	 * @param broker
	 *            the AMQ {@link BrokerService} instance in which to get the queue size from.
	 * 
	 * @return the current number of elements in given destination.
	 * 
	 * @throws Exception
	 *             if an error occurs while using the Active MQ API.
	 */
	public static long getSize(Destination destination, BrokerService broker) throws Exception {

		/*
		 * Check to make sure that the given destination/broker are properly specified.
		 */
		if (destination == null) {

			throw new FoundationNullArgumentException(STRINGS[5]);

		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Get the physical destination from the broker admin view. If the physical destination does not exist (is
		 * null) then throw an exception.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(destination, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[9] + destination);
		}

		/*
		 * Return the created destination view size.
		 */
		return new DestinationView(broker.getAdminView().getBroker(), physicalDestination).getQueueSize();
	}

	/**
	 * This method purges the given {@link Queue} from the Active MQ {@link BrokerService} instance.
	 * 
	 * @param queue
	 *            the {@link Queue} to purge.
	 * 
	 * @param broker
	 *            the {@link BrokerService} for the Virtual Machine that holds the Queue that is to be purged.
	 * 
	 * @throws Exception
	 *             if an error occurs while using the Active MQ API.
	 */
	public static void purge(Queue queue, BrokerService broker) throws Exception {

		/*
		 * Make sure that the given queue and broker are properly specified.
		 */
		if (queue == null) {

			throw new FoundationNullArgumentException(STRINGS[5]);

		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Get the internal Physical Destination for the given JMS Queue in the given MQ Broker. If there is no queue
		 * with this name then throw an exception.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(queue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + queue);
		}

		/*
		 * The physical destination of a JMS Queue is an org.apache.activemq.broker.region.Queue.
		 */
		final org.apache.activemq.broker.region.Queue amqQueue = (org.apache.activemq.broker.region.Queue) physicalDestination;

		amqQueue.purge();
	}

	/**
	 * Deletes the specified {@link Message} from the {@link Queue}. This will throw an
	 * {@link FoundationInvalidArgumentException} if the {@link Queue} does not exist.
	 * 
	 * @param queue
	 *            the {@link Queue} object to inspect for deleting messages.
	 * 
	 * @param messageId
	 *            the ID of the message to delete.
	 * 
	 * @param broker
	 *            the {@link BrokerService} used to get the internal {@link Queue} to perform the deletion.
	 * 
	 * @return {@code true} if the message was successfully deleted, {@code false} otherwise.
	 * 
	 * @throws Exception
	 *             if there is broker or JMS problem.
	 */
	public static boolean deleteMessage(Queue queue, String messageId, BrokerService broker) throws Exception {

		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(queue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + queue);
		}

		final QueueView queueView = new QueueView(broker.getAdminView().getBroker(), (org.apache.activemq.broker.region.Queue) physicalDestination);

		return queueView.removeMessage(messageId);
	}

	/**
	 * Deletes every {@link Message} on the {@link Queue} whose selector matches the supplied selector. This will throw
	 * an {@link FoundationInvalidArgumentException} if the {@link Queue} does not exist.
	 * 
	 * <p>
	 * <b>Example Selector String:</b> {@code JMSXGroupID IS NULL}.
	 * 
	 * <p>NOTE: The selector string must obey the Active MQ selector syntax and must only include properties that are
	 * actually defined for all {@link Message}s on the {@link Queue} or this method will have no effect.
	 * 
	 * @param queue
	 *            the {@link Queue} from which to delete all matching {@link Message}s.
	 * 
	 * @param selector
	 *            the selector string to match {@link Message}s against.
	 * 
	 * @param broker
	 *            the {@link BrokerService} instance to use to construct the selector for the {@link Queue}.
	 * 
	 * @return the number of {@link Message}s deleted.
	 * 
	 * @throws Exception
	 *             if there is a broker problem.
	 */
	public static int deleteMessages(Queue queue, String selector, BrokerService broker) throws Exception {

		/*
		 * Make sure that the given queue/selector/broker are properly specified.
		 */
		if (queue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);

		}

		if (selector == null) {

			throw new FoundationNullArgumentException(STRINGS[0]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Get the physical destination from the broker and make sure that it is not null.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(queue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + queue);
		}

		/*
		 * Create the connection context for the Queue/Broker and delete the matching messages in the queue.
		 */
		final ConnectionContext connectionContext = createConnectionContext(queue, broker);
		final org.apache.activemq.broker.region.Queue amqQueue = (org.apache.activemq.broker.region.Queue) physicalDestination;

		return amqQueue.deleteMatchingMessages(connectionContext, selector, -1);
	}

	/**
	 * Deletes every {@link Message} on the {@link Queue} whose age is older than the specified time. This can be used
	 * for the common case of deleting {@link Message}s older than 24 hours by passing in a
	 * {@code olderThanMillis} of 86400000. This will throw an {@link FoundationInvalidArgumentException} if the
	 * {@link Queue} does not exist.
	 * 
	 * @param queue
	 *            the {@link Queue} from which to delete all matching {@link Message}s.
	 * 
	 * @param olderThanTime
	 *            the age (in millis) that messages must be older than (from current time) to be deleted.
	 * 
	 * @param broker
	 *            the {@link BrokerService} instance to use to construct the selector for the {@link Queue}.
	 * 
	 * @return the number of {@link Message}s deleted.
	 * 
	 * @throws Exception
	 *             if there is a broker problem.
	 */
	public static int deleteOldMessages(Queue queue, long olderThanTime, BrokerService broker) throws Exception {

		/*
		 * Make sure that the given queue/olderThanTime/broker are properly specified.
		 */
		if (queue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);
		}

		if (olderThanTime < 0) {

			throw new FoundationInvalidArgumentException(STRINGS[6]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		final long currentTime = System.currentTimeMillis();
		final String selector = STRINGS[8] + (currentTime - olderThanTime);

		/*
		 * Delete the messages in the given queue that were sent before the given deadline.
		 */
		return deleteMessages(queue, selector, broker);
	}

	/**
	 * Copies and then deletes every {@link Message} on the first {@link Queue} whose selector matches the supplied
	 * selector to the specified {@link Destination}. This will throw a {@link FoundationInvalidArgumentException}
	 * if the source {@link Queue} does not exist.
	 * 
	 * <p>
	 * <b>Example Selector String:</b> {@code JMSXGroupID IS NULL}.
	 * 
	 * <p>
	 * NOTE: The selector string must obey the Active MQ selector syntax and must only include properties that are
	 * actually defined for all {@link Message}s on the {@link Queue} or this method will have no effect.
	 * 
	 * @param oldQueue
	 *            the {@link Queue} from which to move all matching {@link Message}s.
	 * 
	 * @param selector
	 *            the selector string to match {@link Message}s against.
	 * 
	 * @param newQueue
	 *            the Destination to which to move all matching {@link Message}s.
	 * 
	 * @param broker
	 *            the {@link BrokerService} instance to use to construct the selector for the {@link Queue}.
	 * 
	 * @return the number of {@link Message}s moved.
	 * 
	 * @throws Exception
	 *             if there is a broker problem.
	 */
	public static int moveMessages(Queue oldQueue, String selector, Destination newQueue, BrokerService broker) throws Exception {

		/*
		 * Make sure that the given old queue/selector/new queue/broker are properly specified.
		 */
		if (oldQueue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);
		}

		if (selector == null) {

			throw new FoundationNullArgumentException(STRINGS[0]);
		}

		if (newQueue == null) {

			throw new FoundationNullArgumentException(STRINGS[5]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Move the messages from the old queue to the new queue.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(oldQueue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + oldQueue);
		}

		final ConnectionContext context = createConnectionContext(oldQueue, broker);
		final org.apache.activemq.broker.region.Queue amqQueue = (org.apache.activemq.broker.region.Queue) physicalDestination;

		/*
		 * Move all matching messages to the given new Queue.
		 */
		return amqQueue.moveMatchingMessagesTo(context, selector, convertDestination(newQueue));
	}

	/**
	 * Copies and then deletes every {@link Message} on the first {@link Queue} whose selector matches the supplied
	 * selector to the specified {@link Destination}, taking the given broker 'InTime' into account. This will throw a
	 * {@link FoundationInvalidArgumentException} if the source {@link Queue} does not exist.
	 * 
	 * <p>
	 * <b>Example Selector String:</b> {@code JMSXGroupID IS NULL}.
	 * 
	 * <p>
	 * NOTE: The selector string must obey the Active MQ selector syntax and must only include properties that are
	 * actually defined for all {@link Message}s on the {@link Queue} or this method will have no effect.
	 * 
	 * @param oldQueue
	 *            the {@link Queue} from which to move all matching {@link Message}s.
	 * 
	 * @param selector
	 *            the selector string to match {@link Message}s against.
	 * 
	 * @param newQueue
	 *            the Destination to which to move all matching {@link Message}s.
	 * 
	 * @param brokerInTime
	 *            the broker receipt time passed to the move.
	 * 
	 * @param broker
	 *            the {@link BrokerService} instance to use to construct the selector for the {@link Queue}.
	 * 
	 * @return the number of {@link Message}s moved.
	 * 
	 * @throws Exception
	 *             if there is a broker problem.
	 */
	public static int moveMessagesWithTTL(Queue oldQueue, String selector, Destination newQueue, long brokerInTime, BrokerService broker) throws Exception {

		/*
		 * Make sure that the given old queue/selector/new queue/broker/brokerInTime are properly specified.
		 */
		if (oldQueue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);
		}

		if (selector == null) {

			throw new FoundationNullArgumentException(STRINGS[0]);
		}

		if (newQueue == null) {

			throw new FoundationNullArgumentException(STRINGS[5]);
		}

		if (brokerInTime < 0) {

			throw new FoundationInvalidArgumentException(STRINGS[6]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Move the messages from the old queue to the new queue.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(oldQueue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + oldQueue);
		}

		final ConnectionContext context = createConnectionContext(oldQueue, broker);
		final org.apache.activemq.broker.region.Queue amqQueue = (org.apache.activemq.broker.region.Queue) physicalDestination;

		/*
		 * Move all matching messages to the given new Queue, passing the given broker 'InTime'.
		 */
		return amqQueue.moveMessagesWithTTL(context, selector, convertDestination(newQueue), brokerInTime, -1);
	}

	/**
	 * Returns a list of every {@link Message} on the {@link Queue} whose selector matches the supplied selector. This
	 * will throw an {@link FoundationInvalidArgumentException} if the {@link Queue} does not exist.
	 * 
	 * @param queue
	 *            the {@link Queue} from which to get all matching {@link Message}s.
	 * 
	 * @param selector
	 *            the selector string to match {@link Message}s against.
	 * 
	 * @param broker
	 *            the {@link BrokerService} instance to use to construct the selector for the {@link Queue}.
	 * 
	 * @return a list of {@link Message}s that matched the selector.
	 * 
	 * @throws Exception
	 *             if there is a broker or JMS problem.
	 */
	public static List<Message> getMessages(Queue queue, String selector, BrokerService broker) throws Exception {

		/*
		 * Make sure that the given queue/selector/broker are properly specified.
		 */
		if (queue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);
		}

		if (selector == null) {

			throw new FoundationNullArgumentException(STRINGS[0]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(queue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + queue);
		}

		/*
		 * Return the Queue view and allow the user to define the selector for which they would like the messages.
		 */
		final QueueView queueView = new QueueView(broker.getAdminView().getBroker(), (org.apache.activemq.broker.region.Queue) physicalDestination);

		return queueView.browseMessages(selector);
	}

	/**
	 * Used to allow the updating of properties on a message that would normally casue a readOnly exception in the
	 * ActiveMQ implementation. This particular method is used in the instance that you have received a message from the
	 * broker as a MessageListener and you would like to update/add/remove properties.
	 * 
	 * @param message
	 *            the ActiveMQMessage that must have all properties writable to properly send properties.
	 */
	public static void enablePropertyUpdate(ActiveMQMessage message) {

		/*
		 * Check to make sure the message is valid.
		 */
		if (message == null) {

			throw new FoundationNullArgumentException(STRINGS[4]);
		}

		/*
		 * Make the message's properties writable.
		 */
		message.setReadOnlyProperties(false);
	}

	/**
	 * Clears a property on the given message.
	 * 
	 * @param message
	 *            the message to clear the property on.
	 * 
	 * @throws JMSException
	 *             if there is a property access problem.
	 */
	public static void sanitize(ActiveMQMessage message) throws JMSException {

		/*
		 * Check to make sure the message is valid.
		 */
		if (message == null) {

			throw new FoundationNullArgumentException(STRINGS[4]);
		}

		/*
		 * Clear the property; an IO failure is logged and rethrown as a JMS exception.
		 */
		try {

			message.setProperty(STRINGS[7], null);

		} catch (IOException e) {

			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, exceptionJoinPoint);

			throw JMSExceptionSupport.create(e);
		}
	}

	/**
	 * Sends a message to the specified destination with the specific time to live.
	 * 
	 * @param message
	 *            the message to send via the producer.
	 * 
	 * @param destination
	 *            the destination to which to send the message.
	 * 
	 * @param timeToLive
	 *            the time (millis) that the message will live in the Queue if not delivered.
	 * 
	 * @param broker
	 *            the BrokerService within which the destination exists.
	 * 
	 * @return the messageID of the sent message.
	 * 
	 * @throws JMSException
	 *             if there is a JMS problem.
	 */
	public static String sendMessage(Message message, Destination destination, long timeToLive, BrokerService broker) throws JMSException {

		/*
		 * Check to make sure that the given message/destination/broker are properly specified.
		 */
		if (message == null) {

			throw new FoundationNullArgumentException(STRINGS[4]);
		}

		if (destination == null) {

			throw new FoundationNullArgumentException(STRINGS[5]);
		}

		if (timeToLive < 0) {

			throw new FoundationInvalidArgumentException(STRINGS[6]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Send the message to the destination via the new TTL value.
		 */
		final Connection connection = createConnection(broker);

		try {

			final Session consumerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			final MessageProducer producer = consumerSession.createProducer(destination);

			producer.setDeliveryMode(message.getJMSDeliveryMode());
			producer.setPriority(message.getJMSPriority());
			producer.setTimeToLive(timeToLive);

			producer.send(message);

			return message.getJMSMessageID();

		} finally {

			connection.close();
		}
	}

	/**
	 * Causes the queue to check for expired {@link Message}s and handle them.
	 * 
	 * @param queue
	 *            the Queue to expire messages for.
	 * 
	 * @param broker
	 *            the BrokerService within which the destination exists.
	 * 
	 * @return the number of messages that have expired.
	 * 
	 * @throws Exception
	 *             if there is a broker problem.
	 */
	public static int expireMessages(Queue queue, BrokerService broker) throws Exception {

		/*
		 * Check to make sure that the given destination/broker are properly specified.
		 */
		if (queue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Expire the messages in the given queue.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(queue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + queue);
		}

		final org.apache.activemq.broker.region.Queue amqQueue = (org.apache.activemq.broker.region.Queue) physicalDestination;
		final ConnectionContext context = createConnectionContext(queue, broker);

		return amqQueue.expireMessages(context);
	}

	public static int getPercentMemoryUsage(Queue queue, BrokerService broker) throws Exception {

		/*
		 * Check to make sure that the given destination/broker are properly specified.
		 */
		if (queue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Get the memory usage for the given queue and broker.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(queue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + queue);
		}

		final org.apache.activemq.broker.region.Queue amqQueue = (org.apache.activemq.broker.region.Queue) physicalDestination;

		return amqQueue.getMemoryUsage().getPercentUsage();
	}

	public static long getBytesMemoryUsage(Queue queue, BrokerService broker) throws Exception {

		/*
		 * Check to make sure that the given destination/broker are properly specified.
		 */
		if (queue == null) {

			throw new FoundationNullArgumentException(STRINGS[3]);
		}

		if (broker == null) {

			throw new FoundationNullArgumentException(STRINGS[1]);
		}

		/*
		 * Get the memory usage for the given queue and broker.
		 */
		final org.apache.activemq.broker.region.Destination physicalDestination = getPhysicalDestination(queue, broker);

		if (physicalDestination == null) {

			throw new FoundationInvalidArgumentException(STRINGS[2] + queue);
		}

		final org.apache.activemq.broker.region.Queue amqQueue = (org.apache.activemq.broker.region.Queue) physicalDestination;

		return amqQueue.getMemoryUsage().getUsage();
	}

	private static org.apache.activemq.broker.region.Destination getPhysicalDestination(Destination queue, BrokerService broker) throws Exception {

		/*
		 * Sanity checking on the given broker and destination.
		 */
		if (assertionsDisabled || queue != null) {

			if (assertionsDisabled || broker != null) {

				final Map<?, ?> destinationMap = broker.getAdminView().getBroker().getDestinationMap();

				return (org.apache.activemq.broker.region.Destination) destinationMap.get(queue);
			}
			throw new AssertionError();
		}
		throw new AssertionError();
	}

	private static ConnectionContext createConnectionContext(Destination queue, BrokerService broker) throws Exception {

		/*
		 * Create the broker connection context and add the given message evaluation context (which holds the selector)
		 * to the connection context as well.
		 */
		final ConnectionContext connectionContext = new ConnectionContext(new NonCachedMessageEvaluationContext());

		connectionContext.setBroker(broker.getBroker());
		connectionContext.getMessageEvaluationContext().setDestination(convertDestination(queue));

		return connectionContext;
	}

	private static ActiveMQDestination convertDestination(Destination destination) throws JMSException {

		return destination instanceof Queue ? (ActiveMQDestination) new ActiveMQQueue(((Queue) destination).getQueueName()) : new ActiveMQTopic(((Topic) destination).getTopicName());
	}

	private static Connection createConnection(BrokerService broker) throws JMSException {

		final ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(broker.getVmConnectorURI());
		final Connection connection = factory.createConnection();

		return connection;
	}

	private static final String[] STRINGS;

	static {
		String[] flat = new String[13];
		flat[0] = xorString(xorChars(""));
		flat[1] = xorString(xorChars(""));
		flat[2] = xorString(xorChars(""));
		flat[3] = xorString(xorChars(""));
		flat[4] = xorString(xorChars(""));
		flat[5] = xorString(xorChars(""));
		flat[6] = xorString(xorChars(""));
		flat[7] = xorString(xorChars(""));
		flat[8] = xorString(xorChars(""));
		flat[9] = xorString(xorChars(""));
		flat[10] = xorString(xorChars(""));
		flat[11] = xorString(xorChars(""));
		flat[12] = xorString(xorChars(""));
		STRINGS = flat;
	}

	private static final JoinPoint.EnclosingStaticPart exceptionJoinPoint;

	static {
		try {
			final Factory factory = new Factory(STRINGS[12], Class.forName(STRINGS[11]));
			exceptionJoinPoint = factory.makeESJP(xorString(xorChars("")), factory.makeMethodSig("", xorString(xorChars("")), STRINGS[11], xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars("")), xorString(xorChars(""))), 434);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static final boolean assertionsDisabled = !AMQUtility.class.desiredAssertionStatus();

	/*
	 * Decoding of the obfuscated string constants: single characters are first masked, then every character is
	 * XORed with a repeating five-value key.
	 */
	private static char[] xorChars(String input) {
		char[] out = input.toCharArray();
		if (out.length == 1) out[0] = (char) (out[0] ^ 0x47);
		return out;
	}

	private static String xorString(char[] chars) {
		final int[] key = { 88, 83, 74, 72, 71 };
		for (int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ key[i % 5]);
		return new String(chars).intern();
	}
}
