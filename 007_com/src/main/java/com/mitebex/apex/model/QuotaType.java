/*
 * Quota kinds of a company, with their stored name and a title-cased display text.
 */
package com.mitebex.apex.model;

/**
 * The quotas a company (organization) can be given. Stored by name.
 */
public enum QuotaType {
    MAX_USERS,
    MAX_GROUPS,
    MAX_MOBILE_GATEWAY_USERS,
    MIN_VOICE_LINES_INBOUND,
    MIN_VOICE_LINES_OUTBOUND;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "MIN_VOICE_LINES_OUTBOUND" becomes "Min Voice Lines Outbound", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Trace for MAX_USERS: M kept, A and X lowered, the underscore becomes a space, U stays
        // upper case and S, E, R, S are lowered, giving Max Users.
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
