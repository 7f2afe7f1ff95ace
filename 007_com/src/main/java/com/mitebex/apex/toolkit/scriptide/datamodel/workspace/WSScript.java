package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Script;

import java.io.File;
import java.util.Date;

/**
 * A script in the workspace; its code is kept in a file of the workspace directory.
 */
public interface WSScript extends Script, WSItem {

    /**
     * Returns the file holding the script's code.
     */
    File getCodePath();

    /**
     * Returns the character encoding of the code file.
     */
    String getEncoding();

    /**
     * Returns when the script was last validated.
     */
    Date getLastValidated();
}
