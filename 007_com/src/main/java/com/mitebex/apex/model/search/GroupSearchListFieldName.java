/*
 * Links the team type search field to its accessor property name, type, and to a display name.
 * getAccessorName sets the accessor on first read. DISPLAYABLE_FIELDS maps "type" back to TYPE, so
 * enumOf accepts either the accessor or the constant name.
 */
package com.mitebex.apex.model.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Team (group) search list fields: the team type.
 */
public enum GroupSearchListFieldName implements SearchFieldName {
    TYPE;

    //Mapping names
    private static final String TYPE_ACCESSOR = "type";

    private String accessorName;

    /**
     * Gives null to any constant lacking a case, and such a constant would then come back through
     * here on every getAccessorName call.
     */
    private void initAccessorName() {
        switch (this) {
            case TYPE:
                setAccessorName(TYPE_ACCESSOR);
                break;
            default:
                setAccessorName(null);
        }
    }

    public String getAccessorName() {
        if (accessorName == null) {
            initAccessorName();
        }
        return accessorName;
    }

    /**
     * TYPE is one shared instance, so this changes the accessor for every caller; null makes the
     * next read restore "type".
     */
    public void setAccessorName(String accessorName) {
        this.accessorName = accessorName;
    }

    public String getName() {
        return name();
    }

    /**
     * The name always comes from the enum constant, so this ignores its argument.
     */
    public void setName(String name) {
    }

    @Override
    public String toString() {
        return getName();
    }

    private static final Map<String, GroupSearchListFieldName> DISPLAYABLE_FIELDS = new HashMap<String, GroupSearchListFieldName>();
    static {
        DISPLAYABLE_FIELDS.put(TYPE_ACCESSOR, TYPE);
    }

    /**
     * Turns the constant name into title case: "TYPE" becomes "Type", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Begins at the second character, so "TYPE" becomes "Type" with the T left untouched.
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
     * An accessor name gives its constant; anything else is taken as a constant name.
     */
    public SearchFieldName enumOf(String name) {
        // "type" returns TYPE through the map and "TYPE" through valueOf; "Type" fits neither, and
        // valueOf throws IllegalArgumentException, or NullPointerException for null.
        if (DISPLAYABLE_FIELDS.containsKey(name)) {
            return DISPLAYABLE_FIELDS.get(name);
        }
        return valueOf(name);
    }
}
