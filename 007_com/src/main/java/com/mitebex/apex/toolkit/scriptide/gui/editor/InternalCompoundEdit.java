package com.mitebex.apex.toolkit.scriptide.gui.editor;

import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;

/*
 * CompoundEdit that never reports itself as in progress and resets the
 * undo manager's current compound edit when undone.
 */
class InternalCompoundEdit extends CompoundEdit
{
	/**
	 * Serialization version identifier.
	 */
	private static final long serialVersionUID = 2972394859500895019L;
	final SyntaxStyledUndoManager undoManager;

	InternalCompoundEdit(SyntaxStyledUndoManager undoManager)
	{
		super();
		this.undoManager = undoManager;
	}

	@Override
	public boolean isInProgress()
	{
		//  in order for the canUndo() and canRedo() methods to work
		//  assume that the compound edit is never in progress

		return false;
	}

	@Override
	public void undo() throws CannotUndoException
	{
		//  End the edit so future edits don't get absorbed by
		//  this edit when undo/redo is initiated

		if (undoManager.compoundEdit != null)
		{
			undoManager.compoundEdit.end();
		}
		super.undo();

		//  Always start a new compound edit after an undo

		undoManager.compoundEdit = null;
	}
}
