/*
 * Static helpers that inspect and manage the queues and topics of an embedded ActiveMQ
 * BrokerService. They can check existence, delete, size, purge, remove, move, browse and expire
 * messages, read memory usage and send a single message. Most public methods check their
 * arguments, then resolve the JMS Destination to the broker's region Destination through
 * getPhysicalDestination, which yields null when the broker has not created it. Queue operations
 * then cast that result to the region Queue or wrap it in a JMX view. Moves need a
 * ConnectionContext from createConnectionContext, and sendMessage opens and closes its own in-VM
 * connection on each call.
 */
package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import jakarta.jms.Connection;
import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.Topic;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.broker.jmx.DestinationView;
import org.apache.activemq.broker.jmx.QueueView;
import org.apache.activemq.broker.region.MessageReference;
import org.apache.activemq.broker.region.MessageReferenceFilter;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.filter.NonCachedMessageEvaluationContext;
import org.apache.activemq.selector.SelectorParser;
import org.apache.activemq.util.JMSExceptionSupport;

/**
 * Utility methods for use with ActiveMQ.
 */
public class AMQUtility extends JMSUtility
{
    private static final String JMS_PROPERTY_BROKER_IN_TIME = "JMSActiveMQBrokerInTime";

    
    /**
     * Answers whether the active mq broker has created the specified
     * destination.  May be used to test for a pre-existing, but currently down
     * destination.
     *
     * @param destination the {@link jakarta.jms.Destination} of interest
     * @param brokerService the active mq broker server
     *
     * @return <code>true</code> if the <code>destination</code> exists.
     *
     * @throws Exception
     */
    public static boolean isCreated(Destination destination, BrokerService brokerService)
        throws Exception
    {
        // Arguments are checked in order and the first null one throws, before any broker access.
        if (null == destination)
            throw new FoundationNullArgumentException("destination");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        // A non-null entry in the broker's destination map counts as created; consumers and
        // activity are not checked.
        return null != getPhysicalDestination(destination, brokerService);
    }

    
    /**
     * Deletes the specified destination.  Use #purge instead to clear the
     * contents of a Queue.
     *
     * @param destination the {@link jakarta.jms.Destination} to delete
     * @param brokerService the ActiveMQ broker service
     *
     * @throws Exception in event of error
     */
    public static void delete(Destination destination, BrokerService brokerService)
        throws Exception
    {
        // Both arguments are required; neither type nor existence is checked until the admin view
        // is reached.
        if (null == destination)
            throw new FoundationNullArgumentException("destination");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        // Queue is tested before Topic, so an object implementing both is removed as a queue, by
        // name through the broker's admin view.
        if (destination instanceof Queue)
        {
            brokerService
                .getAdminView()
                .removeQueue(((Queue)destination).getQueueName());
        }
        else if (destination instanceof Topic)
        {
            brokerService
                .getAdminView()
                .removeTopic(((Topic)destination).getTopicName());
        }
        else
            throw new FoundationInvalidArgumentException("unexpected destination: " + destination);
    }

    
    /**
     * Obtains the queue size of this destination.
     *
     * @param destination The ActiveMQ {@link jakarta.jms.Destination}
     * @param brokerService The embedded ActiveMQ broker
     *
     * @return The queue size, or 0 if the destination has not been created.
     *
     * @throws Exception in event of error.
     */
    public static long getSize(Destination destination, BrokerService brokerService)
        throws Exception
    {
        // Null arguments are rejected before the lookup.
        if (null == destination)
            throw new FoundationNullArgumentException("destination");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        // Looking up first avoids building a DestinationView over a destination the broker does
        // not hold.
        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(destination, brokerService);

        // A destination the broker never created reports 0 instead of throwing, so 0 covers both
        // an empty and a missing destination.
        return
            null == physicalDestination
            ? 0
            : new DestinationView(brokerService.getAdminView().getBroker(), physicalDestination)
                .getQueueSize();
    }

    
    /**
     * Purges the given destination of all messages.
     *
     * @param destination the active mq destination target
     * @param brokerService the embedded broker
     *
     * @throws Exception
     */
    public static void purge(Queue destination, BrokerService brokerService)
        throws Exception
    {
        // Both arguments are required.
        if (null == destination)
            throw new FoundationNullArgumentException("destination");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        // Unlike getSize, a missing queue is an error here, since there is nothing to purge.
        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(destination, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + destination);

        ((org.apache.activemq.broker.region.Queue)physicalDestination).purge();
    }

    
    /**
     * Purges a single message from the specified queue.
     *
     * @param queue The ActiveMQ queue
     * @param messageId The JMS messageID (starts with "ID:")
     * @param brokerService The embedded broker
     *
     * @return <code>true</code> if the specified message was deleted
     *
     * @throws Exception in event of error
     */
    public static boolean deleteMessage(Queue queue, String messageId, BrokerService brokerService)
        throws Exception
    {
        // Lookup, missing-queue check and QueueView wrapping follow the same steps as getMessages.
        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);

        QueueView queueView =
            new QueueView(brokerService.getAdminView().getBroker(),
                          (org.apache.activemq.broker.region.Queue)physicalDestination);

        // Only the message whose JMS id equals messageId is targeted, and the boolean reports
        // whether it was removed.
        return queueView.removeMessage(messageId);
    }

    
    /**
     * Removes messages from a queue based on a selection criteria.
     *
     * @param queue the active mq queue
     * @param selection the jms selection criteria
     * @param brokerService the active mq embedded broker
     * 
     * @return the count of messages removed/purged
     * 
     * @throws Exception 
     */
    public static int deleteMessages(Queue queue, String selection, BrokerService brokerService)
        throws Exception
    {
        // The queue, the selector text and the broker must all be present; an empty selector
        // string passes this check.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (null == selection)
            throw new FoundationNullArgumentException("selector");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);
        
        // The region Queue type provides the selector-based removal used below.
        org.apache.activemq.broker.region.Queue physicalQueue = (org.apache.activemq.broker.region.Queue)physicalDestination;

        // The selection is a JMS selector, and the second argument caps how many matches are
        // removed; the returned count can be 0 when nothing matches.
        return
            // Integer.MAX_VALUE matches all
            physicalQueue.removeMatchingMessages(selection, Integer.MAX_VALUE);
    }

    
    /**
     * Examines the specified queue for messages older than the requested time to live,
     * removing only those messages.
     *
     * @param queue the active mq queue
     * @param timeToLive requested time to live
     * @param brokerService the active mq embedded broker
     *
     * @return the count of messages removed.
     *
     * @throws Exception in event of error
     */
    public static int deleteOldMessages(Queue queue, long timeToLive, BrokerService brokerService)
        throws Exception
    {
        // The cutoff is now minus timeToLive: at a clock of 1,000,000 ms with timeToLive 60,000
        // the selector becomes JMSActiveMQBrokerInTime < 940000, so only messages that reached the
        // broker more than a minute earlier are deleted. A timeToLive of 0 selects everything
        // received before now.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (0 > timeToLive)
            throw new FoundationInvalidArgumentException("negative ttl");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        // current time - then against the broker in time on messages
        return
            deleteMessages(
                queue,
                "JMSActiveMQBrokerInTime < " + (System.currentTimeMillis() - timeToLive),
                brokerService);
    }

    
    /**
     * Moves matching messages from one queue to another.
     *
     * @param queue the active mq queue
     * @param selection the jms selection criteria
     * @param destination the move target destination
     * @param brokerService the active mq embedded broker
     *
     * @return the count of messages moved.
     *
     * @throws Exception in event of error
     */
    public static int moveMessages(
        Queue queue,
        final String selection,
        Destination destination,
        BrokerService brokerService)
        throws Exception
    {
        // All four arguments are required and are checked in parameter order.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (null == selection)
            throw new FoundationNullArgumentException("selector");

        else if (null == destination)
            throw new FoundationNullArgumentException("destination");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        // A source queue the broker has not created is rejected rather than treated as having no
        // matches.
        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);

        org.apache.activemq.broker.region.Queue physicalQueue = (org.apache.activemq.broker.region.Queue)physicalDestination;
        // This overload passes the selector string directly, together with a context carrying the
        // broker and source queue, and the target converted to ActiveMQ's own destination type.
        return
            physicalQueue.moveMatchingMessagesTo(
                createConnectionContext(queue, brokerService),
                selection,
                convertDestination(destination));
    }

    
    /**
     * Moves matching messages from one queue to another with a the specified
     * expiration time.
     *
     * @param queue the active mq queue
     * @param selection the jms selection criteria
     * @param destination the move target destination
     * @param overridingTTL the message expiration period
     * @param brokerService the active mq embedded broker
     *
     * @return the count of messages moved.
     *
     * @throws Exception in event of error
     */
    @SuppressWarnings("FinalClass")
    public static int moveMessagesWithTTL(
        Queue queue,
        String selection,
        Destination destination,
        final long overridingTTL,
        BrokerService brokerService)
        throws Exception
    {
        // Checks run in parameter order, and overridingTTL must not be negative.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (null == selection)
            throw new FoundationNullArgumentException("selector");

        else if (null == destination)
            throw new FoundationNullArgumentException("destination");

        else if (0 > overridingTTL)
            throw new FoundationInvalidArgumentException("negative ttl");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);

        org.apache.activemq.broker.region.Queue physicalQueue = (org.apache.activemq.broker.region.Queue)physicalDestination;
        // The selector is parsed once, before the move, so a malformed selection fails here and
        // the same expression is reused for every message the filter sees.
        final BooleanExpression selectorExpression = SelectorParser.parse(selection);

        // The anonymous filter does more than select: each message it accepts has its expiry
        // rewritten before it is moved, and the count of moved messages is returned.
        return
            // Integer.MAX_VALUE matches all
            physicalQueue.moveMatchingMessagesTo(
                createConnectionContext(queue, brokerService),
                new MessageReferenceFilter()
                    {
                        // The filter is called once per candidate message; returning true moves
                        // that message with the changes just made to it.
                        @Override
                        public boolean evaluate(ConnectionContext context, MessageReference messageReference)
                            throws JMSException
                        {
                            try
                            {
                                // The shared evaluation context must point at the current message
                                // before matches is called, or the selector would test the message
                                // that was set last.
                                context.getMessageEvaluationContext().setMessageReference(messageReference);

                                // Messages that do not match return false untouched, so only moved
                                // messages get a new expiry.
                                if (!selectorExpression.matches(context.getMessageEvaluationContext()))
                                    return false;

                                // The expiry becomes absolute: with overridingTTL 5,000 at a clock
                                // of 1,000,000 ms it is set to 1,005,000, and an overridingTTL of
                                // 0 sets 0, which in JMS means no expiry.
                                messageReference.getMessage()
                                    .setExpiration(overridingTTL > 0
                                                   ? System.currentTimeMillis() + overridingTTL
                                                   : 0);

                                // originalExpiration is given a null value rather than removed,
                                // the same treatment that sanitize applies.
                                messageReference.getMessage()
                                    .setProperty(
                                        "originalExpiration",
                                        null);
                                return true;
                            }
                            catch (IOException ex)
                            {
                                // evaluate may only throw JMSException, so an IOException from
                                // setting a property is rethrown as one carrying the same message.
                                throw new JMSException(ex.getMessage());
                            }
                        }
                    },
                convertDestination(destination),
                Integer.MAX_VALUE);
    }

    
    /**
     * Obtains messages from a queue.
     *
     * @param queue the active mq queue
     * @param selection the jms selection criteria
     * @param brokerService the active mq embedded broker
     * 
     * @return the matching messages
     * 
     * @throws Exception in event of error
     */
    public static List<Message> getMessages(Queue queue, String selection, BrokerService brokerService)
        throws Exception
    {
        // The queue, selector and broker are required; the selector is not parsed until the
        // browse.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (null == selection)
            throw new FoundationNullArgumentException("selector");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);

        QueueView queueView =
            new QueueView(brokerService.getAdminView().getBroker(),
                          (org.apache.activemq.broker.region.Queue)physicalDestination);

        // Browsing returns copies of the matching messages and leaves them on the queue.
        List<Message> l = queueView.browseMessages(selection);
        
        return l;
    }

    
    /**
     * Placate ActiveMQ in either obtaining and/or changing message header
     * information.
     *
     * @param message the active mq message
     *
     * @throws FoundationNullArgumentException if message is <code>null</code>.
     */
    public static void enablePropertyUpdate(ActiveMQMessage message)
    {
        // A null message is rejected before any ActiveMQ call.
        if (null == message)
            throw new FoundationNullArgumentException("message");

        // Clearing the read-only flag lets later setProperty calls change properties on a message
        // that was received rather than newly created.
        message.setReadOnlyProperties(false);
    }

    
    /**
     * Sanitizes an inbound message.  Nulls instead of removing the original
     * expiration property.
     * 
     * @param message the jms message to sanitize
     *
     * @throws JMSException in event of error.
     */
    public static void sanitize(ActiveMQMessage message)
        throws JMSException
    {
        if (null == message)
            throw new FoundationNullArgumentException("message");

        try
        {
            // The key stays present with a null value rather than being removed from the message.
            message.setProperty("originalExpiration", null);
        }
        catch (IOException ex)
        {
            // JMSExceptionSupport.create turns the IOException into a JMSException, so the method
            // keeps its declared exception type.
            throw JMSExceptionSupport.create(ex);
        }
    }

    
    /**
     * Sends a jms message as specified.  This distribution pattern is considered
     * a one shot operation as the ActiveMQ connection is created and closed
     * with each invocation.
     *
     * @param message the message to send
     * @param destination the target jms destination
     * @param deliveryMode the {@link DeliveryMode} to use
     * @param priority the message priority
     * @param timeToLive period which the message may exist
     * @param brokerService the active mq embedded server
     *
     * @return the sent message identifier
     *
     * @throws JMSException
     */
    public static String sendMessage(
        Message message,
        Destination destination,
        int deliveryMode,
        int priority,
        long timeToLive,
        BrokerService brokerService)
        throws JMSException
    {
        // Checks stop at the first failure: delivery mode must be one of the two DeliveryMode
        // constants, priority must lie in the JMS range 0 to 9, and timeToLive must not be
        // negative, with 0 accepted.
        if (null == message)
            throw new FoundationNullArgumentException("message");

        else if (null == destination)
            throw new FoundationNullArgumentException("destination");

        else if (DeliveryMode.NON_PERSISTENT != deliveryMode && DeliveryMode.PERSISTENT != deliveryMode)
            throw new FoundationInvalidArgumentException("unknown deliveryMode");

        else if (0 > priority)
            throw new FoundationInvalidArgumentException("priority < 0");

        else if (9 < priority)
            throw new FoundationInvalidArgumentException("priority > 9");

        else if (0 > timeToLive)
            throw new FoundationInvalidArgumentException("ttl < 0");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        // Every call creates a new connection over the broker's VM connector and nothing is
        // pooled, so each send pays the connection cost.
        Connection connection = createConnection(brokerService);
        try
        {
            // A non-transacted session makes the send take effect without a commit.
            final Session session
                            = connection.createSession(
                                    false,
                                    Session.AUTO_ACKNOWLEDGE);

            MessageProducer producer = session.createProducer(destination);

            // These explicit arguments override any delivery mode, priority or time to live
            // already set on the message.
            producer.send(
                message,
                deliveryMode,
                priority,
                timeToLive);

            // The provider assigns the message id during send, so it is read back only afterwards.
            return message.getJMSMessageID();
        }
        finally
        {
            // Closing the connection also closes the session and producer created from it, on
            // success and on failure alike.
            connection.close();
        }
    }

    
    /**
     * Uses reflection to call ActiveMQ's <code>expireMessages</code>
     * on the specified queue.
     *
     * @param queue the groomers queue
     * @param brokerService the active mq embedded broker
     *
     * @throws Exception in event of error.
     */
    public static void expireMessages(Queue queue, BrokerService brokerService)
        throws Exception
    {
        // Both arguments are required before the lookup.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);

        org.apache.activemq.broker.region.Queue physicalQueue = (org.apache.activemq.broker.region.Queue)physicalDestination;

        // The resolved and cast region queue is handed to the private overload, which reaches the
        // broker method by reflection.
        expireMessages(physicalQueue);
    }

    
    /**
     * @param queue The ampq queue
     * @return The memory usage as a percentage
     *
     * @throws Exception in event of error
     */
    public static int getPercentMemoryUsage(Queue queue, BrokerService brokerService)
        throws Exception
    {
        // Both arguments are required.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);

        org.apache.activemq.broker.region.Queue physicalQueue = (org.apache.activemq.broker.region.Queue)physicalDestination;
        // getPercentUsage gives the share of the queue's memory limit in use, as a whole-number
        // percentage.
        return physicalQueue.getMemoryUsage().getPercentUsage();
    }

    
    /**
     * @param queue The ampq queue
     * @return The memory usage in bytes
     *
     * @throws Exception in event of error
     */
    public static long getBytesMemoryUsage(Queue queue, BrokerService brokerService)
        throws Exception
    {
        // Both arguments are required.
        if (null == queue)
            throw new FoundationNullArgumentException("queue");

        else if (null == brokerService)
            throw new FoundationNullArgumentException("brokerService");

        org.apache.activemq.broker.region.Destination physicalDestination =
            getPhysicalDestination(queue, brokerService);

        if (null == physicalDestination)
            throw new FoundationInvalidArgumentException("unknown queue: " + queue);

        org.apache.activemq.broker.region.Queue physicalQueue = (org.apache.activemq.broker.region.Queue)physicalDestination;
        // getUsage gives the same memory figure as an absolute byte count.
        return physicalQueue.getMemoryUsage().getUsage();
    }
    
    
    /**
     * Determines the physical destination for the given queue.
     *
     * @param destination The target destination
     * @param brokerService The embedded ActiveMQ provider
     *
     * @return The match/null destination
     *
     * @throws Exception in event of error
     */
    private static org.apache.activemq.broker.region.Destination
        getPhysicalDestination(
            Destination destination,
            BrokerService brokerService)
        throws Exception
    {
        // These asserts state the non-null precondition and fire only when assertions are enabled.
        assert null != destination;

        assert null != brokerService;

        // The lookup yields null for a destination the broker has not created, and each caller
        // decides whether that means false, 0 or an exception.
        return
            (org.apache.activemq.broker.region.Destination)brokerService
                .getAdminView()
                .getBroker()
                .getDestinationMap()
                .get(destination);
    }

    
    /**
     * Creates a context for use when manipulating messages
     * 
     * @param destination the target destination.
     * @param brokerService the active mq embedded broker
     *
     * @return the new context
     *
     * @throws Exception in event of error
     */
    private static ConnectionContext createConnectionContext(Destination destination, BrokerService brokerService)
        throws Exception
    {
        // The move filter reuses this one evaluation context for every message, so it must carry
        // the broker and the source destination before the move starts.
        ConnectionContext context = new ConnectionContext(new NonCachedMessageEvaluationContext());
        // The broker taken from the service is set here so the move operation can reach it through
        // the context.
        context.setBroker(brokerService.getBroker());
        context.getMessageEvaluationContext()
               .setDestination(convertDestination(destination));

        return context;
    }
    
    
    /**
     * getDeclaredMethod finds the no-argument expireMessages declared on the region Queue class
     * itself, whatever its visibility; setAccessible lets invoke call it even if it is not public.
     */
    private static void expireMessages(org.apache.activemq.broker.region.Queue physicalQueue)
        throws Exception
    {
        Method expireMessages = 
                org.apache.activemq.broker.region.Queue.class.getDeclaredMethod("expireMessages");
        expireMessages.setAccessible(true);
        // An exception thrown inside expireMessages arrives wrapped in an
        // InvocationTargetException.
        expireMessages.invoke(physicalQueue);
    }

    
    /**
     * Anything that is not a Queue is cast to Topic, so a destination of neither type throws
     * ClassCastException; only the name is carried into the new ActiveMQ object.
     */
    private static ActiveMQDestination convertDestination(Destination destination)
        throws JMSException
    {
        return
            destination instanceof Queue
                ? new ActiveMQQueue(((Queue)destination).getQueueName())
                : new ActiveMQTopic(((Topic)destination).getTopicName());
    }

    
    /**
     * Creates a new connection to the broker's VM connector.
     * 
     * @param brokerService active MQ broker
     * 
     * @return new connection
     * @throws JMSException in event of error
     */
    private static Connection createConnection(BrokerService brokerService)
        throws JMSException
    {
        // The factory connects through the broker's in-VM connector URI, so messages go to this
        // embedded broker without a network transport; the caller must close the returned
        // connection.
        return new ActiveMQConnectionFactory(brokerService.getVmConnectorURI()).createConnection();
    }
}
