/*
 * Unchanging definition of one kind of data lock: its name, the object type it applies to, the
 * property shown for it, and the limitation and override permission that ExternalDataLockPolicy
 * falls back on when no existing lock of that kind is given.
 */
package com.mitebex.apex.model.datalock;

/**
 * Model Object for the ExternalDataLockDescription.
 */
public class ExternalDataLockDescription {

    private String name;
    private String objectType;
    private String displayPropertyName;
    /**
     * Read by ExternalDataLockPolicy together with defaultOverridePermission only when its
     * existingDataLock argument is null.
     */
    private String defaultLimitation;
    private long defaultOverridePermission;

    public ExternalDataLockDescription(String name, String objectType, String displayPropertyName,
            String defaultLimitation, long defaultOverridePermission) {
        this.name = name;
        this.objectType = objectType;
        this.displayPropertyName = displayPropertyName;
        this.defaultLimitation = defaultLimitation;
        this.defaultOverridePermission = defaultOverridePermission;
    }

    public String getName() {
        return name;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getDisplayPropertyName() {
        return displayPropertyName;
    }

    public String getDefaultLimitation() {
        return defaultLimitation;
    }

    public long getDefaultOverridePermission() {
        return defaultOverridePermission;
    }

}
