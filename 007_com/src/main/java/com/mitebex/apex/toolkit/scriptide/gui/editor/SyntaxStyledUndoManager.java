package com.mitebex.apex.toolkit.scriptide.gui.editor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * Used from the Editor GUI component to capture what changes get done to the
 * document.
 */
public class SyntaxStyledUndoManager extends UndoManager implements UndoableEditListener
{
	/**
	 * Serialization version identifier.
	 */
    private static final long serialVersionUID = 1596949718484792187L;
    public CompoundEdit compoundEdit;
	private JTextComponent editor;
	private int lastOffset;//  Stores caretOffset when last edit started

	public SyntaxStyledUndoManager(JTextComponent editor)
	{
		super();
		this.editor = editor;
		this.editor.getDocument().addUndoableEditListener(this);
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.UndoableEditListener#undoableEditHappened(javax.swing.event.UndoableEditEvent)
	 */
	@Override
	public void undoableEditHappened(UndoableEditEvent e)
	{
		if (this.compoundEdit == null)
		{
			this.compoundEdit = startCompoundEdit(e.getEdit());
			return;
		}

		AbstractDocument.DefaultDocumentEvent event = (AbstractDocument.DefaultDocumentEvent)e.getEdit();
		int caretDelta = editor.getCaretPosition() - lastOffset;
		if (Math.abs(caretDelta) != 1 && !event.getType().equals(DocumentEvent.EventType.CHANGE))
		{
			compoundEdit.end();
			compoundEdit = startCompoundEdit(e.getEdit());
			return;
		}
		this.compoundEdit.addEdit(e.getEdit());
		lastOffset += caretDelta;
	}

	private CompoundEdit startCompoundEdit(UndoableEdit anEdit)
	{
//      Track Caret and Document information of this compound edit

		lastOffset = editor.getCaretPosition();

//      The compound edit is used to store incremental edits

		compoundEdit = new InternalCompoundEdit(this);
		compoundEdit.addEdit(anEdit);
		this.addEdit(compoundEdit);
		return this.compoundEdit;
	}
}
