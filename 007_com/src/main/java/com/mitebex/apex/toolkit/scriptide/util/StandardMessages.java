/*
 * Turns a message key and arguments into user-facing text by looking up the localized pattern and
 * filling its placeholders.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.text.MessageFormat;

/**
 * Builds the localized messages shown to the user, like {@link StandardExceptions} does for
 * exceptions.
 */
public class StandardMessages {

    /**
     * @param key the key of the message in the message resources
     * @param args the values for the message's placeholders
     * @return the localized message with its placeholders filled
     * @see MessageFormat
     */
    public static String newInstance(String key, Object... args) {
        // MessageFormat puts args in order into {0}, {1} and so on; a literal apostrophe in the
        // pattern must be written twice, because a single quote starts quoted text.
        return MessageFormat.format(Localization.getMessage(key), args);
    }
}
