/*
 * Binds LogManagerImpl's file logging to the root logger and reapplies configuration whenever
 * updateConfiguration is called. Its static helpers store event and notification ids in log4j's
 * thread-bound MDC under the keys the text layout prints, each value starting with a fixed prefix
 * from STRINGS. The reset methods put an empty string under those keys, so callers on a thread
 * should pair each configure call with a reset.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.node.manager.ConfigurationActivityListener;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.foundation.log.MDCKeys;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class NodeLogManager extends LogManagerImpl implements LogManager, ConfigurationActivityListener {
  
  /**
   * Index 0 prefixes event ids, index 1 notification ids.
   */
  private static final String[] STRINGS = { decode(""), decode("") };
  
  /**
   * Overrides the named lookup so that appenders and level apply to the root logger.
   */
  protected Logger getLogger() {
    return Logger.getRootLogger();
  }

  public void updateConfiguration(Configuration configuration) {
    reconfigure(configuration);
  }
  
  public static void configureEvent(long eventId) {
    StringBuffer mdcValue = new StringBuffer();
    mdcValue.append(STRINGS[0]);
    mdcValue.append(eventId);
    mdcValue.append("");
    
    MDC.put(MDCKeys.EVENT_ID.toString(), mdcValue.toString());
  }

  public static void configureNotification(long notificationId) {
    StringBuffer mdcValue = new StringBuffer();
    mdcValue.append(STRINGS[1]);
    mdcValue.append(notificationId);
    mdcValue.append("");
    
    MDC.put(MDCKeys.NOTIFICATION_ID.toString(), mdcValue.toString());
  }
  
  /**
   * Uses the collection's toString, so the MDC value is the prefix followed by a bracketed list,
   * e.g. [4, 7] for two ids.
   */
  public static void configureEvent(Collection eventIdList) {
	    StringBuffer mdcValue = new StringBuffer();
	    mdcValue.append(STRINGS[0]);
	    mdcValue.append(eventIdList.toString());
	    mdcValue.append("");
	    
	    MDC.put(MDCKeys.EVENT_ID.toString(), mdcValue.toString());
  }
  
  public static void configureNotification(Collection eventIdList) {
	  boolean initialFlag = engineFlagToggle;
	  
	    StringBuffer mdcValue = new StringBuffer();
	    mdcValue.append(STRINGS[1]);
	    mdcValue.append(eventIdList.toString());
	    mdcValue.append("");
	    
	    MDC.put(MDCKeys.NOTIFICATION_ID.toString(), mdcValue.toString());
	    if (AbstractEngineTransport.z) {
	    	LogManagerImpl.engineFlagToggle = !(initialFlag);
	    }
  }
  
  /**
   * Stores an empty string rather than removing the key, so the layout still finds the key.
   */
  public static void resetEvent() {
    MDC.put(MDCKeys.EVENT_ID.toString(), "");
  }

  public static void resetNotification() {
    MDC.put(MDCKeys.NOTIFICATION_ID.toString(), "");
  }

  // Turns an obfuscated string constant back into its plain value.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 48; break;
        case 1: key = 4; break;
        case 2: key = 111; break;
        case 3: key = 27; break;
        default: key = 11; break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
