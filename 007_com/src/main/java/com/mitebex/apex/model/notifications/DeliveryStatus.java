/*
 * Lists the notification delivery states and gives two text forms of each: the raw constant name
 * and a title-case label built by getFormattedName.
 */
package com.mitebex.apex.model.notifications;

/**
 * Delivery status of a notification, as stored (by name) and reported.
 */
public enum DeliveryStatus {
    NOTIFYING,
    DELIVERED,
    DEVICE_DELIVERED,
    DEVICE_READ,
    RESPONDED,
    FAILED,
    NOT_DELIVERED,
    CANCELLED,
    HAS_REPLACEMENT;

    public String getName() {
        return name();
    }

    /**
     * Turns the constant name into title case: "HAS_REPLACEMENT" becomes "Has Replacement", and an underscore
     * becomes a space with the next letter kept upper case.
     */
    public String getFormattedName() {
        StringBuffer sb = new StringBuffer(getName());
        boolean nextIsUpperCase = false;
        // Starts at index 1, so the first letter keeps the upper case it has in the constant name.
        for (int i = 1; i < sb.length(); i++) {
            char c = sb.charAt(i);
            // For example, NOT_DELIVERED becomes Not Delivered and DEVICE_READ becomes Device
            // Read; every letter that does not follow an underscore is lowered.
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
