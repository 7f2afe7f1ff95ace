/*
 * Abstract internal frame that hosts the editor for one desktop file. The constructor gives the
 * config to the file, asks the subclass for an editor over the file's document, adds the editor's
 * component and sets the first title. updateTitle builds the title from the file and its outdated
 * state, so it must be called again when that state changes. Because the close operation is
 * DO_NOTHING_ON_CLOSE, clicking the close button does not dispose the frame; other code has to
 * handle it.
 */
package com.mitebex.apex.toolkit.scriptide.gui.desktop;

import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopScriptFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.gui.editor.Editor;
import com.mitebex.apex.toolkit.scriptide.gui.editor.SyntaxStyledDocument;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.io.IOException;

import javax.swing.JInternalFrame;
import javax.swing.tree.TreeNode;

public abstract class DesktopIFrame extends JInternalFrame
{
	private DesktopFile file;
	//TODO do we need this reference ??? 
	private Editor editor;
	private Position position;
	
	private final static String constraint = "";
	
	public DesktopFile getFile()
	{
		return file;
	}
	
	public Editor getEditor()
	{
		return editor;
	}
	
	public void updateTitle()
	{
		if (file instanceof DesktopScriptFile)
		{
			DesktopScriptFile script_file = (DesktopScriptFile)file;
			StringBuffer buffer = new StringBuffer();
			// The walk goes from the script node up through its parents, inserting each WSItem
			// title at the front. For script S in folder A under root R, the title reads R, A, S
			// joined with no separator. Nodes that are not WSItem add nothing, but the walk
			// continues through them.
			TreeNode node = script_file.getScript();
			while (node != null)
			{
				if (node instanceof WSItem)
				{
					buffer.insert(0, ((WSItem)node).getTitleString());
				}
				node = node.getParent();
			}
			
			
			if (file.isOutdated())
					setTitle(buffer.toString() + "");
			else
				setTitle(buffer.toString());
		}
		else
		{
			if (file.isOutdated())
				setTitle(file.getName() + "");
			else
				setTitle(file.getName());
		}
	}
	
	protected DesktopIFrame(DesktopFile file, ConfigModel config) throws IOException
	{
		super("", true, true, true);
		
		Validator.nonnull(file);
		Validator.nonnull(config);
		
		this.file = file;
		this.file.setConfig(config);
		// createEditor runs inside this constructor, before the subclass's own field initializers,
		// so implementations must not depend on their instance fields.
		this.editor = createEditor(file.getDoc(), config);
		setLayout(new BorderLayout());
		add(editor.getComponent(), constraint);
		
		updateTitle();
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	
	public Position getPosition()
	{
		return position;
	}

	public void setPosition(Position position)
	{
		this.position = position;
	}

	protected abstract Editor createEditor(SyntaxStyledDocument doc, ConfigModel config);
}
