package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * JMS utility methods.
 */
public class JMSUtility {
    // Statics //
    public static String UNKNOWN = "";
    // encoded string constants
    private static final String[] STRINGS = { decode(""), decode(""), decode(""), decode("") };

    // Static Methods //

    /**
     * Get the JMSID safely.
     * 
     * @param message the message.
     * @return the JMSID.
     */
    @SuppressExceptionLogging
    public static String getId(Message message) {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[2]);
        }

        try {
            return message.getJMSMessageID();
        } catch (JMSException e) {
            // ignored, falls back to UNKNOWN
        }

        // Return unknown instead.
        return UNKNOWN;
    }

    /**
     * Get the JMSDestination safely.
     * 
     * @param message the message.
     * @return the JMSDestination, as string.
     */
    @SuppressExceptionLogging
    public static String getDestinationName(Message message) {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[2]);
        }

        try {
            return message.getJMSDestination().toString();
        } catch (JMSException e) {
            // ignored, falls back to UNKNOWN
        }

        // Return unknown instead.
        return UNKNOWN;
    }

    /**
     * Close the connection safely.
     * 
     * @param connection the connection.
     */
    @SuppressExceptionLogging
    public static void closeQuietly(Connection connection) {
        try {
            connection.close();
        } catch (JMSException e) {
            // ignored, closing quietly
        }
    }

    /**
     * Close the session safely.
     * 
     * @param session the session.
     */
    @SuppressExceptionLogging
    public static void closeQuietly(Session session) {
        try {
            session.close();
        } catch (JMSException e) {
            // ignored, closing quietly
        }
    }

    /**
     * Close the consumer safely.
     * 
     * @param consumer the consumer.
     */
    @SuppressExceptionLogging
    public static void closeQuietly(MessageConsumer consumer) {
        try {
            consumer.close();
        } catch (JMSException e) {
            // ignored, closing quietly
        }
    }

    /**
     * Close the producer safely.
     * 
     * @param producer the producer.
     */
    @SuppressExceptionLogging
    public static void closeQuietly(MessageProducer producer) {
        try {
            producer.close();
        } catch (JMSException e) {
            // ignored, closing quietly
        }
    }

    /**
     * This puts all of the properties of the message on to the map that is
     * returned. The key to the map is the name of the property.
     * 
     * @param message the consumed message
     * @return The map that contains the names and objects.
     * @throws JMSException if any JMS error occurs.
     */
    public static Map<String, Object> getProperties(Message message) throws JMSException {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[2]);
        }

        Map<String, Object> propertyMap = new HashMap<String, Object>();
        @SuppressWarnings("unchecked")
        Enumeration<String> propertyNames = message.getPropertyNames();
        while (propertyNames.hasMoreElements()) {
            String propertyName = propertyNames.nextElement();
            Object value = message.getObjectProperty(propertyName);
            propertyMap.put(propertyName, value);
        }

        return propertyMap;
    }

    /**
     * This replaces the properties of the JMS message with the ones of the
     * passed map. The key to the map is the name of the property.
     * 
     * @param message JMS message to put the values on to.
     * @param propertyMap Stuff being added to the JMS message.
     * @throws JMSException if any JMS error occurs.
     */
    public static void setProperties(Message message, Map<String, Object> propertyMap)
            throws JMSException {
        if (message == null) {
            throw new FoundationNullArgumentException(STRINGS[2]);
        }

        if (propertyMap == null) {
            throw new FoundationNullArgumentException(STRINGS[3]);
        }

        message.clearProperties();

        Set<String> keys = propertyMap.keySet();
        for (String key : keys) {
            Object value = propertyMap.get(key);
            message.setObjectProperty(key, value);
        }
    }

    /**
     * Clone all the header properties on one Message to another Message.
     * 
     * @param sourceMessage the message to clone from.
     * @param clonedMessage the message to clone to.
     * @throws JMSException error happening during JMS transactions.
     */
    public static void cloneProperties(Message sourceMessage, Message clonedMessage)
            throws JMSException {
        if (sourceMessage == null) {
            throw new FoundationNullArgumentException(STRINGS[1]);
        }

        if (clonedMessage == null) {
            throw new FoundationNullArgumentException(STRINGS[0]);
        }

        Map<String, Object> properties = JMSUtility.getProperties(sourceMessage);
        JMSUtility.setProperties(clonedMessage, properties);
    }

    // decodes an obfuscated string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x38;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
