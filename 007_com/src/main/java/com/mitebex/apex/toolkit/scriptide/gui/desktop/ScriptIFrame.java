/*
 * Specializes the desktop frame for script files. It overrides the base frame's editor factory so
 * that the document is shown in a ScriptEditor with the given configuration. All other
 * construction is left to DesktopIFrame, whose constructor is declared to throw IOException, and
 * that exception passes straight through.
 */
package com.mitebex.apex.toolkit.scriptide.gui.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopScriptFile;
import com.mitebex.apex.toolkit.scriptide.gui.editor.Editor;
import com.mitebex.apex.toolkit.scriptide.gui.editor.ScriptEditor;
import com.mitebex.apex.toolkit.scriptide.gui.editor.SyntaxStyledDocument;

import java.io.IOException;

/**
 * The internal frame in which the code of a workspace script is edited.
 */
public class ScriptIFrame extends DesktopIFrame
{
	private static final long serialVersionUID = 1L;

	public ScriptIFrame(DesktopScriptFile file, ConfigModel config) throws IOException
	{
		super(file, config);
	}

	@Override
	protected Editor createEditor(SyntaxStyledDocument doc, ConfigModel config)
	{
		return new ScriptEditor(doc, config);
	}
}
