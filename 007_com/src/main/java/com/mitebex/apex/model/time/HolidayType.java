/*
 * Holiday sources, each with a name getter and a display label built from the constant name.
 */
package com.mitebex.apex.model.time;

/**
 * Where a holiday comes from: a standard (country) holiday, a custom one, one of the company, or
 * one of a site. Stored by name.
 */
public enum HolidayType {
    UNKNOWN,
    STANDARD,
    CUSTOM,
    ORG,
    SITE;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "SITE" becomes "Site", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Begins at index 1, so the first letter keeps its case: "ORG" gives "Org" and "UNKNOWN"
        // gives "Unknown".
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
