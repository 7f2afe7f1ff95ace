package com.mitebex.apex.component;

import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.node.manager.ConfigurationActivityListener;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.foundation.log.MDCKeys;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class NodeLogManager extends LogManagerImpl implements LogManager, ConfigurationActivityListener {

	private static final String NOTIFICATION_ID_PREFIX = decode("");
	private static final String EVENT_ID_PREFIX = decode("");

	@Override
	protected Logger getLogger() {
		return Logger.getRootLogger();
	}

	/**
	 * Interface method implemented for notification of new configuration information.
	 *
	 * @see ConfigurationActivityListener
	 * @see Logger
	 */
	@Override
	public void updateConfiguration(Configuration cfg) {
		reconfigure(cfg);
	}

	/**
	 * Sets the event id for the event that is being processed
	 * @param eventId - the event id
	 */
	public static void configureEvent(long eventId) {
		StringBuffer idToLog = new StringBuffer();
		idToLog.append(EVENT_ID_PREFIX);
		idToLog.append(eventId);
		idToLog.append("");
		MDC.put(MDCKeys.EVENT_ID.toString(), idToLog.toString());
	}

	/**
	 * Sets the notification id for the notification that is being processed
	 * @param notificationId - the notification id
	 */
	public static void configureNotification(long notificationId) {
		StringBuffer idToLog = new StringBuffer();
		idToLog.append(NOTIFICATION_ID_PREFIX);
		idToLog.append(notificationId);
		idToLog.append("");
		MDC.put(MDCKeys.NOTIFICATION_ID.toString(), idToLog.toString());
	}

	/**
	 * Sets the event id's for the events that are being processed
	 * @param eventIds - the collection of event id's being processed
	 */
	public static void configureEvent(Collection eventIds) {
		StringBuffer idToLog = new StringBuffer();
		idToLog.append(EVENT_ID_PREFIX);
		idToLog.append(eventIds.toString());
		idToLog.append("");
		MDC.put(MDCKeys.EVENT_ID.toString(), idToLog.toString());
	}

	/**
	 * Sets the notification id's for the notifications that are being processed
	 * @param notificationIds - the collection of notification id's being processed
	 */
	public static void configureNotification(Collection notificationIds) {

		final boolean toggled = LogManagerImpl.z;

		StringBuffer idToLog = new StringBuffer();
		idToLog.append(NOTIFICATION_ID_PREFIX);
		idToLog.append(notificationIds.toString());
		idToLog.append("");
		MDC.put(MDCKeys.NOTIFICATION_ID.toString(), idToLog.toString());

		if (AbstractEngineTransport.z) {
			LogManagerImpl.z = !toggled;
		}

	}

	/**
	 * Clear the event id
	 */
	public static void resetEvent() {
		MDC.put(MDCKeys.EVENT_ID.toString(), "");
	}

	/**
	 * Clear the notification id
	 */
	public static void resetNotification() {
		MDC.put(MDCKeys.NOTIFICATION_ID.toString(), "");
	}

	/**
	 * Restores a masked string constant.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 100;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 98;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
