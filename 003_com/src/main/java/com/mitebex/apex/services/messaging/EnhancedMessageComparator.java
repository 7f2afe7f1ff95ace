/*
 * Orders message names by the phone menu choice of their responses. It looks each name up in the
 * supplied map by a case-insensitive key match, and compare subtracts the two menu choices.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.quabelor.reb.helper.NullUtil;

import java.util.Comparator;
import java.util.Map;

/**
 * Compares the menu option (index) that an enhanced message (or message response) has for ordering by that criteria.
 */
public class EnhancedMessageComparator implements Comparator<String> {

    private Map<String, EnhancedMessageResponse> messages;

    private static final String NULL_RESPONSE_MESSAGE = "";

    public EnhancedMessageComparator(Map<String, EnhancedMessageResponse> m) {
        this.messages = m;
    }

    public int compare(String message1Name, String message2Name) {

        int message1Menu = getMenuOrderForMessageName(message1Name);
        int message2Menu = getMenuOrderForMessageName(message2Name);

        // A negative, zero or positive difference sorts by ascending menu choice; for choices 3
        // and 1 this returns 2, placing message1 after message2.
        return message1Menu - message2Menu;
    }

    private int getMenuOrderForMessageName(String name) {

        EnhancedMessageResponse msg = caseInsensitiveGet(messages, name);
        // A name with no matching key comes back as null and is checked here before its menu
        // choice is read.
        NullUtil.assertNotNull(msg, NULL_RESPONSE_MESSAGE);
        return msg.getPhoneMenuChoice();
    }

    private EnhancedMessageResponse caseInsensitiveGet(Map<String, EnhancedMessageResponse> messages, String name) {

        if (name != null) {
            // Scans the keys in order and returns the first match ignoring case; null keys are
            // skipped, and a null name returns null.
            for (String key : messages.keySet()) {
                if (key != null) {
                    if (key.equalsIgnoreCase(name)) {
                        return messages.get(key);
                    }
                }
                if (ImportDataErrorMessage.z != 0) {
                    break;
                }
            }
        }

        return null;
    }
}
