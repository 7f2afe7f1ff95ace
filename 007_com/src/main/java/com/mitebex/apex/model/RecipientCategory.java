/*
 * Recipient kinds, with their stored name and a title-cased display text.
 */
package com.mitebex.apex.model;

/**
 * The kinds of recipient. Stored by name.
 */
public enum RecipientCategory {
    PERSON,
    DEVICE,
    GROUP,
    TEAM,
    DYNAMIC_TEAM,
    WEB_SERVICE_USER;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "WEB_SERVICE_USER" becomes "Web Service User", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Trace for DYNAMIC_TEAM: D kept, YNAMIC lowered, the underscore becomes a space and T
        // stays upper case, giving Dynamic Team.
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
