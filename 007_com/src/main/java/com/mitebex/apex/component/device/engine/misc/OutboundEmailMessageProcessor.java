/*
 * Builds outbound email text for a message that offers response choices. getAssembledMessage asks
 * four helpers for a body, a response instruction, a choice list and a notification-key part. Each
 * helper fills a configured template, or the engine's localized user string when that template is
 * empty, and swaps its tokens case-insensitively. A PagerServiceProvider's maximum length caps the
 * total: the body is cut first, and if no room is left only the trimmed body is sent. Tokens,
 * separators and string keys come from STRINGS, which is filled once at class load.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.model.engines.providers.PagerServiceProvider;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Iterator;
import java.util.List;

public class OutboundEmailMessageProcessor extends OutboundMessageProcessor {

    @Override
    protected String getAssembledMessage(DeviceEngine engine, List<String> choiceList, long notificationKey, String messageBody) {
        String assembledMessage = messageBody;

        // With no choices, the message body is returned as given, without the default-message
        // fallback, callback substitution or length cap.
        if (choiceList != null && choiceList.size() > 0) {
            // Providers that are not pagers leave the cap at Integer.MAX_VALUE, so the truncation
            // check below cannot trigger for them.
            int messageLength = Integer.MAX_VALUE;
            if (getProvider() instanceof PagerServiceProvider) {
                messageLength = ((PagerServiceProvider)getProvider()).getMaxMessageLength();
            }
            String bodyPart             = getBodyPart(engine, messageBody);
            String responsePart         = getResponsePart(engine);
            String choicesPart          = getChoicePart(engine, choiceList);
            String notificationKeyPart  = getNotificationKeyPart(engine, notificationKey);

            boolean twoWay = true;
            int responseLength = responsePart.length() + choicesPart.length() + notificationKeyPart.length();
    
            // A limit of -1 means unlimited. Example: limit 160, response parts 60 and body 130
            // give 190 > 160, so 100 characters remain for the body.
            if ((bodyPart.length() + responseLength) > messageLength && messageLength != -1) {
                // need to truncate
                int sizeAvailableForBody = messageLength - responseLength;
                if (sizeAvailableForBody - 1 > 0) {
                    // The body is cut to sizeAvailableForBody-1 characters from index 0, which
                    // leaves one place for the appended newline.
                    bodyPart = getTruncatedMessage(bodyPart, 0, sizeAvailableForBody-1) + "\n"; 
                    logWarn(LogMessages.BODY_TRUNCATED,  new Object[] {0, sizeAvailableForBody, messageLength});
    
                    if (MessageProcessor.flag != 0) {
                        bodyPart = getTruncatedMessage(bodyPart, 0, messageLength);
                        twoWay = false;
                        logError(LogMessages.TRUNCATED_TO_BE_ONEWAY,  new Object[] {0, sizeAvailableForBody, messageLength});
                    }
                }
                else {
                    // When the reply parts alone fill the limit (1 or fewer characters available),
                    // the body is cut to the full limit and the message becomes one-way.
                    bodyPart = getTruncatedMessage(bodyPart, 0, messageLength);
                    twoWay = false;
                    logError(LogMessages.TRUNCATED_TO_BE_ONEWAY,  new Object[] {0, sizeAvailableForBody, messageLength});
                }
            }
    
            // Parts are joined in a fixed order: body, response instruction, choices, then
            // notification key.
            StringBuffer buffer = new StringBuffer();
            if (twoWay) {
                buffer.append(bodyPart);
                buffer.append(responsePart);
                buffer.append(choicesPart);
                buffer.append(notificationKeyPart);
    
                if (MessageProcessor.flag != 0) {
                    buffer.append(bodyPart.trim());
                }
            } else {
                // In one-way form the response, choice and key parts are dropped entirely.
                buffer.append(bodyPart.trim());
            }
            assembledMessage = buffer.toString();
        }
        return assembledMessage;
    }

    /**
     * Uses the given text if it is non-empty, otherwise the configured default message, otherwise
     * the localized string under STRINGS[7]. Then it replaces the callback token with the node's
     * callback number.
     */
    protected String getBodyPart(DeviceEngine engine, String messageBody) {
        String bodyPart = messageBody;

        /* 
         * If the messageBody is null or "" and a default message exists, use that 
         * Once we have a body, then replace the callback token
         */
        if (StringUtility.isEmptyString(messageBody) && !StringUtility.isEmptyString(getDefaultMessage())) {
            bodyPart = getDefaultMessage();
        }
        if (StringUtility.isEmptyString(messageBody) && StringUtility.isEmptyString(getDefaultMessage())) {
            // grab user locale messages
            bodyPart = engine.getUserStrings().getString(STRINGS[7]);
        }

        // grab default callback information
        String callbackNumber = engine.getEngineSettings().getNodeCallbackNumber();
        if (!StringUtility.isEmptyString(bodyPart)) {
            bodyPart = StringUtility.caseInsensitiveReplace(bodyPart, STRINGS[6], callbackNumber);
        }

        // append new lines only when there is a body
        if (!StringUtility.isEmptyString(bodyPart)) {
            bodyPart = bodyPart + STRINGS[5];
        }

        return bodyPart;
    }
    
    // gets properly formatted responsekey
    protected String getResponsePart(DeviceEngine engine) {
        // Uses the configured response message as the template, falling back to the localized
        // string under STRINGS[3].
        String notification = getResponseMessage();

        if (StringUtility.isEmptyString(notification)) {
            // grab user locale messages
            notification = engine.getUserStrings().getString(STRINGS[3]);
        }

        // substitute the response key token with the configured key,
        // or with the localized one if no key is configured
        if (notification.toLowerCase().indexOf(STRINGS[4]) >= 0) {
            if (StringUtility.isEmptyString(getResponseKey())) {
                notification = StringUtility.caseInsensitiveReplace(notification, STRINGS[4], engine.getUserStrings().getString(STRINGS[2]));

                if (MessageProcessor.flag != 0) {
                    notification = StringUtility.caseInsensitiveReplace(notification, STRINGS[4], getResponseKey());
                }
            }
            else {
                notification = StringUtility.caseInsensitiveReplace(notification, STRINGS[4], getResponseKey());
            }
        }

        // The separator is appended only when the part is non-empty.
        if (!StringUtility.isEmptyString(notification)) {
            notification = notification + STRINGS[5];
        }
                
        return notification;
    }
    
    // swaps out the notification key token
    protected String getNotificationKeyPart(DeviceEngine engine, long notificationKey) {
        // Unlike the other parts, this one appends no separator, so it ends the two-way message. A
        // key of 42 replaces the token with "42"; a negative key keeps its minus sign.
        String notification = getNotificationMessage();

        if (StringUtility.isEmptyString(notification)) {
            // grab user locale messages
            notification = engine.getUserStrings().getString(STRINGS[1]);
        }

        if (notification.toLowerCase().indexOf(STRINGS[0]) >= 0) {
            notification = StringUtility.caseInsensitiveReplace(notification, STRINGS[0], new Long(notificationKey).toString());
        }

        return notification;
    }

    
    /**
     * Both loops append each choice followed by the STRINGS[9] separator and produce the same
     * text. The joined list replaces the choices token in the configured or localized choice
     * template.
     */
    protected String getChoicePart(DeviceEngine engine, List<String> choiceList) {
        String notification = "";

        StringBuffer buffer = new StringBuffer();

        if (choiceList != null && choiceList.size() > 0) {
            if (MessageProcessor.flag != 0) {
                for (String string : choiceList) {
                    buffer.append(string).append(STRINGS[9]);
                }
            }
            else {
                Iterator<String> i = choiceList.iterator();
                while (i.hasNext()) {
                    buffer.append(i.next()).append(STRINGS[9]); 
                }
            }
        }

        if (buffer.length() > 0) {
            // Drops the final two characters, which is where the separator after the last choice
            // sits.
            String choiceString = buffer.substring(0, buffer.length() - 2);
            
            notification = getChoiceMessage();
            if (StringUtility.isEmptyString(notification)) {
                // use localized message
                notification = engine.getUserStrings().getString(STRINGS[8]);
            }
            
            if (notification.toLowerCase().indexOf(STRINGS[10]) >= 0) {
                notification = StringUtility.caseInsensitiveReplace(notification, STRINGS[10], choiceString);
            }
        }
        
        // An empty or null choice list returns an empty string and adds no length to the cap
        // calculation.
        if (!StringUtility.isEmptyString(notification)) {
            notification = notification + STRINGS[5];
        }
        return notification;
    }

    /*
     * Encoded tokens, separators and user string keys
     */
    private static final String[] STRINGS;
    
    /**
     * Runs once at class load, so every entry is set before any instance method reads STRINGS.
     */
    static
    {
      String[] strings = new String[11];
      strings[0] = u("");
      strings[1] = u("");
      strings[2] = u("");
      strings[3] = u("");
      strings[4] = u("");
      strings[5] = u("");
      strings[6] = u("");
      strings[7] = u("");
      strings[8] = u("");
      strings[9] = u("");
      strings[10] = u("");
      STRINGS = strings;
    }
    
    /**
     * XORs each character with a key picked by its index modulo 5, using 20, 39, 2, 88 and 90 in
     * turn; for example, index 6 uses 39. Because XOR is its own inverse, applying the routine
     * twice returns the input.
     */
    private static String u(String s)
    {
      char[] buff = s.toCharArray();
      for (int i = 0; i < buff.length; i++) {
        int k;
        switch (i % 5) {
        case 0: 
          k = 20;
          break;
        case 1: 
          k = 39;
          break;
        case 2: 
          k = 2;
          break;
        
        case 3: 
          k = 88;
          break;
        default: 
          k = 90;
        }
        buff[i] = ((char)(buff[i] ^ k));
      }
      
      // Interning makes equal results share one String instance.
      return new String(buff).intern();
    }

}
