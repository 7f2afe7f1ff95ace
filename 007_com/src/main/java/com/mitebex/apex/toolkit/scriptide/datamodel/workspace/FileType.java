package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

/**
 * The kinds of workspace file.
 */
public enum FileType {
    /** The workspace file the IDE saves its workspace to. */
    save,
    /** An exported workspace, which holds the script code itself. */
    export
}
