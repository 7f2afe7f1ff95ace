/*
 * Two replacement scopes, each with its stored name and a title-case display name.
 */
package com.mitebex.apex.model;

/**
 * A vacation replacement applies to everything the person receives (GLOBAL) or to one coverage.
 */
public enum VacationReplacementCategory {
    GLOBAL,
    COVERAGE;

    /**
     * Same as name(), so the value matches the constant exactly.
     */
    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "COVERAGE" becomes "Coverage", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // The loop starts at 1, so the first character keeps its case. A name like ON_CALL becomes
        // "On Call": N is lowered, the underscore turns into a space, C stays upper case and the
        // rest are lowered.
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
