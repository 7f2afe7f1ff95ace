package com.mitebex.apex.model.scripts;

/**
 * Kinds of script package. Reordering constants changes their ordinals and the order of values().
 */
public enum ScriptPackageType {
    BUSINESS,
    CALLOUT,
    CALLIN
}
