/*
 * Lists what the Edit actions need from any editor: its component, the clipboard calls, and undo
 * and redo. canUndo and canRedo are asked before undo or redo is carried out.
 */
package com.mitebex.apex.toolkit.scriptide.gui.editor;

import javax.swing.JComponent;

/**
 * An editor shown in a desktop frame, with the clipboard and undo operations of the Edit menu.
 */
public interface Editor {

	/**
	 * @return the component that shows the editor
	 */
	JComponent getComponent();

	void cut();

	void copy();

	void paste();

	boolean canUndo();

	boolean canRedo();

	void undo();

	void redo();

	/**
	 * @return the selected text, or null when nothing is selected
	 */
	String getSelectedText();
}
