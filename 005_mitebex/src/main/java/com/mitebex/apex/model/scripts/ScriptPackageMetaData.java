/*
 * Read-only view of a script package's id, name, type and description, with constants marking an
 * unset id and description.
 */
package com.mitebex.apex.model.scripts;

public interface ScriptPackageMetaData {
    public final static long UNSET_ID               = 0l;
    public final static String UNSET_DESCRIPTION    = null;

    public long getId();
    public String getName();
    public ScriptPackageType getType();
    public String getDescription();
}
