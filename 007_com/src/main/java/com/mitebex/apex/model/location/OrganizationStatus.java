/*
 * Lists the life-cycle states of a company, turns each constant name into words for display, and
 * offers one test for each of several states.
 */
package com.mitebex.apex.model.location;

/**
 * Life-cycle status of a company (organization). Stored by name.
 */
public enum OrganizationStatus {
    ACTIVE,
    TEST,
    MAINTENANCE,
    ASSIGNED,
    TERMINATED,
    DELETE_SCHEDULED;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "ASSIGNED" becomes "Assigned", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // DELETE_SCHEDULED becomes "Delete Scheduled": index 0 is skipped, the underscore turns
        // into a space and the S after it stays upper case.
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
        // Enum constants are singletons, so equals here has the same result as ==.
        return equals(ACTIVE);
    }

    public boolean isTest() {
        return equals(TEST);
    }

    public boolean isMaintenace() {
        return equals(MAINTENANCE);
    }

    public boolean isTerminated() {
        return equals(TERMINATED);
    }

    public boolean isAssigned() {
        return equals(ASSIGNED);
    }
}
