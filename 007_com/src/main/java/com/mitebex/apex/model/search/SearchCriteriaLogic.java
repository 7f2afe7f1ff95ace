/*
 * Two ways to join the criteria of a search, each with a name getter and a display label built
 * from the constant name.
 */
package com.mitebex.apex.model.search;

/**
 * Whether all criteria of a search must match, or any one of them.
 */
public enum SearchCriteriaLogic {
    ALL,
    ANY;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "ANY" becomes "Any", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // The loop begins at 1, so the first letter keeps its case: "ALL" gives "All".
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
