/*
 * Five script kinds; each gives the stored name through getName and a display name through
 * getFormattedName.
 */
package com.mitebex.apex.model.scripts;

/**
 * The kinds of script of a script package version. Stored by name.
 */
public enum ScriptType {
    PROCESS,
    HANDLER,
    CONTACT,
    INTERACTION,
    PRESENTATION;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "PRESENTATION" becomes "Presentation", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Starts at index 1, so the first character stays as it is. A made-up name AB_CD becomes
        // "Ab Cd": B is lowered, _ turns into a space, C stays upper case and D is lowered.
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
