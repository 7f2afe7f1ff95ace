/*
 * Categories of notification, each with its raw name, a title-case label, and a check for whether
 * the category is sent to a recipient.
 */
package com.mitebex.apex.model.notifications;

/**
 * The kinds of notification, from the source notification of an event down to the notification of
 * one device. Stored by name.
 */
public enum NotificationCategory {
    SOURCE,
    LIVE,
    GROUP,
    TEAM,
    PERSON,
    DEVICE;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "DEVICE" becomes "Device", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Index 0 is skipped so the first letter stays upper case and later letters are lowered;
        // for example, PERSON becomes Person, and no current constant contains an underscore.
        for (int i = 1; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == '_') {
                sb.setCharAt(i, ' ');
                nextIsUpperCase = true;
            } else if (nextIsUpperCase) {
                sb.setCharAt(i, Character.toUpperCase(c));
                nextIsUpperCase = false;
            } else {
                sb.setCharAt(i, Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Group, team, person and device notifications go to a recipient; source and live
     * notifications do not.
     */
    public boolean isRecipientCategory() {
        // equals on enum constants is identity, so this excludes exactly SOURCE and LIVE; any
        // category added later counts as a recipient category unless it is added to this
        // exclusion.
        return !equals(SOURCE) && !equals(LIVE);
    }
}
