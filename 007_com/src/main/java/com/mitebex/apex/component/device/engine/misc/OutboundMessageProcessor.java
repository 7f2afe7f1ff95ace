/*
 * Base for outbound pager processors that turn a live notification into one or more device
 * messages. getAssembledAndSplitMessages starts from the plain body and lets the subclass add
 * reply choices when the device is two-way and one-way mode is off. A PagerServiceProvider then
 * splits the result; any other provider gets a single-element list. splitMessage takes
 * already-built text, swaps in the callback number and follows the same split path. The settings
 * are written through public setters and read by subclasses through protected getters, so they
 * must be set before messages are built.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic class implementation base for pager outbound messages.  Pager specific 
 * instances inherit and extend/override methods per pager.
 */
public abstract class OutboundMessageProcessor extends MessageProcessor {
	
	/**
	 * This flag is passed to the provider's optimizeMessage on both split paths.
	 */
	private boolean checkContext;
	private String defaultMessage;
	private String responseKey;
	private String choiceMessage;
	private String notificationMessage;
	private String responseMessage;
	/**
	 * When true, reply choices are never added, even for two-way devices.
	 */
	private boolean forceToBeOneWay;
	/**
	 * Only a PagerServiceProvider splits messages; any other provider, including null, gives one
	 * unsplit message.
	 */
	private ProtocolServiceProvider provider;
	
	private static final String[] STRINGS;
	
	public List<String> getAssembledAndSplitMessages(LiveNotification liveNotification, DeviceEngine device) {
		List<String> messages = null;
		String assembledMessage = null;
		// An empty body is only logged; processing continues and the empty or null body is still
		// passed on.
		String body = liveNotification.getNotificationCommodity().getBody();
		if (StringUtility.isEmptyString(body)) {
			logWarn(LogMessages.EMAIL_EMPTY_MSG_BODY, new Object[0]);
		}
		assembledMessage = body;
		// process pager message in profile-depndent format:
		List<String> devChoices = liveNotification.getNotificationCommodity().getStringListValue(STRINGS[1]);
		if (liveNotification.getDevice2WayCapability()
				&& devChoices != null && devChoices.size() > 0
				&& !isForceToBeOneWay()) {
			assembledMessage = getAssembledMessage(device, devChoices, liveNotification.getId(), body);
		}
						
		if (getProvider() instanceof PagerServiceProvider) {
			// The third argument is false here and true in splitMessage; it is the only difference
			// between the two split calls.
			messages = ((PagerServiceProvider)getProvider()).optimizeMessage(assembledMessage, isCheckContext(), false);
		} else {
			messages = new ArrayList<String>(1);
			messages.add(assembledMessage);
		}

		return messages;
	}
	
	// NB: Essentially a wrapper that uses an existing logic
	public List<String> splitMessage(String body, DeviceEngine device) {
		List<String> messages = null;
		// Unlike getAssembledAndSplitMessages, no choices are added here; only the callback-number
		// token is replaced.
		String assembledMessage = replaceTokenInMessage(body, device);
		// process pager message in profile-depndent format:
		if (getProvider() instanceof PagerServiceProvider) {
			messages = ((PagerServiceProvider)getProvider()).optimizeMessage(assembledMessage, isCheckContext(), true);
		}
		else {
			messages = new ArrayList<String>(1);
			messages.add(assembledMessage);
		}
		
		return messages;
	}

	protected String replaceTokenInMessage(String message, DeviceEngine device) {
		// Token STRINGS[0] is replaced case-insensitively with the node callback number; null or
		// empty messages are returned as given.
		String nodeNumber = device.getEngineSettings().getNodeCallbackNumber();
		if (!StringUtility.isEmptyString(message)) {
			message = StringUtility.caseInsensitiveReplace(message, STRINGS[0], nodeNumber);
		}		
		
		return message;
	}	
	
	/**
	 * Called only when choices exist, the device is two-way and one-way mode is off. It must
	 * return the full text to send.
	 */
	protected abstract String getAssembledMessage(DeviceEngine appContext,
			List<String> devChoices, long notificationID, String body);
	
	protected String getTruncatedMessage(String truncated, int orig_len, int truncate_limit) {
		// first make sure limit is in effect:
		if (truncate_limit > 0 && orig_len >= 0
				&& truncated.length() > truncate_limit
				&& truncated.length() > orig_len) {
			truncated = truncated.substring(0, truncate_limit);
			// now make sure there is a complete word left:
			int lidx = truncated.length() - 1;
			// Scans back from the cut end for whitespace, stopping before orig_len, so the first
			// orig_len characters are never cut into.
			while (lidx > orig_len) {
				if (Character.isWhitespace(truncated.charAt(lidx))) {
					// got this character as space
					break;
				}
				lidx--;
			}
			// If lidx equals orig_len, no whitespace was found after it and the hard cut at the
			// limit stands. For example, "hello world foo" with orig_len 3 and limit 10 is cut to
			// "hello worl", the space at index 5 is found, and "hello" is returned.
			if (lidx != orig_len && lidx > 0) {
				// we got the space at this index:
				truncated = truncated.substring(0, lidx).trim();
			}
		} else {
			// Reached whenever any condition fails, including text already within the limit; the
			// text is then returned unchanged.
			logError(LogMessages.COULD_NOT_TRUNCATE, new Object[]{orig_len, truncate_limit, truncated.length()});
		}
		return truncated;
	}
	
	public boolean isCheckContext() {
		return checkContext;
	}

	public void setCheckContext(boolean checkContext) {
		this.checkContext = checkContext;
	}
	
	protected String getChoiceMessage() {
		return choiceMessage;
	}

	public void setChoiceMessage(String choiceMessage) {
		this.choiceMessage = choiceMessage;
	}
	
	protected String getDefaultMessage() {
		return defaultMessage;
	}

	public void setDefaultMessage(String defaultMessage) {
		this.defaultMessage = defaultMessage;
	}

	protected boolean isForceToBeOneWay() {
		return forceToBeOneWay;
	}

	public void setForceToBeOneWay(boolean forceToBeOneWay) {
		this.forceToBeOneWay = forceToBeOneWay;
	}
	
	protected String getNotificationMessage() {
		return notificationMessage;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}
	
	protected ProtocolServiceProvider getProvider() {
		return provider;
	}

	public void setProvider(ProtocolServiceProvider provider) {
		this.provider = provider;
	}
	
	protected String getResponseKey() {
		return responseKey;
	}
	
	public void setResponseKey(String responseKey) {
		this.responseKey = responseKey;
	}
	
	protected String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}	

	static {
		// Filled once at class load through decodeString, which XORs each char with one of five
		// fixed values chosen by index modulo 5 and interns the result.
		STRINGS = new String[2];
		
		STRINGS[0] = decodeString("");
		STRINGS[1] = decodeString("");
	}
	
	// Decodes an obfuscated string literal
    private static String decodeString(String msgstr) {
	   
    	char[] inpstr = msgstr.toCharArray();
    	for (int i = 0; i < inpstr.length; i++) {
    	  switch(i%5) {
    	    case 0: {
    		   inpstr[i] = (char)(inpstr[i] ^ 28);
    		   break;
    	    }

    	    case 1: {
    		  inpstr[i] = (char)(inpstr[i] ^ 70);
    		  break;
    	    }

    	    case 2: {
    		  inpstr[i] = (char)(inpstr[i] ^ 29);
    		  break;
    	    }

    	    case 3: {
    		  inpstr[i] = (char)(inpstr[i] ^ 110);
    		  break;
    	    }

    	    default: {
    		  inpstr[i] = (char)(inpstr[i] ^ 23);
    	    }
    	  }
    	}
        return new String(inpstr).intern();
    }
}
