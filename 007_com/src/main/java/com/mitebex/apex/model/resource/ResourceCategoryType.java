/*
 * One category exists; getName returns the same text as name().
 */
package com.mitebex.apex.model.resource;

/**
 * Categories of resources held in the datastore. Stored by name.
 */
public enum ResourceCategoryType {
    VOICE_RECORDINGS;

    public String getName() {
        return name();
    }

    /**
     * Case-insensitive lookup by constant name; null or an unknown name gives null.
     */
    public static ResourceCategoryType getEnumByName(String name) {
        if (name != null) {
            for (ResourceCategoryType type : values()) {
                // Only the argument is trimmed, so " voice_recordings " finds VOICE_RECORDINGS,
                // while an empty or blank string matches nothing and gives null.
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
