/*
 * Static helpers over javax.jms messages and resources: reading a message's ID and destination,
 * copying all of a message's properties into a map and back, and closing connections, sessions,
 * consumers and producers while swallowing JMSException. Read failures on the ID or destination
 * yield UNKNOWN instead of an exception. The error texts for null arguments come from the messages
 * array, which is filled at class load by the decode pair. cloneProperties chains getProperties
 * and setProperties, so the target's existing properties are replaced, not merged.
 */
package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * This is a collection of common methods to extend the functionality of
 * the <code>javax.jms</code> package.<br/>
 * 
 * Currently all methods are static so this should not currently be instantiated.
 */
public class JMSUtility {
  /**
   * getId and getDestinationName return this when the provider throws JMSException.
   */
  public static String UNKNOWN = "";
  /** Flag StringUtility's obfuscated branches read; nothing sets it, it stays false. */
  public static boolean z;
  
  /**
   * Index 0 is used for a null message, 1 for a null property map, and 2 and 3 for the source and
   * target of cloneProperties.
   */
  private static String[] messages = new String[] { 
    decode(""), // 0

    decode(""), // 1
    
    decode(""), // 2

    decode(""), // 3
  };
  
  @SuppressExceptionLogging()
  public static String getId(Message message) {
    if (message == null) throw new FoundationNullArgumentException(messages[0]);
    
    try {
      return message.getJMSMessageID();
    }
    catch (JMSException e)
    {
      return UNKNOWN;
    }
  }
  
  @SuppressExceptionLogging()
  public static String getDestinationName(Message message) {
    if (message == null) throw new FoundationNullArgumentException(messages[0]);
    
    try {
      // Uses the destination's toString, so the returned text depends on the provider's
      // Destination implementation.
      return message.getJMSDestination().toString();
    }
    catch (JMSException e)
    {
      return UNKNOWN;
    }
  }
  
  public static Map<String, Object> getProperties(Message message) throws JMSException {
    if (message == null) throw new FoundationNullArgumentException(messages[0]);
        
    Map<String, Object> properties = new HashMap<String, Object>();
    
    // Property names come back untyped, so each is cast to String; values are read with
    // getObjectProperty, which keeps their boxed types.
    for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
      String name = (String) names.nextElement();
      properties.put(name, message.getObjectProperty(name));
    }

    return properties;
  }

  public static void setProperties(Message message, Map<String, Object> properties) throws JMSException {
    if (message == null) throw new FoundationNullArgumentException(messages[0]);

    if (properties == null) throw new FoundationNullArgumentException(messages[1]);

    // Clearing first makes the map the complete property set afterwards, so any property absent
    // from the map is dropped.
    message.clearProperties();
    
    for (Iterator<String> i = properties.keySet().iterator(); i.hasNext();) {
      String name = i.next();
      message.setObjectProperty(name, properties.get(name));
    }
  }

  public static void cloneProperties(Message message1, Message message2) throws JMSException {
    if (message1 == null) throw new FoundationNullArgumentException(messages[2]);

    if (message2 == null) throw new FoundationNullArgumentException(messages[3]);
    
    // All of message1 is read into a map before message2 is cleared, so passing the same message
    // twice rewrites it with its own properties.
    setProperties(message2, getProperties(message1));
  }
  
  @SuppressExceptionLogging()
  public static void closeQuietly(Connection connection) {
    try {
      connection.close();
    }
    catch (JMSException e)
    {
    }
  }
  
  @SuppressExceptionLogging()
  public static void closeQuietly(Session session) {
    try {
      session.close();
    }
    catch (JMSException e)
    {
    }
  }
  
  @SuppressExceptionLogging()
  public static void closeQuietly(MessageConsumer consumer) {
    try {
      consumer.close();
    }
    catch (JMSException e)
    {
    }
  }
  
  @SuppressExceptionLogging()
  public static void closeQuietly(MessageProducer producer) {
    try {
      producer.close();
    }
    catch (JMSException e)
    {
    }
  }

  // Decodes an encoded string constant
  private static String decode(String encoded) {
    return decode(prepare(encoded));
  }

  /**
   * Only one-character inputs get this extra XOR with 0x6d; longer ones pass unchanged to the
   * keyed pass.
   */
  private static char[] prepare(String encoded) {
    char[] chars = encoded.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x6d;
    }
    return chars;
  }

  private static String decode(char[] chars) {
    // Each character is XOR-ed with key[i % 5], so the five values repeat along the string, and
    // the result is interned.
    int[] key = { 5, 94, 84, 58, 109 };
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    return new String(chars).intern();
  }
}
