package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.PropertyResourceBundle;

/**
 * Base class for reading a set of emails based on certain filter
 * properties and process the emails as necessary after being read
 */
public abstract class AbstractEmailQueryTask extends AbstractEngineTask {
	/**
	 * Callout to send email to the administrator from the 
	 * Notification Engine processing emails
	 */
	private AdminEmailGenerator adminEmailGenerator;

	/**
	 * User String definitions for this Device Engine
	 */
	private PropertyResourceBundle userStrings;
	
	/**
	 * Email Processor - used to extract data from a message
	 */
	private final InboundMessageProcessor processor = new InboundMessageProcessor();
	
	/**
	 * Encoded string table, decoded once at class load
	 */
	private static final String[] STRINGS;
	static {
		STRINGS = new String[] {
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars("")),
			fromChars(toChars(""))
		};
	}
	
	/**
	 * Process one message
	 * @param prefix
	 * @param subjectSeparator
	 * @param separator
	 * @param data
	 */
	protected void processOneMessage(final String prefix, final String subjectSeparator, 
			final String separator, final EmailMessageData data) {
		final String message = data.getMessage();
		final String subject = data.getSubject();

		boolean processed = false;
		char messageSeperatorChar = '>';
		if ((!StringUtility.isEmptyString(prefix) && prefix.contains(""))
				|| (!StringUtility.isEmptyString(subjectSeparator) && subjectSeparator.contains(""))) {
			messageSeperatorChar = ' ';
		}
		
		if (!StringUtility.isEmptyString(message) && getProcessor().isAPEReplyMessag(message, prefix, messageSeperatorChar)) {
			Long id = getProcessor().extractNotifiationId(message, prefix, messageSeperatorChar);
			processAPEMessage(id.longValue(), subject, message, subjectSeparator, separator);
			processed = true;
		}
		
		if (!processed) {
			Long messageId = extractID(message);
			Long subjectId = extractID(subject);
			if (messageId != null) {
				processAPEMessage(messageId.longValue(), subject, message, subjectSeparator, separator);
				processed = true;
			} else if (subjectId != null) {
				processAPEMessage(subjectId.longValue(), subject, message, subjectSeparator, separator);
			} else {
				// Not processed, we send to Administrator
				sendInvalidResponseEmail(data);
			}
		}
	}
	
	/**
	 * Process APE Response
	 * @param notificationId
	 */
	private void processAPEMessage(long notificationId, final String subject, 
			final String msgData, final String subjectSeparator, 
			final String msgSeparator) {
		
		String responseString = "";
		
		// First, let's check the subject line
		if (!StringUtility.isEmptyString(subject)) {
			responseString = getProcessor().extractResponseFromSubject(subject, subjectSeparator);
		}
		
		if (StringUtility.isEmptyString(responseString)) {
			String messages[] = msgData.split(STRINGS[0]);
			responseString = getProcessor().extractResponse(messages[0], subjectSeparator, msgSeparator);
		}
		
		if (StringUtility.isEmptyString(responseString)) {
			responseString = getDeviceEngine().getUserStrings().getString(STRINGS[1]);
		}
		
		// update the status
		ProcessNotificationResponseMessage message = NotificationStatusEventFactory.getInstance().createResponseEvent(
				notificationId, getDeviceEngine().getNode(), subject, responseString);
		
		getDeviceEngine().updateEvent(message);
	}
	
	/**
	 * Attempt to extract a long id off of possible headers
	 * @param str String to extract notification id from
	 * @return the possible notification id, or null if not found in locations specified
	 */
	@SuppressExceptionLogging
	private Long extractID(final String str) {
		Long idToReturn = null;
		if (!StringUtility.isEmptyString(str)) {
			int spaceIndex = str.indexOf(' ');
			if (spaceIndex > 0) {
				try {
					idToReturn = Long.parseLong(str.substring(0, spaceIndex));
				} catch (Exception e) {
					// couldn't find the id at this location
				}
			}
		}
		return idToReturn;
	}
	
	/**
	 * Used to send an invalid email to the Administrator specified in
	 * the Engine User Strings Property File
	 * @param data
	 */
	private void sendInvalidResponseEmail(final EmailMessageData data) {
		/*
		 * Divert invalid messages to the administrator for maintenance
		 */
		if (getUserStrings() == null) {
			return;
		}
		StringBuffer msg = new StringBuffer();
		msg.append(getUserStrings().getString(STRINGS[2]));
		msg.append(STRINGS[5]);
		msg.append(getUserStrings().getString(STRINGS[6]));
		msg.append("\n");
		msg.append(data.getMessage());
		msg.append("\n");
		msg.append(getUserStrings().getString(STRINGS[3]));
		
		String administratorEmail = getUserStrings().getString(STRINGS[4]);
		getAdminEmailGenerator().sendMail(msg.toString(), administratorEmail, data.getSender());
	}
	
	private AdminEmailGenerator getAdminEmailGenerator() {
		return adminEmailGenerator;
	}

	public void setAdminEmailGenerator(AdminEmailGenerator emailGenerator) {
		this.adminEmailGenerator = emailGenerator;
	}

	private PropertyResourceBundle getUserStrings() {
		return userStrings;
	}

	public void setUserStrings(PropertyResourceBundle userStrings) {
		this.userStrings = userStrings;
	}

	private InboundMessageProcessor getProcessor() {
		return processor;
	}
	
	private static char[] toChars(String str) {
		char[] ca = str.toCharArray();
		// single characters get an extra mask on their only char
		if (ca.length == 1) {
			ca[0] = (char) (ca[0] ^ 'A');
		}
		return ca;
	}
	
	private static String fromChars(char[] ca) {
		for (int i=0;i < ca.length;i++) {
			switch (i%5) {
			case 0: ca[i] = (char) (ca[i] ^ '\'');break;
			case 1: ca[i] = (char) (ca[i] ^ 'G');break;
			case 2: ca[i] = (char) (ca[i] ^ ':');break;
			case 3: ca[i] = (char) (ca[i] ^ 'L');break;
			default: ca[i] = (char) (ca[i] ^ 'A');
			}
		}
		return new String(ca).intern();
	}
}
