package com.mitebex.apex.model.scripts;

/**
 * Kinds of script package. Reordering constants changes their ordinals and the order of values().
 */
public enum ScriptPackageType {
    BUSINESS,
    CALLOUT,
    CALLIN;

    /**
     * Tells whether packages of this type must have a main script: business packages are run
     * through their main script when an event is processed.
     */
    public boolean hasMainScript() {
        return this == BUSINESS;
    }
}
