/*
 * Device status enum whose convertToEnumType parses loose text back into a constant, treating
 * missing or blank text as ACTIVE.
 */
package com.mitebex.apex.model;

/**
 * Whether a device may be notified. Stored by name.
 */
public enum DeviceStatus {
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
        // Starting at 1 keeps the first letter; later letters are lowered unless they follow an
        // underscore, so INACTIVE gives Inactive.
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

    /**
     * Null or blank gives DeviceStatus.ACTIVE. Other text is trimmed and upper-cased, and an unknown name
     * throws IllegalArgumentException.
     */
    public static DeviceStatus convertToEnumType(String typeStr) {
        // Default returned for null or for text that is blank after trimming, so a missing value
        // reads as an active device.
        DeviceStatus result = DeviceStatus.ACTIVE;
        if (typeStr != null) {
            typeStr = typeStr.trim();
            if (typeStr.length() > 0) {
                // valueOf needs the exact constant name, so " inactive " trims and upper-cases to
                // INACTIVE, while "disabled" throws IllegalArgumentException.
                result = Enum.valueOf(DeviceStatus.class, typeStr.toUpperCase());
            }
        }
        return result;
    }
}
