/*
 * Defines the person search fields and ties each to a property path of a person, some of them
 * nested, such as "webCredential.name". getAccessorName fills the path lazily per constant from a
 * switch. getFormattedName derives a display label from the constant name. enumOf turns either an
 * accessor path or a constant name back into a constant, through a static map built when the class
 * loads. The map and the switch must list the same accessor constants, or enumOf and
 * getAccessorName disagree.
 */
package com.mitebex.apex.model.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Person search fields, each resolving to a property path of the person.
 */
public enum PersonSearchFieldName implements SearchFieldName {
    FIRST_NAME,
    LAST_NAME,
    USER_ID,
    WEB_LOGIN,
    SITE,
    GROUP_MEMBER,
    MOBILE_USER;

    //Mapping names
    private static final String FIRST_NAME_ACCESSOR = "firstName";
    private static final String LAST_NAME_ACCESSOR = "lastName";
    /**
     * USER_ID maps to "targetName", not to a property named after a user id; the web service user
     * field uses the same path.
     */
    private static final String USER_ID_ACCESSOR = "targetName";
    private static final String WEB_LOGIN_ACCESSOR = "webCredential.name";
    private static final String SITE_ACCESSOR = "currentSite";
    private static final String GROUP_MEMBER_ACCESSOR = "groupMemberships";
    private static final String MOBILE_USER_ACCESSOR = "hasMobileAccess";

    /**
     * Per constant and shared by every caller of that constant; null means the switch has not run
     * yet, and setAccessorName replaces the value for the whole JVM.
     */
    private String accessorName;

    private void initAccessorName() {
        switch (this) {
            case FIRST_NAME:
                setAccessorName(FIRST_NAME_ACCESSOR);
                break;
            case LAST_NAME:
                setAccessorName(LAST_NAME_ACCESSOR);
                break;
            case USER_ID:
                setAccessorName(USER_ID_ACCESSOR);
                break;
            case WEB_LOGIN:
                setAccessorName(WEB_LOGIN_ACCESSOR);
                break;
            case SITE:
                setAccessorName(SITE_ACCESSOR);
                break;
            case GROUP_MEMBER:
                setAccessorName(GROUP_MEMBER_ACCESSOR);
                break;
            case MOBILE_USER:
                setAccessorName(MOBILE_USER_ACCESSOR);
                break;
            // No constant reaches this today; a constant added without a case would keep a null
            // accessor and repeat the switch on each call.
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

    private static final Map<String, PersonSearchFieldName> DISPLAYABLE_FIELDS = new HashMap<String, PersonSearchFieldName>();
    static {
        DISPLAYABLE_FIELDS.put(FIRST_NAME_ACCESSOR, FIRST_NAME);
        DISPLAYABLE_FIELDS.put(LAST_NAME_ACCESSOR, LAST_NAME);
        DISPLAYABLE_FIELDS.put(USER_ID_ACCESSOR, USER_ID);
        DISPLAYABLE_FIELDS.put(WEB_LOGIN_ACCESSOR, WEB_LOGIN);
        DISPLAYABLE_FIELDS.put(SITE_ACCESSOR, SITE);
        DISPLAYABLE_FIELDS.put(GROUP_MEMBER_ACCESSOR, GROUP_MEMBER);
        DISPLAYABLE_FIELDS.put(MOBILE_USER_ACCESSOR, MOBILE_USER);
    }

    /**
     * Turns the constant name into title case: "MOBILE_USER" becomes "Mobile User", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Index 0 is skipped, so "MOBILE_USER" keeps its leading "M", lower-cases "OBILE", turns
        // "_" into a space and keeps "U" upper case.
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
        if (DISPLAYABLE_FIELDS.containsKey(name)) {
            return DISPLAYABLE_FIELDS.get(name);
        }
        // Null or an unknown string ends here, where valueOf throws NullPointerException or
        // IllegalArgumentException, because a HashMap lookup of null finds no key in this map.
        return valueOf(name);
    }
}
