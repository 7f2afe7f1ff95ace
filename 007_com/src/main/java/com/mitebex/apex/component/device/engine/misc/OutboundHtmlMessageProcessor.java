/*
 * Builds the outbound text for an HTML notification, where reply sections are added to the HTML
 * body instead of the plain body. When the device is two-way, the notification carries reply
 * choices and one-way mode is off, the body is rebuilt with its trailing closing tags removed. A
 * body part, a response instruction, a choice sentence and a notification-key part are then
 * appended, and the closing tags are put back. Each part prefers text from the inherited
 * configuration and falls back to the device's user strings. All token and separator strings come
 * from a table filled once when the class loads.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

public class OutboundHtmlMessageProcessor extends OutboundMessageProcessor {

	@Override
	public List<String> getAssembledAndSplitMessages(LiveNotification liveNotification, DeviceEngine device) {
		// The list always holds exactly one element: unlike the inherited version, the HTML text
		// is never passed to the provider for splitting, and an empty or missing HTML body is
		// added unchanged.
		List<String> result = new ArrayList<String>(1);
		String body = liveNotification.getNotificationCommodity().getHtmlBody();
		if (!StringUtility.isEmptyString(body)) {
			// STRINGS[15] is the commodity key under which the reply choices are stored.
			List<String> choicesList = liveNotification
					.getNotificationCommodity().getStringListValue(
							STRINGS[15]);
			if (liveNotification.getDevice2WayCapability()
					&& choicesList != null && choicesList.size() > 0
					&& !isForceToBeOneWay()) {
				body = getAssembledMessage(device, choicesList, liveNotification.getId(), body);
			}
		}

		result.add(body);
	    return result;
	}
	
	@Override
	protected String getAssembledMessage(DeviceEngine device,
			List<String> choicesList, long id, String pagerMessageHtmlBody) {
		// we need to assemble new message with choices added:
		String msg = pagerMessageHtmlBody;
		boolean addBodyEnd = false;
		boolean addHtmlEnd = false;
		if (choicesList != null && choicesList.size() > 0) {
			// Closing tags are removed outer one first so they can be re-appended after the added
			// sections. The endsWith test uses the lowercased, trimmed text, but the cut is made
			// at the first case-insensitive occurrence of the tag, so everything from that point
			// on is dropped.
			if (msg.toLowerCase().trim().endsWith(HTML_END)) {
				msg = msg.substring(0, msg.toLowerCase().indexOf(HTML_END));
				addHtmlEnd = true;
			}

			if (msg.toLowerCase().trim().endsWith(BODY_END)) {
				msg = msg.substring(0, msg.toLowerCase().indexOf(BODY_END));
				addBodyEnd = true;
			}

			// 1. build pager body text part:
			String bodyPart = getBodyPart(device, msg);
			// 2. build pager response text part:
			String responseKeyPart = getResponsePart(device);
			// 3. build pager choices text part:
			String choiceTextPart = getChoicePart(device, choicesList);
			// 4. build pager notification key text part:
			String notificationKeyPart = getNotificationKeyPart(device, id);
			// put details:
			StringBuffer buf = new StringBuffer();
			// The order is fixed: body, response instruction, choices, then notification key,
			// followed by the removed closing tags in inner-then-outer order.
			buf.append(bodyPart);
			buf.append(responseKeyPart);
			buf.append(choiceTextPart);
			buf.append(notificationKeyPart);
			if (addBodyEnd) {
				buf.append(BODY_END);
			}
			if (addHtmlEnd) {
				buf.append(HTML_END);
			}

			msg = buf.toString();
		}

		return msg;
	}
	

	protected String getBodyPart(DeviceEngine device, String pagerMessageHtmlBody) {
		// The body falls back first to the configured default message, then to the user string
		// STRINGS[13] when both are empty.
		String ret = pagerMessageHtmlBody;
		if (StringUtility.isEmptyString(pagerMessageHtmlBody) 
				&& !StringUtility.isEmptyString(getDefaultMessage())) {
			ret = getDefaultMessage();
		} 
		else 
		if (StringUtility.isEmptyString(pagerMessageHtmlBody) 
				&& StringUtility.isEmptyString(getDefaultMessage())) {
			ret = device.getUserStrings().getString(STRINGS[13]);
		}
		
		// The token STRINGS[14] is replaced case-insensitively with this node's callback number.
		String nodeNumber = device.getEngineSettings().getNodeCallbackNumber();
		if (!StringUtility.isEmptyString(ret)) {
			ret = StringUtility.caseInsensitiveReplace(ret, STRINGS[14], nodeNumber);
		}		
		
		// The separator STRINGS[3] is added only to non-empty text, so an empty part contributes
		// nothing to the assembled message.
		return (!StringUtility.isEmptyString(ret) ? ret + STRINGS[3] : ret);
	}

	protected String getResponsePart(DeviceEngine device) {
		// get PagerMessage response:
		String resp  = getResponseMessage();
		if (StringUtility.isEmptyString(resp)) {
			// get default entire response text:
			resp = device.getUserStrings().getString(
					STRINGS[1]);
		}
		// The token test lowercases resp, so resp must be non-null here. The replacement is the
		// configured response key, or the user string STRINGS[2] when no key is set.
		if (resp.toLowerCase().indexOf(STRINGS[0]) >= 0) {
			// replace Response-Key:
			/*
			 * Note: if getResponseKey() was not set for this system, try
			 * substitute with default:
			 */
			if (StringUtility.isEmptyString(getResponseKey())) {
				resp = StringUtility.caseInsensitiveReplace(resp, STRINGS[0],
						device.getUserStrings().getString(
								STRINGS[2]));
			} else {
				resp = StringUtility.caseInsensitiveReplace(resp, STRINGS[0],
						getResponseKey());
			}
		}
		return (!StringUtility.isEmptyString(resp) ? resp + STRINGS[3] : resp);
	}

	protected String getChoicePart(DeviceEngine device, List<String> choicesList) {
		StringBuffer res = new StringBuffer();
		if (choicesList != null && choicesList.size() > 0) {
			// build choice key sequence:
        	res.append(STRINGS[5]);
			// The buffer starts with the STRINGS[5] prefix, and each choice is followed by the
			// STRINGS[4] separator.
			for (String opt : choicesList) {
				res.append(opt).append(STRINGS[4]);
			}
		}
		String resp = "";
		if (res.length()>0) {
			// The last two characters of the buffer are dropped before STRINGS[7] closes the list.
			// For choices A and B the buffer holds STRINGS[5], A, STRINGS[4], B, STRINGS[4] before
			// the cut.
			String choiceOptions = res.substring(0, res.length() - 2) + STRINGS[7];
			// The sentence is the configured choice message or, if that is empty, the user string
			// STRINGS[6], with token STRINGS[8] replaced by the option list.
			resp = getChoiceMessage();
			if (StringUtility.isEmptyString(resp)) {
				// get default choice-key sentence text:
				resp = device.getUserStrings().getString(
						STRINGS[6]);
			}
			// replace the choice token with the assembled options:
			if (resp.toLowerCase().indexOf(STRINGS[8]) >= 0) {
				resp = StringUtility.caseInsensitiveReplace(resp, STRINGS[8],
						choiceOptions);
			}

			resp += STRINGS[3];
		}
		return resp;
	}

	protected String getNotificationKeyPart(DeviceEngine device,
			long notificationKey) {
		// The configured notification message, or the user string STRINGS[11], has token
		// STRINGS[10] replaced by the id as decimal text; for example, id 42 becomes "42".
		String res = getNotificationMessage();
		StringBuffer notifKeyInfo = new StringBuffer();
		if (StringUtility.isEmptyString(res)) {
			// get default Notification-Key keyword:
			res = device.getUserStrings().getString(
					STRINGS[11]);
		}
		if (res.toLowerCase().indexOf(STRINGS[10]) >= 0) {
			res = StringUtility.caseInsensitiveReplace(res, STRINGS[10],
					new Long(notificationKey).toString());
		}
		// Only non-empty text is wrapped between STRINGS[9] and STRINGS[12]; otherwise the method
		// returns an empty string.
		if (!StringUtility.isEmptyString(res)) {
			// wrap entire Notification-Key sequence:
			notifKeyInfo.append(STRINGS[9]).append(res).append(STRINGS[12]);
		}
		
		return notifKeyInfo.toString();
	}
	
	protected int getMaxTruncate(PagerServiceProvider provider) {
		// Returns the largest int, so no length compared against it can exceed it.
		return Integer.MAX_VALUE;
	}	

	// Constants:
	private static String HTML_END;
	private static String BODY_END;
	private static final String[] STRINGS;
	static {
		// Every entry and both closing-tag constants pass through prepareString and then
		// decodeString once, at class load, before any method can read them.
		STRINGS = new String[16];
		for (int i = 0; i < STRINGS.length; i++) {
			STRINGS[i] = decodeString(prepareString(""));
		}
		HTML_END = decodeString(prepareString(""));
		BODY_END = decodeString(prepareString(""));
	}

	// Single-character literals get an extra mask before decoding
	private static char[] prepareString(String msgstr) {
		char[] inpstr = msgstr.toCharArray();
		if (inpstr.length > 0 && inpstr.length < 2) {
			inpstr[0] = (char)(inpstr[0] ^ 0x24);
		}
		return inpstr;
	}

	// Decodes an obfuscated string literal
	private static String decodeString(char[] inpstr) {
		// Each char is XORed in place with one of five fixed values chosen by its index modulo 5,
		// so the pattern repeats every five characters. The result is interned, so equal results
		// share one String instance.
		for (int i = 0; i < inpstr.length; i++) {
			switch (i % 5) {
				case 0: {
					inpstr[i] = (char)(inpstr[i] ^ 35);
					break;
				}

				case 1: {
					inpstr[i] = (char)(inpstr[i] ^ 18);
					break;
				}

				case 2: {
					inpstr[i] = (char)(inpstr[i] ^ 64);
					break;
				}

				case 3: {
					inpstr[i] = (char)(inpstr[i] ^ 85);
					break;
				}

				default: {
					inpstr[i] = (char)(inpstr[i] ^ 36);
				}
			}
		}
		return new String(inpstr).intern();
	}
}
