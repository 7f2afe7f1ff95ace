/*
 * Stops a running node from the command line. It reads the node's bootstrap configuration through
 * a triple-DES configuration cipher to find the resource directory, loads a properties file there
 * to get the message bus URL, and posts a shutdown message to that bus. It then posts status
 * requests every five seconds until one fails to send, which it takes to mean the node has
 * stopped, and gives up after sixty tries. Every message goes through sendMessage, which
 * serializes it to XML with the instance's XStream and wraps it in a JMS text message carrying
 * routing properties.
 */
package com.mitebex.apex.component.node.manager;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.messages.NodeStatusRequest;
import com.mitebex.apex.component.communication.messages.ShutdownMessage;
import com.mitebex.apex.dao.hibernate.ConfigurationCipherImpl;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.foundation.component.communication.MessageBusComponentDescriptor;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.mitebex.foundation.utility.JMSUtility;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * Sends a shutdown message to a node over the message bus and waits until the node
 * can no longer be reached.
 */
public class NodeStopper extends TelviRoObject {
    /**
     * Single destination for all posts from this class; which broker receives them is set by the
     * URL passed to sendMessage.
     */
    private static final Queue PENDING_POST_QUEUE = new ActiveMQQueue(decode(""));

    /**
     * Names of the JMS properties that sendMessage sets on each outgoing JMS message from the
     * message bus message's fields.
     */
    private static final String JMS_PROPERTY_MESSAGE_ID = decode("");
    private static final String JMS_PROPERTY_MESSAGE_CLASS = decode("");
    private static final String JMS_PROPERTY_MESSAGE_TRANSIENT = decode("");
    private static final String JMS_PROPERTY_MESSAGE_TIME_POSTED = decode("");
    private static final String JMS_PROPERTY_MESSAGE_TTL = decode("");
    private static final String JMS_PROPERTY_SOURCE_COMPONENT_NAME = decode("");
    private static final String JMS_PROPERTY_SOURCE_MBUS_ID = decode("");
    private static final String JMS_PROPERTY_SOURCE_MBUS_URL = decode("");
    private static final String JMS_PROPERTY_POST_ATTEMPTS = decode("");
    private static final String JMS_PROPERTY_DELIVERY_ATTEMPTS = decode("");
    private static final String JMS_PROPERTY_DELIVERY_LIMIT = decode("");

    private static final String NODE_PROPERTIES_FILE = decode("");

    /**
     * Pause between status polls in milliseconds; with MAX_WAIT_LOOP_SIZE it bounds the wait at 60
     * × 5 s = 300 s.
     */
    private static final long POLLING_PERIOD = 5 * 1000L;
    private static final int MAX_WAIT_LOOP_SIZE = 60;

    /**
     * One XStream instance serves every serialize call made by this stopper.
     */
    private XStream xstream = new XStream();

    private void stopNode() throws Exception {
        /* Get the resource directory */
        UniversalTripleDES tripleDES = new UniversalTripleDES();
        // The DES helper is initialized before it is handed to the cipher that decrypts the
        // bootstrap configuration.
        tripleDES.initialize();
        ConfigurationCipherImpl cipher = new ConfigurationCipherImpl();
        cipher.setCipher(tripleDES);
        Map<ConfigurationParameterKey, ConfigurationParameter> nodeProps = cipher
                .loadBootstrapConfiguration(NODE_PROPERTIES_FILE);
        String path = nodeProps.get(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY).getString();
        Properties props = new Properties();
        // The message bus URL comes from a properties file inside the resource directory named in
        // the bootstrap configuration.
        props.load(new FileInputStream(path + File.separator + decode("")));

        /* Initiate the shutdown */
        String mbusURL = props.getProperty(decode(""));
        // A failed shutdown dispatch means the node could not be reached at all, so the process
        // exits with status 1 instead of polling.
        try {
            sendMessage(new ShutdownMessage(), mbusURL);
            System.out.println(logString(LogMessages.NODE_STOP_DISPATCHED));
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(logString(LogMessages.NODE_UNREACHABLE, mbusURL));
            System.exit(1);
        }

        /* Wait until we cannot reach the node any longer - meaning that node has stopped */
        int c = 0;
        // Each pass posts a status request. A successful send means the broker still accepts
        // connections, so the loop sleeps and tries again, while any send exception ends the loop
        // as the stop signal.
        while (c < MAX_WAIT_LOOP_SIZE) {
            try {
                sendMessage(new NodeStatusRequest(), mbusURL);
                System.out.println(logString(LogMessages.NODE_STOPPER_WAITING));
            } catch (Exception e) {
                // This is a normal condition when the node is shutting down.
                System.out.println(logString(LogMessages.NODE_STOPPED));
                break;
            }
            try {
                // An interrupted sleep is ignored, and that pass still counts toward the limit.
                Thread.sleep(POLLING_PERIOD);
            } catch (InterruptedException e) {
            }
            c++;
        }

        // c reaches 60 only when every request was sent, so the message reports the total wait, 60
        // × (5000 / 1000) = 300 seconds.
        if (c >= MAX_WAIT_LOOP_SIZE) {
            System.out.println(logString(LogMessages.NODE_STOPPER_WAIT_FAILED, MAX_WAIT_LOOP_SIZE * (POLLING_PERIOD / 1000)));
        }
    }

    /**
     * Opens a fresh connection for each message and closes the producer, session and connection in
     * the finally block. A failed send therefore leaves nothing open, and the exception reaches
     * the caller, which stopNode uses as its reachability test.
     */
    private void sendMessage(MessageBusMessage message, String mbusURL) throws JMSException {
        assert message != null;
        assert mbusURL != null;

        ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(mbusURL);
        Connection conn = null;
        Session session = null;
        MessageProducer messageProducer = null;

        try {
            conn = connectionFactory.createConnection();
            // The session is transacted, so the send below takes effect only once session.commit()
            // runs.
            session = conn.createSession(true, 0);
            messageProducer = session.createProducer(PENDING_POST_QUEUE);

            // The poster descriptor is filled with fixed values, and the routing property records
            // the target bus URL.
            message.setPoster(new MessageBusComponentDescriptor());
            message.getPoster().setComponentId(decode(""));
            message.getPoster().setMessageBusId(-1L);
            message.getPoster().setMessageBusURL(decode(""));
            message.getMessageProperties().put(RoutingProperty.MESSAGE_BUS_URL, mbusURL);

            Message jmsMessage = session.createTextMessage(serialize(message));

            /* Set JMS properties from the message */
            jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_ID, message.getId());
            jmsMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, message.getClass().getSimpleName());
            jmsMessage.setBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT, message.isTransient());
            jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());
            // A message without a time to live gets a default of 5 × 60 × 1000 = 300000 ms.
            if (message.getTimeToLive() != null) {
                jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TTL, message.getTimeToLive());
            } else {
                jmsMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TTL, 5 * 60 * 1000L);
            }
            jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_COMPONENT_NAME, decode(""));
            jmsMessage.setLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID, 0);
            jmsMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, decode(""));
            jmsMessage.setIntProperty(JMS_PROPERTY_POST_ATTEMPTS, 0);
            jmsMessage.setIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS, 0);
            jmsMessage.setIntProperty(JMS_PROPERTY_DELIVERY_LIMIT, message.getConsumerDeliveryLimit());

            messageProducer.send(jmsMessage);
            // Commits the transacted session so the queued send is actually delivered to the
            // broker.
            session.commit();
        } finally {
            if (messageProducer != null) {
                JMSUtility.closeQuietly(messageProducer);
            }
            if (session != null) {
                JMSUtility.closeQuietly(session);
            }
            if (conn != null) {
                JMSUtility.closeQuietly(conn);
            }
        }
    }

    private String serialize(Object o) {
        assert o != null;

        return getXStream().toXML(o);
    }

    private XStream getXStream() {
        assert xstream != null;

        return xstream;
    }

    /**
     * Exceptions from stopNode are printed, and the process still exits with status 0; only a
     * failed shutdown dispatch inside stopNode exits with 1.
     */
    public static void main(String[] args) {
        System.out.println(LogMessages.NODE_STOPPER_STARTED.getLogMessage());
        try {
            NodeStopper nodeStopper = new NodeStopper();
            nodeStopper.stopNode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println(LogMessages.NODE_STOPPER_STOPPED.getLogMessage());
        System.exit(0);
    }

    /* Decodes a string constant that is stored in obfuscated form */
    private static String decode(String encoded) {
        // A single-character input is XORed with 0x36 first; then every character is XORed with
        // the key value at its index modulo five, and the result is interned.
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x36;
        }
        int[] key = {98, 123, 3, 119, 54};
        for (int i = 0; i < chars.length; i++) {
            chars[i] ^= key[i % key.length];
        }
        return new String(chars).intern();
    }
}
