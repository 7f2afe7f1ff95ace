/*
 * Builds the text of an outbound pager notification from up to four parts: a notification key
 * line, the body, a response line and a choice line. getAssembledMessage calls the part builders
 * in that order, measures them against the provider's maximum length, and shortens the body when
 * it is too long. If nothing at all remains for the body, the message falls back to one-way: only
 * the trimmed body is sent. Each non-empty part ends in a newline, so the parts can be joined by
 * plain concatenation.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class OutboundPagerMessageProcessor extends OutboundMessageProcessor
{
    /**
     * Token and user-string keys used by the part builders, filled once when the class loads.
     */
    private static final String[] strings;
    static
    {
        final String[] encoded = { "", "", "", "" };
        final String[] array = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++)
        {
            final char[] charArray = encoded[index].toCharArray();
            int i = 0;
            // Every character is masked with a repeating five-character key.
            do
            {
                char key;
                switch (i % 5)
                {
                    case 0:
                    {
                        key = 'R';
                        break;
                    }
                    case 1:
                    {
                        key = 'V';
                        break;
                    }
                    case 2:
                    {
                        key = '\f';
                        break;
                    }
                    case 3:
                    {
                        key = 't';
                        break;
                    }
                    default:
                    {
                        key = '?';
                        break;
                    }
                }
                charArray[i] = (char)(charArray[i] ^ key);
                ++i;
            }
            while (i < charArray.length);
            // Interning lets every lookup share one instance per entry.
            array[index] = new String(charArray).intern();
        }
        strings = array;
    }
    
    @Override
    protected String getAssembledMessage(final DeviceEngine deviceEngine, final List<String> list, final long notificationId, String bodyPart) {
        // The same static switch also decides branches in getBodyPart, getResponsePart and
        // getChoicePart.
        final int flag = MessageProcessor.z;
        String message;
        final String original = message = bodyPart;
        // A null or empty choice list returns the raw body, with no key, response or choice lines
        // and no default-message or callback substitution.
        if (list != null) {
            if (list.size() <= 0) {
                message = original;
            }
            else {
                // Providers other than PagerServiceProvider impose no limit, so the overflow check
                // below can never fire for them.
                int maxMessageLength = Integer.MAX_VALUE;
                if (this.getProvider() instanceof PagerServiceProvider) {
                    maxMessageLength = ((PagerServiceProvider)this.getProvider()).getMaxMessageLength();
                }
                final String notificationKeyPart = this.getNotificationKeyPart(deviceEngine, notificationId);
                bodyPart = this.getBodyPart(deviceEngine, bodyPart);
                final String responsePart = this.getResponsePart(deviceEngine, notificationId, list);
                final String choicePart = this.getChoicePart(deviceEngine, notificationId, list);
                // The message stays two-way unless the body alone has to be cut to fit.
                boolean twoWay = true;
                // The lengths are summed after each part has gained its trailing newline, so those
                // newlines count against the limit.
                if (bodyPart.length() + (notificationKeyPart.length() + responsePart.length() + choicePart.length()) > maxMessageLength) {
                    // A limit of -1 means unlimited; without this check every message would look
                    // too long, because any length exceeds -1.
                    if (maxMessageLength != -1) {
                        // This is the room left for the body after the fixed parts. For example, a
                        // limit of 160 with key 20, response 30 and choice 15 leaves 160 - 65 =
                        // 95.
                        final int remaining = maxMessageLength - (notificationKeyPart.length() + responsePart.length() + choicePart.length());
                        // The body needs at least two characters of room to stay two-way; a
                        // remainder of 1 or less takes the one-way branch.
                        if (remaining - 1 > 0) {
                            bodyPart = this.getTruncatedMessage(bodyPart + "\n", notificationKeyPart.length(), remaining);
                            if (flag != 0) {
                                bodyPart = this.getTruncatedMessage(bodyPart, 0, maxMessageLength);
                                twoWay = false;
                                this.logError(LogMessages.TRUNCATED_TO_BE_ONEWAY, new Object[] { 0, remaining, maxMessageLength });
                            }
                        }
                        else {
                            // The fixed parts alone use up the limit, so they are dropped and the
                            // body alone is cut to the full limit.
                            bodyPart = this.getTruncatedMessage(bodyPart, 0, maxMessageLength);
                            twoWay = false;
                            this.logError(LogMessages.TRUNCATED_TO_BE_ONEWAY, new Object[] { 0, remaining, maxMessageLength });
                        }
                    }
                }
                final StringBuffer sb = new StringBuffer();
                if (twoWay) {
                    sb.append(notificationKeyPart);
                    sb.append(bodyPart);
                    sb.append(responsePart);
                    sb.append(choicePart);
                    if (flag != 0) {
                        sb.append(bodyPart.trim());
                    }
                }
                else {
                    // In one-way mode trim removes the trailing newline and any edge whitespace
                    // from the body.
                    sb.append(bodyPart.trim());
                }
                message = sb.toString();
            }
        }
        return message;
    }
    
    /**
     * Picks the body text, falls back to configured or user-string defaults when it is empty,
     * inserts the node callback number and ends it with a newline.
     */
    protected String getBodyPart(final DeviceEngine deviceEngine, String s) {
        String defaultMessage = s;
        resolved: {
            // The configured default message replaces the body only when the caller passed an
            // empty body.
            if (StringUtility.isEmptyString(s) && !StringUtility.isEmptyString(this.getDefaultMessage())) {
                defaultMessage = this.getDefaultMessage();
                if (MessageProcessor.z == 0) {
                    break resolved;
                }
            }
            // The user-string default is looked up only when both the body and the configured
            // default are empty.
            if (StringUtility.isEmptyString(defaultMessage) && StringUtility.isEmptyString(this.getDefaultMessage())) {
                defaultMessage = deviceEngine.getUserStrings().getString(OutboundPagerMessageProcessor.strings[1]);
            }
        }
        final String nodeCallbackNumber = deviceEngine.getEngineSettings().getNodeCallbackNumber();
        s = defaultMessage;
        if (!StringUtility.isEmptyString(defaultMessage)) {
            // Every case-insensitive occurrence of the strings[0] token becomes the node's
            // callback number.
            s = StringUtility.caseInsensitiveReplace(defaultMessage, OutboundPagerMessageProcessor.strings[0], nodeCallbackNumber);
        }
        defaultMessage = s;
        // An empty body stays empty, with no newline, so it adds nothing to the length check.
        if (!StringUtility.isEmptyString(s)) {
            defaultMessage = s + "\n";
        }
        return defaultMessage;
    }
    
    /**
     * Uses the configured notification message, or the user-string default when that is empty, and
     * places the notification id in it.
     */
    protected String getNotificationKeyPart(final DeviceEngine deviceEngine, final long notificationId) {
        String notificationMessage;
        if (StringUtility.isEmptyString(notificationMessage = this.getNotificationMessage())) {
            notificationMessage = deviceEngine.getUserStrings().getString(OutboundPagerMessageProcessor.strings[2]);
        }
        String s = notificationMessage;
        // The search lowercases the message, so it finds only lowercase forms of the token. For
        // example, with id 42 each match becomes 42.
        if (notificationMessage.toLowerCase().indexOf(OutboundPagerMessageProcessor.strings[3]) >= 0) {
            s = StringUtility.caseInsensitiveReplace(notificationMessage, OutboundPagerMessageProcessor.strings[3], Long.valueOf(notificationId).toString());
        }
        notificationMessage = s;
        // A message left empty gets no newline and so contributes zero length.
        if (!StringUtility.isEmptyString(s)) {
            notificationMessage = s + "\n";
        }
        return notificationMessage;
    }
    
    /**
     * Builds the response line by expanding tokens against the engine, notification id and choice
     * list.
     */
    protected String getResponsePart(final DeviceEngine deviceEngine, final long notificationId, final List<String> list) {
        String s = this.getResponseMessage();
        // With no response message configured, the part is an empty string with no newline.
        if (StringUtility.isEmptyString(s)) {
            s = "";
            if (MessageProcessor.z == 0) {
                return s;
            }
        }
        s = this.replaceAllTokens(s, deviceEngine, notificationId, list);
        // Unlike the other parts, this newline is added even when token replacement yields an
        // empty string.
        s += "\n";
        return s;
    }
    
    /**
     * Builds the choice line; it is empty when there are no choices or no choice message.
     */
    protected String getChoicePart(final DeviceEngine deviceEngine, final long notificationId, final List<String> list) {
        String s = this.getChoiceMessage();
        if (list == null || list.size() <= 0 || StringUtility.isEmptyString(s)) {
            s = "";
            if (MessageProcessor.z == 0) {
                return s;
            }
        }
        s = this.replaceAllTokens(s, deviceEngine, notificationId, list);
        // The newline is added only if the replaced text is non-empty, so an empty expansion adds
        // nothing.
        if (!StringUtility.isEmptyString(s)) {
            s += "\n";
        }
        return s;
    }
}
