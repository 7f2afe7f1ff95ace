/*
 * Builds the text of an outbound pager message from up to four parts: a notification-key line, the
 * body, a reply instruction and a list of choices. Each part comes from a configured message or a
 * fallback user string, has its placeholder token replaced, and ends with a newline when it is not
 * empty. getAssembledMessage joins the parts in that order and cuts the body to fit the provider's
 * maximum length. When even the fixed parts leave no room, only the cut body is sent and an error
 * is logged.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;
import java.util.List;

public class OutboundPagerMessageProcessor extends OutboundMessageProcessor {

    /**
     * Indexes 0, 2 and 6 are used as keys into the engine's user strings, 1, 3, 5 and 7 as
     * placeholder tokens to replace, and 4 as the separator between choices.
     */
    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    public OutboundPagerMessageProcessor() {
        super();
    }

    // strings are stored XOR-encoded with a rotating five-value mask
    private static String decode(final String encoded)
    {
        char[] chars = encoded.toCharArray();
        // The mask is picked by position modulo five, so the sixth character uses the same mask as
        // the first; the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 49;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    @Override protected String getAssembledMessage(final DeviceEngine deviceEngine,
            final List<String> options, long notificationKey,
            final String messageToSend)
    {
        // Stays at Integer.MAX_VALUE unless the provider is a pager provider, so the overflow test
        // below cannot be positive for other providers.
        int maxMessageLength = Integer.MAX_VALUE;

        String newMessage = messageToSend;
        // With a null or empty choice list the message is returned as given, with no key line,
        // reply line or default body.
        if (options != null && options.size() > 0) {
            if (getProvider() instanceof PagerServiceProvider) {
                maxMessageLength =
                    ((PagerServiceProvider) getProvider()).getMaxMessageLength();
            }

            String keyPart =
                getNotificationKeyPart(deviceEngine, notificationKey);
            String messagePart =
                getBodyPart(deviceEngine, messageToSend);
            String replyPart = getResponsePart(deviceEngine);
            String optionsPart = getChoicePart(deviceEngine, options);

            // For example, with a limit of 160 and key, body, reply and choice parts of 20, 150,
            // 10 and 30 characters, this is 50.
            int messageTooLongBy =
                messagePart.length() + keyPart.length() + replyPart.length() +
                    optionsPart.length() - maxMessageLength;

            boolean useKeyAsMessagePrefix = true;
            // A limit of -1 skips truncation entirely.
            if (messageTooLongBy > 0 && maxMessageLength != -1) {
                // Continuing the example: 160 - (20 + 30 + 10) = 100 characters remain for the
                // body, so the first branch is taken.
                int availableBodySpace =
                    maxMessageLength - (keyPart.length() + optionsPart.length() + replyPart.length());
                int availableMessagePrefixSpace =
                    availableBodySpace - 1;
                if (availableMessagePrefixSpace > 0) { // allow for a space
                    messagePart = getTruncatedMessage(messagePart +
                        "\n", keyPart.length(), availableBodySpace);
                }
                else { // no room for key, reply and choices: send only the truncated body
                    // Reached when the fixed parts take the whole limit, or all but one character
                    // of it; the body alone is cut to the full limit.
                    messagePart = getTruncatedMessage(messagePart, 0,
                        maxMessageLength);
                    useKeyAsMessagePrefix = false;
                    logError(
                        LogMessages.TRUNCATED_TO_BE_ONEWAY,
                        new Object[] { new Integer(0),
                            new Integer(availableBodySpace),
                            new Integer(maxMessageLength) });
                }
            }

            StringBuffer finalMessage = new StringBuffer();
            if(useKeyAsMessagePrefix) {
                finalMessage.append(keyPart);
                finalMessage.append(messagePart);
                finalMessage.append(replyPart);
                finalMessage.append(optionsPart);
            }
            else {
                // Trimmed because getBodyPart leaves a trailing newline on the body.
                finalMessage.append(messagePart.trim());
            }
            newMessage = finalMessage.toString();
        }
        return newMessage;
    }

    protected String getBodyPart(DeviceEngine deviceEngine,
        final String messageToSend)
    {
        String messagePart = messageToSend;
        // The body falls back first to the default message and then, if that is empty too, to a
        // user string.
        if (StringUtility.isEmptyString(messagePart) &&
            !StringUtility.isEmptyString(getDefaultMessage()))
        {
            messagePart = getDefaultMessage();
        }
        if (StringUtility.isEmptyString(messagePart) &&
            StringUtility.isEmptyString(getDefaultMessage()))
        {
            messagePart = deviceEngine.getUserStrings().getString(STRINGS[2]);
        }

        final String digits =
            deviceEngine.getEngineSettings()
                .getNodeCallbackNumber();
        // Every case-insensitive match of the callback-number token is replaced with the engine's
        // node callback number.
        if(!StringUtility.isEmptyString(messagePart))
            messagePart =
                StringUtility.caseInsensitiveReplace(messagePart,
                    STRINGS[3], digits);

        if(!StringUtility.isEmptyString(messagePart))
            messagePart+="\n";

        return messagePart;
    }

    protected String getResponsePart(DeviceEngine deviceEngine) {
        String replyPart = getResponseMessage();

        // The token search lowercases the reply text, then replaces the token with the response
        // key, or removes it when there is no key.
        if (!StringUtility.isEmptyString(replyPart) &&
            replyPart.toLowerCase().indexOf(STRINGS[7]) >= 0)
        {
            if (StringUtility.isEmptyString(getResponseKey())) {
                // take em out!!!!
                replyPart =
                    StringUtility.caseInsensitiveReplace(replyPart,
                        STRINGS[7], "");
            }
            else {
                replyPart =
                    StringUtility.caseInsensitiveReplace(replyPart,
                        STRINGS[7], getResponseKey());
            }

        }

        if(!StringUtility.isEmptyString(replyPart))
            replyPart+="\n";

        return replyPart;

    }

    protected String getNotificationKeyPart(DeviceEngine deviceEngine,
        long notificationKey)
    {
        // Falls back to a user string when no notification message is set; the key token is then
        // replaced by the key in decimal, so key 42 becomes "42".
        String keyPart = getNotificationMessage();
        if (StringUtility.isEmptyString(keyPart)) {
            keyPart = deviceEngine.getUserStrings().getString(STRINGS[0]);
        }

        if (keyPart.toLowerCase().indexOf(STRINGS[1]) >= 0) {
            keyPart =
                StringUtility.caseInsensitiveReplace(keyPart,
                    STRINGS[1], new Long(notificationKey).toString());
        }
        
        if(!StringUtility.isEmptyString(keyPart))
            keyPart+="\n";

        return keyPart;
    }




    protected String getChoicePart(DeviceEngine deviceEngine, final List<String> choiceNames)
    {
        String choiceLabel = "";
        StringBuffer messages = new StringBuffer();
        // Each choice name is followed by the separator, so ["Yes", "No"] becomes Yes, sep, No,
        // sep before the cut below.
        if (choiceNames != null && choiceNames.size() > 0) {
            Iterator iter = choiceNames.iterator();
            while (iter.hasNext()) {
                messages.append((String) iter.next());
                messages.append(STRINGS[4]);
            }
        }

        // An empty or null list leaves the buffer empty, and the method then returns "" without
        // reading any label.
        if (messages.length() > 0) {
            // drop the trailing separator
            final String choices =
                messages.substring(0,
                    messages.length() - 2);


            choiceLabel = getChoiceMessage();
            if (StringUtility.isEmptyString(choiceLabel)) {
                choiceLabel =
                    deviceEngine.getUserStrings().getString(STRINGS[6]);
            }

            // The joined choices go where the label's token appears; a label without the token is
            // used unchanged, without the choices.
            if (choiceLabel.toLowerCase().indexOf(STRINGS[5]) >= 0) {
                choiceLabel =
                    StringUtility.caseInsensitiveReplace(choiceLabel,
                        STRINGS[5], choices);
            }

            if(!StringUtility.isEmptyString(choiceLabel))
                choiceLabel+="\n";

        }
        return choiceLabel;
    }

    /**
     * Returns the provider's limit as it stands, with no adjustment.
     */
    protected int getMaxTruncate(final PagerServiceProvider svcProvider)
    {
        return svcProvider.getMaxMessageLength();

    }

    
}
