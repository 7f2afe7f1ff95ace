/*
 * A read-only view of a version's id, version text, status, notes and revision.
 */
package com.mitebex.apex.model.scripts;

/**
 * The descriptive data of a script package version, without its scripts. Like
 * {@link ScriptPackageMetaData} for packages, an unset version or unset notes are held as the
 * UNSET_ values.
 */
public interface ScriptPackageVersionMetaData {
    /**
     * getId returns a primitive long, which cannot be null, so an unset id is 0; the string UNSET_
     * values are null and are tested as null.
     */
    public final static long UNSET_ID               = 0l;
    public final static String UNSET_VERSION        = null;
    public final static String UNSET_NOTES          = null;

    public long getId();
    public String getVersion();
    public ScriptPackageVersionStatus getStatus();
    public String getNotes();
    public long getRevision();
}
