/*
 * Ties an open desktop file to a workspace script: the file's path and encoding come from the
 * script, and the name it shows is the script's name, read anew on each call.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

/**
 * An open file holding the code of a workspace script.
 */
public class DesktopScriptFile extends DesktopFile {

	// The script whose code this file holds
	private final WSScript script;

	public DesktopScriptFile(WSScript script) {
		// checked runs inside the super call because no statement may come before it, so a null
		// script fails in Validator before getCodePath would dereference it.
		super(checked(script).getCodePath(), script.getEncoding());
		this.script = script;
	}

	private static WSScript checked(WSScript script) {
		Validator.nonnull(script);
		return script;
	}

	/**
	 * Returns the script whose code this file holds.
	 */
	public WSScript getScript() {
		return this.script;
	}

	/**
	 * The title of a script file is the script's name.
	 */
	@Override
	public String getName() {
		return this.script.getName();
	}
}
