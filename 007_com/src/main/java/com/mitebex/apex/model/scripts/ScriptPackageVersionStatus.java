/*
 * getName returns name(), the same text the status is stored under.
 */
package com.mitebex.apex.model.scripts;

/**
 * Status of a script package version: being edited, in use, or kept for reference. Stored by
 * name.
 */
public enum ScriptPackageVersionStatus {
    DEVELOPMENT,
    PRODUCTION,
    ARCHIVE;

    public String getName() {
        return name();
    }
}
