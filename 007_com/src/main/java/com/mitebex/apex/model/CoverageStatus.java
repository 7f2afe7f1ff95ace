/*
 * Two-state coverage status with the stored name from getName, a title-cased display text from
 * getFormattedName, and a test for ACTIVE.
 */
package com.mitebex.apex.model;

/**
 * Whether a coverage (group schedule) is in use. Stored by name.
 */
public enum CoverageStatus {
    ACTIVE,
    INACTIVE;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "INACTIVE" becomes "Inactive", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Starting at 1 leaves the first letter as stored; each later letter is lowered unless it
        // follows an underscore, so ACTIVE gives Active.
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

    public boolean isActive() {
        return equals(ACTIVE);
    }
}
