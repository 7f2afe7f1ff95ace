/*
 * Two-state license status; getName returns the constant name used for storage, and isActive tests
 * for ACTIVE.
 */
package com.mitebex.apex.licensing;

/**
 * Status of a stored license; at most one license is ACTIVE at a time. Stored by name.
 */
public enum LicenseStatus {
    ACTIVE,
    INACTIVE;

    public String getName() {
        return name();
    }

    public boolean isActive() {
        return equals(ACTIVE);
    }
}
