/*
 * Handles inbound e-mail replies to notifications by finding a notification id and a response in
 * each message and reporting them to the device engine. processOneMessage tries three places for
 * the id in order: a reply marker in the body, a number before the first blank of the body, and
 * the same in the subject. Each id found goes to processAPEMessage, which picks the response text
 * and posts a response event. When no id is found, an invalid-response e-mail goes back to the
 * sender, which needs setUserStrings and setAdminEmailGenerator to have been called.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.component.device.engine.misc.InboundMessageProcessor;
import com.mitebex.apex.component.device.engine.tasks.AbstractEngineTask;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.PropertyResourceBundle;

public abstract class AbstractEmailQueryTask extends AbstractEngineTask {
	private AdminEmailGenerator adminEmailGenerator;
	private PropertyResourceBundle userStrings;
	// Encoded string constants, decoded once at class load
	private static final String[] STRINGS;

	static
	{
		// Each entry is passed through unmask and then decode once, and the results are kept by
		// index for the lookups below.
		String[] encoded = { "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			decoded[i] = decode(unmask(encoded[i]));
		STRINGS = decoded;
	}

	private final InboundMessageProcessor processor;

	public AbstractEmailQueryTask() {
		processor = new InboundMessageProcessor();
	}

	protected void processOneMessage(String responseStr_Embedded, String responseStr_Appended, String node,
			EmailMessageData eachEmailMessage) {
		int flowFlag = AbstractDeviceEngine.z;
		String message = eachEmailMessage.getMessage();
		String subject = eachEmailMessage.getSubject();

		boolean bEmptyMessage = StringUtility.isEmptyString(message);
		// The separator passed to the processor is '>' by default and becomes a blank when either
		// response marker meets the test below.
		char c = 0x3e; // '>'
		if ((!StringUtility.isEmptyString(responseStr_Embedded)
				&& responseStr_Embedded.contains("")) || (!StringUtility.isEmptyString(responseStr_Appended)
						&& responseStr_Appended.contains("")))
			c = 0x20; // ' '
		// When flowFlag is zero, the first id that gets processed ends this block; otherwise the
		// later lookups still run as well.
		processing: {
			// Try to extract the notification id from message body.
			if (!bEmptyMessage) {
				if (getProcessor().isAPEReplyMessag(message, responseStr_Embedded, c)) {
					Long notificationId = getProcessor().extractNotifiationId(message, responseStr_Embedded, c);
					processAPEMessage(notificationId, subject, message, responseStr_Appended, node);
					if (flowFlag == 0)
						break processing;
				}
			}

			// assume the text starts with the notification id followed by a blank.
			Long notificationID = extractID(message);
			Long notificationIdFromSubject = extractID(subject);

			// try the id from the message first, then the one from the subject
			if (notificationID != null) {
				processAPEMessage(notificationID, subject, message, responseStr_Appended, node);
				if (flowFlag == 0)
					break processing;
			}
			// The subject is only a fallback; with a nonzero flowFlag, an id found here is
			// processed and the sender still gets an invalid-response e-mail.
			if (notificationIdFromSubject != null) {
				processAPEMessage(notificationIdFromSubject, subject, message, responseStr_Appended, node);
				if (flowFlag != 0)
					sendInvalidResponseEmail(eachEmailMessage);
			} else { // Did not find a notification id. need to send an invalid response email
				sendInvalidResponseEmail(eachEmailMessage);
			}
		}
		if (AbstractEngineTransport.z)
			AbstractDeviceEngine.z = ++flowFlag;
	}

	private void processAPEMessage(long notificationId, String subject, String message, String responseStr_Appended,
			String node) {

		// Extract the response from subject first.
		String response = "";
		// The subject is tried first, then the first chunk of the body, then a localized default,
		// so an empty result at one step falls through to the next.
		if (!StringUtility.isEmptyString(subject))
			response = getProcessor().extractResponseFromSubject(subject, responseStr_Appended);
		// Cannot extract response from subject, try message
		if (StringUtility.isEmptyString(response)) {
			String[] responseChunks = message.split(STRINGS[0]);
			response = getProcessor().extractResponse(responseChunks[0], responseStr_Appended, node);
		}
		// Unknown response
		if (StringUtility.isEmptyString(response)) {
			response = getDeviceEngine().getUserStrings().getString(STRINGS[1]);
		}
		// The event carries the engine's own node rather than the node argument, which is only
		// used to pick the response from the body.
		ProcessNotificationResponseMessage responseEvent = NotificationStatusEventFactory.getInstance()
				.createResponseEvent(notificationId, getDeviceEngine().getNode(), subject, response);
		getDeviceEngine().updateEvent(responseEvent);
	}

	@SuppressExceptionLogging
	private Long extractID(String message) {
		Long result = null;
		// Only text before the first blank counts: "123 yes" gives 123, "abc yes" fails to parse
		// and gives null, and a leading blank or no blank at all also gives null.
		if (!StringUtility.isEmptyString(message)) {
			int blankAt = message.indexOf(' ');
			if (blankAt > 0) {
				String tmpId = message.substring(0, blankAt);
				try {
					result = Long.parseLong(tmpId);
				} catch (Exception e) {
					// not a numeric id
				}
			}
		}
		return result;
	}

	private void sendInvalidResponseEmail(EmailMessageData eachEmailMessage) {
		// Without a resource bundle no text can be built, so the reply is silently skipped.
		if (getUserStrings() == null)
			return;
		// The body wraps the sender's original message text between localized lines so the sender
		// can see what was rejected.
		StringBuffer body = new StringBuffer();
		body.append(getUserStrings().getString(STRINGS[4]));
		body.append(STRINGS[6]);
		body.append(getUserStrings().getString(STRINGS[2]) + "\n");
		body.append(eachEmailMessage.getMessage() + "\n");
		body.append(getUserStrings().getString(STRINGS[3]));
		String emailSubject = getUserStrings().getString(STRINGS[5]);
		getAdminEmailGenerator().sendMail(body.toString(), emailSubject, eachEmailMessage.getSender());
		
	}
	private AdminEmailGenerator getAdminEmailGenerator() {
		return adminEmailGenerator;
	}

	/**
	 * @param adminEmailGenerator
	 *            the adminEmailGenerator to set
	 */
	public void setAdminEmailGenerator(AdminEmailGenerator adminEmailGenerator) {
		this.adminEmailGenerator = adminEmailGenerator;
	}

	private PropertyResourceBundle getUserStrings() {
		return userStrings;
	}

	/**
	 * @param userStrings
	 *            the userStrings to set
	 */
	public void setUserStrings(PropertyResourceBundle userStrings) {
		this.userStrings = userStrings;
	}

	private InboundMessageProcessor getProcessor() {
		return processor;
	}

	// Single-character constants carry an extra mask on their only character.
	private static char[] unmask(String encoded) {
		char[] chars = encoded.toCharArray();
		// Only one-character strings get this extra XOR before the shared decode step.
		if (chars.length == 1)
			chars[0] ^= 0x76;
		return chars;
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by position, so index 7 gives 7 % 5 = 2 and uses
			// key 110.
			switch (i % 5) {
			case 0:
				key = 54;
				break;
			case 1:
				key = 106;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 81;
				break;
			default:
				key = 118;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
