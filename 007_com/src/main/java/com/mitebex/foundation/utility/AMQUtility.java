package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.ExceptionLogging;

import java.io.IOException;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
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
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Utility class for using ActiveMQ. Methods in this class are designed to operate directly against a BrokerService and
 * do not operate against the JMX interface of the embedded broker. They are suitable for use internally within the
 * broker.
 */
public class AMQUtility extends JMSUtility
{
    /**
     * Name of the property recording when a message arrived at the broker.
     */
    private static final String JMS_PROPERTY_BROKER_IN_TIME;

    /**
     * Checks whether a destination exists on the broker.
     * 
     * @param dist The destination to look for. Cannot be null.
     * @param broker The BrokerService managing this destination. Cannot be null.
     * @return True if the destination exists. False if the destination did not exist.
     * @throws Exception
     */
    public static boolean isCreated(final Destination dist, final BrokerService broker) throws Exception
    {
        if (dist == null)
            throw new FoundationNullArgumentException(STRINGS[1]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        return getPhysicalDestination(dist, broker) != null;
    }

    /**
     * Deletes a destination from the broker. Fails if the destination is neither a Queue nor a Topic.
     * 
     * @param dist The destination to be deleted. Cannot be null.
     * @param broker The BrokerService managing this destination. Cannot be null.
     * @throws Exception
     */
    public static void delete(final Destination dist, final BrokerService broker) throws Exception
    {
        if (dist == null)
            throw new FoundationNullArgumentException(STRINGS[1]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        if (dist instanceof Queue)
        {
            broker.getAdminView().removeQueue(((Queue)dist).getQueueName());
        }
        else if (dist instanceof Topic)
        {
            broker.getAdminView().removeTopic(((Topic)dist).getTopicName());
        }
        else
        {
            throw new FoundationInvalidArgumentException(STRINGS[10] + dist);
        }
    }

    /**
     * Gets the number of messages on a destination. Fails if the destination does not exist.
     * 
     * @param dist The destination to get the message count for. Cannot be null.
     * @param broker The BrokerService managing this destination. Cannot be null.
     * @return The number of messages queued to the given destination.
     * @throws Exception
     */
    public static long getSize(final Destination dist, final BrokerService broker) throws Exception
    {
        if (dist == null)
            throw new FoundationNullArgumentException(STRINGS[1]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(dist, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[7] + dist);
        final DestinationView dw = new DestinationView(broker.getAdminView().getBroker(), ad);
        return dw.getQueueSize();
    }

    /**
     * Purges all messages from the given queue. Fails if the queue does not exist.
     * 
     * @param queue The queue to be purged. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @throws Exception
     */
    public static void purge(final Queue queue, final BrokerService broker) throws Exception
    {
        if (queue == null)
            throw new FoundationNullArgumentException(STRINGS[1]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(queue, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + queue);
        final org.apache.activemq.broker.region.Queue q = (org.apache.activemq.broker.region.Queue)ad;
        q.purge();
    }

    /**
     * Deletes a specific message from a queue. Fails if the queue does not exist.
     * 
     * @param queue The queue to delete the message from. Cannot be null.
     * @param amqID The ActiveMQ ID of the message to be deleted. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return True if the message was deleted. False if the message didn't exist on the queue.
     * @throws Exception
     */
    public static boolean deleteMessage(final Queue queue, final String amqID, final BrokerService broker)
            throws Exception
    {
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(queue, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + queue);
        final QueueView qv = new QueueView(broker.getAdminView().getBroker(),
                (org.apache.activemq.broker.region.Queue)ad);
        return qv.removeMessage(amqID);
    }

    /**
     * Deletes messages from a queue that match the given selector. Fails if the queue does not exist.
     * 
     * @param queue The queue to delete the message from. Cannot be null.
     * @param selector The selector to use to match messages. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return int The number of messages deleted from the queue.
     * @throws Exception
     */
    public static int deleteMessages(final Queue queue, final String selector, final BrokerService broker)
            throws Exception
    {
        if (queue == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (selector == null)
            throw new FoundationNullArgumentException(STRINGS[5]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(queue, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + queue);
        final org.apache.activemq.broker.region.Queue q = (org.apache.activemq.broker.region.Queue)ad;
        return q.removeMatchingMessages(selector, -1);
    }

    /**
     * Deletes old messages from a queue given a delta time. The age in milliseconds may be passed in, and any messages
     * that are older than that amount of time will be deleted from the queue. Fails if the queue does not exist.
     * 
     * @param queue The queue to delete the messages from. Cannot be null.
     * @param age The age in milliseconds beyond which messages are deleted. Cannot be less than 0.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return int The number of messages deleted from the queue.
     * @throws Exception
     */
    public static int deleteOldMessages(final Queue queue, final long age, final BrokerService broker) throws Exception
    {
        if (queue == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (age < 0)
            throw new FoundationInvalidArgumentException(STRINGS[0]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        return deleteMessages(queue, STRINGS[8] + (System.currentTimeMillis() - age), broker);
    }

    /**
     * Move messages from <code>src</code> to <code>dest</code>. Only messages matching <code>selector</code> will be
     * moved. Fails if the <code>src</code> queue does not exist.
     * 
     * @param src The queue to move messages from. Cannot be null.
     * @param selector The selector for choosing which messages to move. Cannot be null.
     * @param dest Where to move messages to. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return int The number of messages moved
     * @throws Exception
     */
    public static int moveMessages(final Queue src, final String selector, final Destination dest,
            final BrokerService broker) throws Exception
    {
        if (src == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (selector == null)
            throw new FoundationNullArgumentException(STRINGS[5]);
        if (dest == null)
            throw new FoundationNullArgumentException(STRINGS[1]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(src, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + src);
        final org.apache.activemq.broker.region.Queue q = (org.apache.activemq.broker.region.Queue)ad;
        return q.moveMatchingMessagesTo(createConnectionContext(src, broker), selector, convertDestination(dest));
    }

    /**
     * Move messages from <code>src</code> to <code>dest</code> with a new TTL for the messages. Only messages matching
     * <code>selector</code> will be moved. Fails if the <code>src</code> queue does not exist.
     * 
     * @param src The queue to move messages from. Cannot be null.
     * @param selector The selector for choosing which messages to move. Cannot be null.
     * @param dest Where to move messages to. Cannot be null.
     * @param ttl The new TTL for the message. Cannot be less than 0.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return int number of messages moved
     * @throws Exception
     */
    public static int moveMessagesWithTTL(final Queue src, final String selector, final Destination dest, long ttl,
            final BrokerService broker) throws Exception
    {
        if (src == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (selector == null)
            throw new FoundationNullArgumentException(STRINGS[5]);
        if (dest == null)
            throw new FoundationNullArgumentException(STRINGS[1]);
        if (ttl < 0)
            throw new FoundationInvalidArgumentException(STRINGS[0]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(src, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + src);
        final org.apache.activemq.broker.region.Queue q = (org.apache.activemq.broker.region.Queue)ad;
        // ActiveMQ 5.9 has no moveMessagesWithTTL: move with a filter that sets the new expiration on each match
        final BooleanExpression selectorExpression = SelectorParser.parse(selector);
        final long timeToLive = ttl;
        return q.moveMatchingMessagesTo(createConnectionContext(src, broker), new MessageReferenceFilter()
        {
            public boolean evaluate(final ConnectionContext context, final MessageReference ref) throws JMSException
            {
                context.getMessageEvaluationContext().setMessageReference(ref);
                if (!selectorExpression.matches(context.getMessageEvaluationContext()))
                    return false;
                ref.getMessage().setExpiration(timeToLive > 0 ? System.currentTimeMillis() + timeToLive : 0);
                return true;
            }
        }, convertDestination(dest), -1);
    }

    /**
     * Non-destructively gets the list of matched messages from a queue. Fails if the queue does not exist.
     * 
     * @param queue The queue to browse. Cannot be null.
     * @param selector The selector to use when matching. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return List<Message> A list of all the messages that matched the selector.
     * @throws Exception
     */
    public static List<Message> getMessages(final Queue queue, final String selector, final BrokerService broker)
            throws Exception
    {
        if (queue == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (selector == null)
            throw new FoundationNullArgumentException(STRINGS[5]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(queue, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + queue);
        final QueueView qv = new QueueView(broker.getAdminView().getBroker(),
                (org.apache.activemq.broker.region.Queue)ad);
        @SuppressWarnings("unchecked")
        final List<Message> messages = (List<Message>)(List<?>)qv.browseMessages(selector);
        return messages;
    }

    /**
     * Enables modifications to the properties of the message.
     * 
     * @param msg The message to enable property modifications. Cannot be null.
     */
    public static void enablePropertyUpdate(final ActiveMQMessage msg)
    {
        if (msg == null)
            throw new FoundationNullArgumentException(STRINGS[6]);
        msg.setReadOnlyProperties(false);
    }

    /**
     * Sends a message to a destination. The message will be sent with the priority and delivery mode defined by the
     * message. The given TTL overrides any defined on the message.
     * 
     * @param msg The message to be sent. Cannot be null.
     * @param dest The destination to send the message to. Cannot be null.
     * @param ttl The specific TTL to use when sending the message. 0 means live forever. Cannot be less than 0.
     * @param broker The BrokerService managing this destination. Cannot be null.
     * @return String The JMS message ID from the message after it has been sent.
     * @throws JMSException
     */
    public static String sendMessage(final Message msg, final Destination dest, final long ttl,
            final BrokerService broker) throws JMSException
    {
        if (msg == null)
            throw new FoundationNullArgumentException(STRINGS[6]);
        if (dest == null)
            throw new FoundationNullArgumentException(STRINGS[1]);
        if (ttl < 0)
            throw new FoundationInvalidArgumentException(STRINGS[0]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final Connection conn = createConnection(broker);
        try
        {
            final Session sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final MessageProducer mp = sess.createProducer(dest);
            mp.setDeliveryMode(msg.getJMSDeliveryMode());
            mp.setPriority(msg.getJMSPriority());
            mp.setTimeToLive(ttl);
            mp.send(msg);
            return msg.getJMSMessageID();
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * Purges the given queue of expired messages. Fails if the queue does not exist.
     * 
     * @param queue The queue to purge expired messages from. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return The number of messages purged from the queue.
     * @throws Exception
     */
    public static int expireMessages(final Queue queue, final BrokerService broker) throws Exception
    {
        if (queue == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(queue, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + queue);
        // ActiveMQ 5.9 keeps Queue.expireMessages() private and returns no count: call it and count the drop
        final long before = ad.getDestinationStatistics().getMessages().getCount();
        final java.lang.reflect.Method expire = org.apache.activemq.broker.region.Queue.class.getDeclaredMethod("expireMessages");
        expire.setAccessible(true);
        expire.invoke(ad);
        return (int)Math.max(0, before - ad.getDestinationStatistics().getMessages().getCount());
    }

    /**
     * Gets the percent of total available memory (system wide) used by a specific queue. Fails if the queue does not
     * exist.
     * 
     * @param queue The queue to get memory usage for. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return The system wide percent of memory being used by the queue.
     * @throws Exception
     */
    public static int getPercentMemoryUsage(final Queue queue, final BrokerService broker) throws Exception
    {
        if (queue == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(queue, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + queue);
        return ((org.apache.activemq.broker.region.Queue)ad).getMemoryUsage().getPercentUsage();
    }

    /**
     * Gets the number of bytes of total available memory (system wide) used by a specific queue. Fails if the queue
     * does not exist.
     * 
     * @param queue The queue to get memory usage for. Cannot be null.
     * @param broker The BrokerService managing this queue. Cannot be null.
     * @return The system wide number of bytes used by the queue.
     * @throws Exception
     */
    public static long getBytesMemoryUsage(final Queue queue, final BrokerService broker) throws Exception
    {
        if (queue == null)
            throw new FoundationNullArgumentException(STRINGS[2]);
        if (broker == null)
            throw new FoundationNullArgumentException(STRINGS[4]);
        final org.apache.activemq.broker.region.Destination ad = getPhysicalDestination(queue, broker);
        if (ad == null)
            throw new FoundationInvalidArgumentException(STRINGS[3] + queue);
        return ((org.apache.activemq.broker.region.Queue)ad).getMemoryUsage().getUsage();
    }

    /**
     * Clears a property of the given message before it goes out again.
     * 
     * @param msg The message that is about to go out the wire. Cannot be null.
     * @throws JMSException passed up if unable to update the message
     */
    public static void sanitize(final ActiveMQMessage msg) throws JMSException
    {
        if (msg == null)
            throw new FoundationNullArgumentException(STRINGS[6]);
        try
        {
            msg.setProperty(STRINGS[9], null);
        }
        catch (IOException e)
        {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e,
                    AMQUtility.joinPoint);
            throw JMSExceptionSupport.create(e);
        }
    }

    /**
     * Returns the broker's region destination for the given destination.
     * 
     * @param dest The destination to get the physical destination for. Must not be null.
     * @param broker The BrokerService managing this destination. Must not be null.
     * @return The broker's region destination, or null if the destination was not found.
     * @throws Exception
     */
    private static org.apache.activemq.broker.region.Destination getPhysicalDestination(final Destination dest,
            final BrokerService broker) throws Exception
    {
        assert (dest != null);
        assert (broker != null);
        final Broker b = broker.getAdminView().getBroker();
        return b.getDestinationMap().get(dest);
    }

    /**
     * Convenience method for creating connection contexts for operations on the given destination.
     * 
     * @param dest The destination the operation is performed on. Must not be null.
     * @param broker The BrokerService managing this destination. Must not be null.
     * @return A connection context that may be used to perform an operation on the given destination.
     * @throws Exception
     */
    private static ConnectionContext createConnectionContext(final Destination dest, final BrokerService broker)
            throws Exception
    {
        final ConnectionContext ctx = new ConnectionContext(new NonCachedMessageEvaluationContext());
        ctx.setBroker(broker.getBroker());
        ctx.getMessageEvaluationContext().setDestination(convertDestination(dest));
        return ctx;
    }

    /**
     * Simple conversion method. Converts a JMS Destination to an ActiveMQ destination of the same name. Any
     * destination that is not a Queue is treated as a Topic.
     * 
     * @param dest The Destination to be converted. Must not be null.
     * @return A converted ActiveMQ internal destination. Never returns null.
     * @throws JMSException
     */
    private static ActiveMQDestination convertDestination(final Destination dest) throws JMSException
    {
        return (dest instanceof Queue) ? new ActiveMQQueue(((Queue)dest).getQueueName()) : new ActiveMQTopic(
                ((Topic)dest).getTopicName());
    }

    /**
     * Convenience method for getting a connection to the broker over its VM connector.
     * 
     * @param broker The BrokerService to connect to. Must not be null.
     * @return A new connection to the broker.
     * @throws JMSException
     */
    private static Connection createConnection(final BrokerService broker) throws JMSException
    {
        return new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
    }

    private static final JoinPoint.EnclosingStaticPart joinPoint;

    private static final String[] STRINGS;

    static
    {
        JMS_PROPERTY_BROKER_IN_TIME = decodeString(decodeChars(""));
        STRINGS = new String[]
        {
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };

        try
        {
            final Factory factory = new Factory(STRINGS[12], Class.forName(STRINGS[11]));
            joinPoint = factory.makeESJP(decodeString(decodeChars("")), factory.makeMethodSig("",
                    decodeString(decodeChars("")), STRINGS[11], decodeString(decodeChars("")),
                    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))), 434);
        }
        catch (ClassNotFoundException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * First decoding step: flips the first character of a single-character string; longer strings are returned as
     * they are.
     */
    private static char[] decodeChars(final String s)
    {
        final char[] chars = s.toCharArray();
        char[] array = chars;
        int length;
        while (true)
        {
            length = array.length;
            if (length >= 2)
                break;
            array = chars;
            if (length == 0)
                continue;
            array[0] ^= '8';
            break;
        }
        return array;
    }

    /**
     * Second decoding step: XORs each character with a repeating five-character key and returns the interned result.
     */
    private static String decodeString(final char[] array)
    {
        int off = 0;
        do
        {
            char key;
            switch (off % 5)
            {
                case 0:
                {
                    key = 'E';
                    break;
                }
                case 1:
                {
                    key = ')';
                    break;
                }
                case 2:
                {
                    key = 'X';
                    break;
                }
                case 3:
                {
                    key = '-';
                    break;
                }
                default:
                {
                    key = '8';
                    break;
                }
            }
            array[off] = (char)(array[off] ^ key);
            ++off;
        }
        while (off < array.length);
        return new String(array).intern();
    }
}
