/*
 * Builds the outgoing text for an alert that offers reply choices. It joins the body, the
 * reply-keyword part, the choice part and the notification-key part, each ending in the separator
 * STRINGS[2]. The body is shortened to fit a pager provider's maximum length. If the three tail
 * parts leave no room, the message is sent one-way as the bare truncated body. STRINGS holds the
 * alert-ID token (0), two user-string keys for default texts (1 and 4), the separator (2) and the
 * callback token (3).
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

public class OutboundEmailMessageProcessor extends OutboundMessageProcessor {
    private static final String[] STRINGS;

    // Restores the masked string table.
    static {
        String[] strings = new String[5];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        STRINGS = strings;
    }

    @Override
    protected String getAssembledMessage(DeviceEngine deviceEngine, List<String> choices, long alertId, String message) {
        String assembledMessage = message;
        if (choices != null && choices.size() > 0) {
            boolean twoWayMessagePossible = true;
            // Non-pager providers get Integer.MAX_VALUE, which in practice disables truncation; a
            // pager limit of -1 also disables it.
            int charToldb = Integer.MAX_VALUE;
            if (getProvider() instanceof PagerServiceProvider) {
                charToldb = ((PagerServiceProvider) getProvider()).getMaxMessageLength();
            }
            String bodyPartMessage = getBodyPart(deviceEngine, message);
            String replyKeywordPart = getResponsePart(deviceEngine, alertId, choices);
            String choicePart = getChoicePart(deviceEngine, alertId, choices);
            String notificationKeyPart = getNotificationKeyPart(deviceEngine, alertId);
            int tailLength = replyKeywordPart.length() + choicePart.length() + notificationKeyPart.length();
            // Only the body is shortened, because the tail carries the reply keyword, choices and
            // notification key. With limit 160, a tail of 60 and a body of 120, the total of 180
            // is over the limit, so the body gets 100 characters: 99 from getTruncatedMessage plus
            // a newline.
            if (bodyPartMessage.length() + tailLength > charToldb && charToldb != -1) {
                int charToldb2 = charToldb - tailLength;
                if (charToldb2 - 1 > 0) {
                    bodyPartMessage = new StringBuilder(String.valueOf(getTruncatedMessage(bodyPartMessage, 0, charToldb2 - 1))).append("\n").toString();
                    logWarn(LogMessages.BODY_TRUNCATED, new Object[]{0, charToldb2, charToldb});
                    if (MessageProcessor.z != 0) {
                        bodyPartMessage = getTruncatedMessage(bodyPartMessage, 0, charToldb);
                        twoWayMessagePossible = false;
                        logError(LogMessages.TRUNCATED_TO_BE_ONEWAY, new Object[]{0, charToldb2, charToldb});
                    }
                } else {
                    bodyPartMessage = getTruncatedMessage(bodyPartMessage, 0, charToldb);
                    twoWayMessagePossible = false;
                    logError(LogMessages.TRUNCATED_TO_BE_ONEWAY, new Object[]{0, charToldb2, charToldb});
                }
            }
            StringBuffer messageBuffer = new StringBuffer();
            if (twoWayMessagePossible) {
                messageBuffer.append(bodyPartMessage);
                messageBuffer.append(replyKeywordPart);
                messageBuffer.append(choicePart);
                messageBuffer.append(notificationKeyPart);
                if (MessageProcessor.z != 0) {
                    messageBuffer.append(bodyPartMessage.trim());
                }
            } else {
                messageBuffer.append(bodyPartMessage.trim());
            }
            assembledMessage = messageBuffer.toString();
        }
        return assembledMessage;
    }

    /**
     * Chooses the message, else the provider default message, else the user string under
     * STRINGS[4]. It then replaces the callback token case-insensitively with the node callback
     * number and appends the separator unless the result is empty.
     */
    protected String getBodyPart(DeviceEngine deviceEngine, String message) {
        String ecallback = message;
        selection: {
            if (StringUtility.isEmptyString(message) && !StringUtility.isEmptyString(getDefaultMessage())) {
                ecallback = getDefaultMessage();
                if (MessageProcessor.z == 0) {
                    break selection;
                }
            }
            if (StringUtility.isEmptyString(message) && StringUtility.isEmptyString(getDefaultMessage())) {
                ecallback = deviceEngine.getUserStrings().getString(STRINGS[4]);
            }
        }
        String nodeCallbackNumber = deviceEngine.getEngineSettings().getNodeCallbackNumber();
        if (!StringUtility.isEmptyString(ecallback)) {
            ecallback = StringUtility.caseInsensitiveReplace(ecallback, STRINGS[3], nodeCallbackNumber);
        }
        if (!StringUtility.isEmptyString(ecallback)) {
            ecallback = new StringBuilder(String.valueOf(ecallback)).append(STRINGS[2]).toString();
        }
        return ecallback;
    }

    /**
     * Fills the notification template, or the user-string default, by replacing the ID token with
     * the alert ID in decimal, so 42 gives "42". The check runs on lower-cased text, so it finds
     * the token only if STRINGS[0] has no uppercase letters.
     */
    protected String getNotificationKeyPart(DeviceEngine deviceEngine, long alertId) {
        String notificationKey = getNotificationMessage();
        if (StringUtility.isEmptyString(notificationKey)) {
            notificationKey = deviceEngine.getUserStrings().getString(STRINGS[1]);
        }
        if (notificationKey.toLowerCase().indexOf(STRINGS[0]) >= 0) {
            notificationKey = StringUtility.caseInsensitiveReplace(notificationKey, STRINGS[0], new Long(alertId).toString());
        }
        return notificationKey;
    }

    /**
     * An empty template gives "" with no separator. Otherwise the separator is appended after
     * token replacement even when replaceAllTokens returns an empty string, unlike getChoicePart.
     */
    protected String getResponsePart(DeviceEngine deviceEngine, long alertId, List<String> choiceList) {
        String responseKeyword = getResponseMessage();
        if (StringUtility.isEmptyString(responseKeyword)) {
            responseKeyword = "";
            if (MessageProcessor.z == 0) {
                return responseKeyword;
            }
        }
        return new StringBuilder(String.valueOf(replaceAllTokens(responseKeyword, deviceEngine, alertId, choiceList))).append(STRINGS[2]).toString();
    }

    /**
     * Empty when there are no choices or no template; the separator is added only when the
     * replaced text is nonempty.
     */
    protected String getChoicePart(DeviceEngine deviceEngine, long alertId, List<String> choiceList) {
        String choicePart = getChoiceMessage();
        if (choiceList == null || choiceList.size() <= 0 || StringUtility.isEmptyString(choicePart)) {
            choicePart = "";
            if (MessageProcessor.z == 0) {
                return choicePart;
            }
        }
        choicePart = replaceAllTokens(choicePart, deviceEngine, alertId, choiceList);
        if (!StringUtility.isEmptyString(choicePart)) {
            choicePart = new StringBuilder(String.valueOf(choicePart)).append(STRINGS[2]).toString();
        }
        return choicePart;
    }

    // Restores a masked string by cyclic XOR with a five-value key.
    private static String decode(String s) {
        // Same in-place position-modulo-5 XOR and interning as the inbound processor's unmask, but
        // with its own key values.
        char[] chars = s.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 80;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
