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
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.security.UniversalTripleDES;
import com.mitebex.foundation.utility.JMSUtility;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * NodeStopper sends a 'ShutdownMessage' to the MessageBusBroker of a running
 * node.
 * <p>
 * Once the node no longer answers, NodeStopper will terminate.
 */
public class NodeStopper extends TelviRoObject {

    /**
     * Stops the node by loading the local bootstrap configuration, then
     * sets up a connection to the MessageBusBroker and sends a 'ShutdownMessage'.
     * <p>
     * NodeStopper will wrap the 'ShutdownMessage' in a TextMessage and attempt to
     * give it directly to the MessageBusBroker via JMS. If the MessageBusBroker
     * cannot be reached, the process exits with status 1.
     * <p>
     * Afterwards the broker is polled with a 'NodeStatusRequest' every
     * POLLING_PERIOD milliseconds until it can no longer be reached or
     * MAX_WAIT_LOOP_SIZE polls have been made.
     */
    private void stopNode() throws Exception {
        UniversalTripleDES des = new UniversalTripleDES();
        des.initialize();

        ConfigurationCipherImpl configurationCipher = new ConfigurationCipherImpl();
        configurationCipher.setCipher(des);

        ConfigurationParameter resourceDirectory = configurationCipher
                .loadBootstrapConfiguration(NODE_PROPERTIES_FILE).get(ConfigurationParameterKey.RB_RESOURCE_DIRECTORY);

        Properties bootstrapProps = new Properties();
        bootstrapProps.load(new FileInputStream(resourceDirectory.getString() + File.separator + strings[2]));

        String activeURL = bootstrapProps.getProperty(strings[3]);
        try {
            sendMessage(new ShutdownMessage(), activeURL);
            System.out.println(logString(LogMessages.NODE_STOP_DISPATCHED, new Object[0]));
        } catch (Exception e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, stopNodeJoinPoint);
            e.printStackTrace();
            System.out.println(logString(LogMessages.NODE_UNREACHABLE, new Object[] {
                activeURL
            }));
            System.exit(1);
        }
        int loopCheckCount = 0;
        while (true) {
            if (loopCheckCount >= MAX_WAIT_LOOP_SIZE) {
                System.out.println(logString(LogMessages.NODE_STOPPER_WAIT_FAILED, new Object[] {
                        Long.valueOf(300L)
                    }));
                return;
            }
            try {
                sendMessage(new NodeStatusRequest(), activeURL);
                System.out.println(logString(LogMessages.NODE_STOPPER_WAITING, new Object[0]));
            } catch (Exception e) {
                // the broker is no longer reachable, so the node has stopped
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, stopNodeJoinPoint);
                System.out.println(logString(LogMessages.NODE_STOPPED, new Object[0]));
                return;
            }
            try {
                Thread.sleep(POLLING_PERIOD);
            } catch (InterruptedException e) {
                ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, stopNodeJoinPoint);
            }
            loopCheckCount++;
        }
    }

    /**
     * Sends the give MessageBusMessage to the given JMS URL using JMS.
     * <p>
     * This method will connect to the broker denoted directly via the URL.  If
     * the broker cannot be reached via this URL, it will throw an exception.
     *
     * @param messageBusMessage a MessageBusBroker consumable message to send
     * @param jmsURL the URL of the JMS broker
     */
    private void sendMessage(MessageBusMessage messageBusMessage, String jmsURL) throws JMSException {
        assert messageBusMessage != null;
        assert jmsURL != null;
        ConnectionFactory connectionFactory = new ActiveMQConnectionFactory(jmsURL);
        Connection connection = null;
        Session session = null;
        MessageProducer sender = null;
        
        try {
            connection = connectionFactory.createConnection();
            session = connection.createSession(true, 0);
            sender = session.createProducer(PENDING_POST_QUEUE);
            
            messageBusMessage.setPoster(new MessageBusComponentDescriptor());
            messageBusMessage.getPoster().setComponentId(strings[1]);
            messageBusMessage.getPoster().setMessageBusId(-1L);
            messageBusMessage.getPoster().setMessageBusURL(strings[0]);
            messageBusMessage.getMessageProperties().put(RoutingProperty.MESSAGE_BUS_URL, jmsURL);
            
            TextMessage textMessage = session.createTextMessage(serialize(messageBusMessage));
            textMessage.setLongProperty(JMS_PROPERTY_MESSAGE_ID, messageBusMessage.getId());
            textMessage.setStringProperty(JMS_PROPERTY_MESSAGE_CLASS, messageBusMessage.getClass().getSimpleName());
            textMessage.setBooleanProperty(JMS_PROPERTY_MESSAGE_TRANSIENT, messageBusMessage.isTransient());
            textMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TIME_POSTED, System.currentTimeMillis());
            
            if (messageBusMessage.getTimeToLive() != null) {
                textMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TTL, messageBusMessage.getTimeToLive().longValue());
            } else {
                textMessage.setLongProperty(JMS_PROPERTY_MESSAGE_TTL, 0x493e0L);
            }
            textMessage.setStringProperty(JMS_PROPERTY_SOURCE_COMPONENT_NAME, strings[1]);
            textMessage.setLongProperty(JMS_PROPERTY_SOURCE_MBUS_ID, 0L);
            textMessage.setStringProperty(JMS_PROPERTY_SOURCE_MBUS_URL, strings[0]);
            textMessage.setIntProperty(JMS_PROPERTY_POST_ATTEMPTS, 0);
            textMessage.setIntProperty(JMS_PROPERTY_DELIVERY_ATTEMPTS, 0);
            textMessage.setIntProperty(JMS_PROPERTY_DELIVERY_LIMIT, messageBusMessage.getConsumerDeliveryLimit());
            sender.send(textMessage);
            session.commit();
        }
        finally {
            if (sender != null)
                JMSUtility.closeQuietly(sender);
            if (session != null)
                JMSUtility.closeQuietly(session);
            if (connection != null)
                JMSUtility.closeQuietly(connection);
        }

    }

    /**
     * Returns a serialized XML representation of the given Object, using
     * XStream.
     *
     * @param pendingMessage a non-null Message object to serialize
     */
    private String serialize(Object pendingMessage) {
        assert pendingMessage != null;
        return getXStream().toXML(pendingMessage);
    }

    /**
     * Returns a reusable XStream instance.
     */
    private XStream getXStream() {
        assert xstream != null;
        return xstream;
    }

    /**
     * Console entry point for the NodeStopper.
     *
     * @param args unused command line arguments
     */
    public static void main(String args[]) {
        System.out.println(LogMessages.NODE_STOPPER_STARTED.getLogMessage());
        try {
            (new NodeStopper()).stopNode();
        } catch (Exception e) {
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, mainJoinPoint);
            e.printStackTrace();
        }
        System.out.println(LogMessages.NODE_STOPPER_STOPPED.getLogMessage());
        System.exit(0);
    }

    private static final Queue PENDING_POST_QUEUE;
    private static final String JMS_PROPERTY_MESSAGE_ID;
    private static final String JMS_PROPERTY_MESSAGE_CLASS;
    private static final String JMS_PROPERTY_MESSAGE_TRANSIENT;
    private static final String JMS_PROPERTY_MESSAGE_TIME_POSTED;
    private static final String JMS_PROPERTY_MESSAGE_TTL;
    private static final String JMS_PROPERTY_SOURCE_COMPONENT_NAME;
    private static final String JMS_PROPERTY_SOURCE_MBUS_ID;
    private static final String JMS_PROPERTY_SOURCE_MBUS_URL;
    private static final String JMS_PROPERTY_POST_ATTEMPTS;
    private static final String JMS_PROPERTY_DELIVERY_ATTEMPTS;
    private static final String JMS_PROPERTY_DELIVERY_LIMIT;
    private static final String NODE_PROPERTIES_FILE;
    private static final long POLLING_PERIOD = 5000L;
    private static final int MAX_WAIT_LOOP_SIZE = 60;
    private XStream xstream = new XStream();
    private static final JoinPoint.EnclosingStaticPart stopNodeJoinPoint;
    private static final JoinPoint.EnclosingStaticPart mainJoinPoint;
    // encoded constants, decoded when the class is initialised
    private static final String strings[];

    static  {
        try {
            JMS_PROPERTY_MESSAGE_TTL = decodeText(decodeChars(""));
            NODE_PROPERTIES_FILE = decodeText(decodeChars(""));
            JMS_PROPERTY_MESSAGE_ID = decodeText(decodeChars(""));
            JMS_PROPERTY_DELIVERY_LIMIT = decodeText(decodeChars(""));
            JMS_PROPERTY_MESSAGE_CLASS = decodeText(decodeChars(""));
            JMS_PROPERTY_SOURCE_MBUS_ID = decodeText(decodeChars(""));
            JMS_PROPERTY_SOURCE_COMPONENT_NAME = decodeText(decodeChars(""));
            JMS_PROPERTY_POST_ATTEMPTS = decodeText(decodeChars(""));
            JMS_PROPERTY_MESSAGE_TRANSIENT = decodeText(decodeChars(""));
            JMS_PROPERTY_DELIVERY_ATTEMPTS = decodeText(decodeChars(""));
            JMS_PROPERTY_SOURCE_MBUS_URL = decodeText(decodeChars(""));
            JMS_PROPERTY_MESSAGE_TIME_POSTED = decodeText(decodeChars(""));
            strings = new String[] {
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars("")),
                decodeText(decodeChars(""))
            };
            Factory factory = new Factory(strings[6], Class.forName(strings[5]));
            stopNodeJoinPoint = factory.makeESJP(decodeText(decodeChars("")),
                    factory.makeMethodSig("", decodeText(decodeChars("")), strings[5], "", "",
                            decodeText(decodeChars("")), decodeText(decodeChars(""))),
                    98);
            mainJoinPoint = factory.makeESJP(decodeText(decodeChars("")),
                    factory.makeMethodSig("", decodeText(decodeChars("")), strings[5],
                            decodeText(decodeChars("")), decodeText(decodeChars("")), "",
                            decodeText(decodeChars(""))),
                    239);
            PENDING_POST_QUEUE = new ActiveMQQueue(strings[4]);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * First stage of the string cipher: a single character is masked with 0x45.
     */
    private static char[] decodeChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2 && chars.length > 0) {
            chars[0] ^= 0x45;
        }
        return chars;
    }

    /**
     * Second stage of the string cipher: every character is masked with a
     * repeating five value key.
     */
    private static String decodeText(char[] cs) {
        for (int index = 0; index < cs.length; index++) {
            int key;
            switch (index % 5) {
            case 0:
                key = 54;
                break;
            case 1:
                key = 21;
                break;
            case 2:
                key = 40;
                break;
            case 3:
                key = 121;
                break;
            default:
                key = 69;
            }
            cs[index] = (char) (cs[index] ^ key);
        }
        return new String(cs).intern();
    }

    /**
     * Rethrows the given throwable without wrapping it, checked or not.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
