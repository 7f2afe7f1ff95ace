/*
 * Four-step test progress enum with its stored name and a title-cased display text built from it.
 */
package com.mitebex.apex.model;

/**
 * Progress of the test message sent to a device: never tested, test sent and not yet confirmed,
 * confirmed, or failed.
 */
public enum DeviceTestStatus {
    UNTESTED,
    PENDING,
    TESTED,
    INVALID;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "INVALID" becomes "Invalid", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Starting at 1 keeps the first letter; each later letter is lowered unless it follows an
        // underscore, so PENDING gives Pending and UNTESTED gives Untested.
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
}
