/*
 * Enum of person fields addressable by name, with a lenient text parser.
 */
package com.mitebex.apex.model;

/**
 * Person fields that scripts may read or change by name.
 */
public enum PersonFieldType {
    USERID,
    FIRSTNAME,
    LASTNAME,
    LANGUAGE,
    SITE,
    TIMEZONE;

    public String getName() {
        return name();
    }

    /**
     * Null or blank gives null. Other text is trimmed and upper-cased, and an unknown name
     * throws IllegalArgumentException.
     */
    public static PersonFieldType convertToEnumType(String typeStr) {
        // Starts as null, unlike the DeviceStatus parser that defaults to a constant, so callers
        // must handle null for missing text.
        PersonFieldType result = null;
        if (typeStr != null) {
            typeStr = typeStr.trim();
            if (typeStr.length() > 0) {
                // For example " firstName " becomes FIRSTNAME, while "first_name" throws
                // IllegalArgumentException.
                result = Enum.valueOf(PersonFieldType.class, typeStr.toUpperCase());
            }
        }
        return result;
    }
}
