package com.mitebex.apex.toolkit.scriptide.gui.editor;

import com.mitebex.apex.toolkit.scriptide.datamodel.config.ConfigModel;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Highlighter;

/**
 * The ScriptEditor class is responsible for the input GUI of a Document.
 */
public class ScriptEditor implements Editor {

	/**
	 * The result of a find or replace operation.
	 */
	public enum EditorResult {
		/** The text was found (or replaced). */
		OK,
		/** The operation could not be carried out. */
		FAILED,
		/** A forward search reached the end of the document without finding the text. */
		END_OF_FILE,
		/** A backward search reached the start of the document without finding the text. */
		START_OF_FILE,
		/** The selection is not the text to be replaced. */
		NO_SELECT
	}

	private JScrollPane scrollPane;
	private JScrollableTextPane editorPane;
	private SyntaxStyledDocument doc;
	private SyntaxStyledUndoManager undoManager;
	
	/**
	 * Create an Editor to display and manage the contents of a Document.
	 * 
	 * @param doc The Document of the Script to be edited
	 * @param model The Config Model controlling the style of the Script
	 */
	public ScriptEditor(SyntaxStyledDocument doc, ConfigModel model) {
		Validator.nonnull(doc);
		this.doc = doc;
		this.editorPane = new JScrollableTextPane(doc);
		
		this.editorPane.getInputAttributes().addAttributes(model.getEditorAttributes());
		this.editorPane.setBackground(model.getEditorBackground());
		
		this.scrollPane = new JScrollPane(this.editorPane);
		this.scrollPane.setBackground(this.editorPane.getBackground());
		
		//Undo/redo support for the editor pane.
		this.undoManager = new SyntaxStyledUndoManager(this.editorPane);
		
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#getComponent()
	 */
	@Override
	public JComponent getComponent() {
		return scrollPane;
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#cut()
	 */
	@Override
	public void cut() {
		this.editorPane.cut();
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#copy()
	 */
	@Override
	public void copy() {
		this.editorPane.copy();
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#paste()
	 */
	@Override
	public void paste() {
		this.editorPane.paste();
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#canUndo()
	 */
	@Override
	public boolean canUndo() {
		return this.undoManager.canUndo();
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#canRedo()
	 */
	@Override
	public boolean canRedo() {
		return this.undoManager.canRedo();
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#undo()
	 */
	@Override
	public void undo() {
		this.undoManager.undo();
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#redo()
	 */
	@Override
	public void redo() {
		this.undoManager.redo();
	}
	
	/**
	 * @see com.mitebex.apex.toolkit.scriptide.gui.editor.Editor#getSelectedText()
	 */
	@Override
	public String getSelectedText() {
		return this.editorPane.getSelectedText();
	}
	
	/**
	 * Find the next occurrence of the text after the caret and select it.
	 * @param text The text to search for.
	 * @param matchCase Whether or not the search should match case.
	 * @param wrapAround Whether the search continues from the start of the document.
	 * @return The result of the search.
	 */
	public EditorResult findNext(String text, boolean matchCase,
			boolean wrapAround) {
		EditorResult findErrorCode = EditorResult.FAILED;
		int nextPosition = -1;
		String documentText = this.getDocumentText(0, this.doc.getLength());
		
		if(documentText != null){
			this.editorPane.getCaretPosition();
			//Find from starting caret position or from the selected word.
			int startPos = this.editorPane.getCaretPosition();
						
			//Search End Positions.
			int searchPosition = documentText.length();
			
			nextPosition = this.getNextPosition(text, documentText, startPos, searchPosition, matchCase);
						
			//Have not been able to find the word, wrap around is enabled; attempt to wrap around search.
			if(nextPosition < 0 && wrapAround){
				//Reset starting position to the beginning of the document.
				startPos = 0;
				//End Position is the Starting Position.
				searchPosition = this.editorPane.getCaretPosition();
				nextPosition = this.getNextPosition(text, documentText, startPos, searchPosition, matchCase);
				
			}
			
			if(nextPosition >= 0){
				//Find was successful; cursor is now in the correct position.
				findErrorCode =  EditorResult.OK;
				this.highlightSelection(nextPosition,text.length());
			} else {
				//Find hit the end of the file and failed.
				findErrorCode = EditorResult.END_OF_FILE;
			}
		}
		
		return findErrorCode;
	}
	
	/**
	 * Find the previous occurrence of the text before the caret and select it.
	 * @param text The text to search for.
	 * @param matchCase Whether or not the search should match case.
	 * @param wrapAround Whether the search continues from the end of the document.
	 * @return The result of the search.
	 */
	public EditorResult findPrevious(String text, boolean matchCase,
			boolean wrapAround) {
		EditorResult findErrorCode = EditorResult.FAILED;
		int nextPosition = -1;
		String documentText = this.getDocumentText(0, this.doc.getLength());
		
		if(documentText != null){
			//Starting position, including the length of the word being searched for.
			int startWithWordPos = this.editorPane.getCaretPosition();
			
			//Starting Position minus the length of the word.
			int startingPos = startWithWordPos - text.length()-1;
			
			//Search Start Position.
			int searchPosition = 0;
			
			nextPosition = this.getPreviousPosition(text, documentText, searchPosition, startingPos, matchCase);
						
			//Have not been able to find the word, wrap around is enabled; attempt to wrap around search.
			if(nextPosition < 0 && wrapAround){
				//Search from the caret position.
				searchPosition = startWithWordPos;
				//End Position is the end of the document.
				startingPos = documentText.length();
				nextPosition = this.getPreviousPosition(text, documentText, searchPosition, startingPos, matchCase);
			}
			
			if(nextPosition >= 0){
				//Find was successful; cursor is now in the correct position.
				findErrorCode =  EditorResult.OK;
				this.highlightSelection(nextPosition,text.length());
			} else {
				//Find hit the start of the file and failed.
				findErrorCode = EditorResult.START_OF_FILE;
			}
		}
		
		return findErrorCode;
		
	}
	
	/**
	 * Replace the selected text if it matches the find text, ignoring case.
	 * @param find The text that is expected to be selected.
	 * @param replace The replacement text.
	 * @return The result of the replacement.
	 */
	public EditorResult replaceSelectedText(String find, String replace) {
		EditorResult replaceErrorCode = EditorResult.FAILED;
		
		if(this.editorPane.getHighlighter().getHighlights().length == 1){
			Highlighter.Highlight selectedWord = this.editorPane.getHighlighter().getHighlights()[0];			
			if(this.getDocumentText(selectedWord.getStartOffset(), selectedWord.getEndOffset() - selectedWord.getStartOffset())
					.equalsIgnoreCase(find)){
				replaceErrorCode = this.replaceDocumentText(selectedWord.getStartOffset(), selectedWord.getEndOffset(), replace);
			} else {
				//Selection is not the find word.
				replaceErrorCode = EditorResult.NO_SELECT;
			}
		}
		
		return replaceErrorCode;
	}
	
	/**
	 * Replace every occurrence of the find text in the document.
	 * @param find The text to search for.
	 * @param replace The replacement text.
	 * @param matchCase Whether or not the search should match case.
	 * @return The number of replacements made.
	 */
	public int replaceAll(String find, String replace, boolean matchCase) {
		int replacedCount = 0;
		
		//Get the whole document as a string.
		String documentText = this.getDocumentText(0, this.doc.getLength());
		
		if(documentText != null){
			
			//Lower Case version of the Document.  Used for case insensitive searches.
			String lowerCaseDocText = documentText.toLowerCase();
			
			//Index in the original document text from which the next search starts.
			int lowerCaseAbsoluteIndex = 0;
			
			//Position in the modified document that corresponds to lowerCaseAbsoluteIndex in the original text.
			int replaceShift = 0;
			
			//Index of the next occurrence in the original document text.
			int relativeIndex = 0;
			while(relativeIndex != -1){
				//Need a lower case version of the word being searched for in case of case insensitive.
				relativeIndex = lowerCaseDocText.indexOf(find.toLowerCase(),lowerCaseAbsoluteIndex);
				
				if(relativeIndex != -1){
					//Advance the shifted position by the distance skipped in the original text.
					replaceShift = replaceShift + (relativeIndex - lowerCaseAbsoluteIndex);
					//Move the search index to the found word.
					lowerCaseAbsoluteIndex = lowerCaseAbsoluteIndex + (relativeIndex - lowerCaseAbsoluteIndex);
					
					//Replace occurs ONLY IF the search was NOT matching case, or was matching case and DID match case!
					if(!matchCase || (matchCase && documentText.substring(lowerCaseAbsoluteIndex, lowerCaseAbsoluteIndex+find.length()).equals(find))){
						this.replaceDocumentText(replaceShift, replaceShift+find.length(), replace);
						lowerCaseAbsoluteIndex = lowerCaseAbsoluteIndex + find.length();
						replaceShift = replaceShift + replace.length();
						replacedCount = replacedCount+1;
					} else {
						//Found a word but it did not match case, so advance to past the found word.
						lowerCaseAbsoluteIndex = lowerCaseAbsoluteIndex + find.length();
						replaceShift = replaceShift + find.length();
					}
				}
			}
		}
		
		return replacedCount;
	}
	
	
	//--------------------------------------------------
	// Private Get and Find Next Position Functions.
	//--------------------------------------------------
	
	/**
	 * Get a portion of the document text.
	 * @param offset The offset from the beginning of the document
	 * @param length The length to get from the text.
	 * @return The portion of the document text, in String format, or null if the range is invalid.
	 */
	private String getDocumentText(int offset, int length){
		String documentText = null;
		
		try {
			documentText = this.doc.getText(offset,length);
		} catch (BadLocationException e) {
			//Logged by the ExceptionLogging aspect.
			documentText = null;
		}
		
		return documentText;
	}
	
	
	/**
	 * Find the next occurrence within the range from startingPosition to searchEndPosition.
	 * @return The position found, or -1.
	 */
	private int getNextPosition(String findText, String docText, int startingPosition, int searchEndPosition, boolean matchCase){
		int returnPosition = -1; //Assume not found until validated.
		int deducedPosition = this.findNextPosition(findText, docText, startingPosition, matchCase);
		//Verify that the position found was truly lower than the ending search position.
		if(deducedPosition>=startingPosition && deducedPosition<=searchEndPosition){
			returnPosition = deducedPosition;
		}
		
		return returnPosition;
	}
	
	/**
	 * Find the last occurrence that lies before searchEndPosition.
	 * @return The position found, or -1.
	 */
	private int getPreviousPosition(String findText, String docText, int startingPosition, int searchEndPosition, boolean matchCase){
		int candidatePosition = -1; //assume the position isnt the one we're finding until we get a better guess.
		int returnPosition = -1; //Assume not found until validated.
		
		int deducedPosition = this.findNextPosition(findText, docText, startingPosition, matchCase);
		if(deducedPosition != -1 && deducedPosition < searchEndPosition){
			candidatePosition = deducedPosition;
		}
			
		//So long as the found position is less than the search end position,
		//continue search but set the current position the next find.
		while(deducedPosition <= searchEndPosition){
			int nextPossibleFind = this.findNextPosition(findText, docText, deducedPosition+1, matchCase);
			//As long as there is another find below searchEndPostion found, set absolute position.
			if(nextPossibleFind > deducedPosition && nextPossibleFind <= searchEndPosition){
				deducedPosition = nextPossibleFind;
				candidatePosition = deducedPosition;
			} else if (nextPossibleFind == -1 || nextPossibleFind > searchEndPosition){
				//No more valid finds, then nextPossibleFind is either -1 or greater tha searchEndPosition.
				//If this is true, then candidatePosition is the previous find!
				break;
			} else {
				//Continue to just advance the deducedPosition.
				deducedPosition = nextPossibleFind;
			}
		}
		
		//Set Return Position.
		returnPosition = candidatePosition; 
		return returnPosition;
	}
	
	/**
	 * Search for a given String within a given String.
	 * @param findText The String being searched for.
	 * @param docText The text being searched.
	 * @param startingPosition The starting position to begin the search.
	 * @param matchCase Whether or not the search should match case.
	 * @return The next position of the found word.
	 */
	private int findNextPosition(String findText, String docText, int startingPosition, boolean matchCase){
		int nextPosition;
		if(matchCase)
			nextPosition= docText.indexOf(findText,startingPosition);
		else
			nextPosition = docText.toLowerCase().indexOf(findText.toLowerCase(), startingPosition);
		
		return nextPosition;
	}
	
	/**
	 * Replace a portion of the document text with a given string of text.
	 * @param startOffset The offset from the start of the document for the start of the replaced text.
	 * @param endOffset The offset from the start of the document for the end of the replaced text.
	 * @param replacementText The text to be replaced between the offsets.
	 */
	private EditorResult replaceDocumentText(int startOffset, int endOffset, String replacementText) {
		EditorResult replaceCode = EditorResult.FAILED;
		AttributeSet attrSet = this.doc.getCharacterElement(startOffset).getAttributes();
		try {
			this.doc.remove(startOffset, endOffset-startOffset);
			this.doc.insertString(startOffset, replacementText, attrSet);
			//Select the correct word.
			replaceCode = EditorResult.OK;
			this.highlightSelection(startOffset, replacementText.length());
		} catch (BadLocationException e) {
			//Logged by the ExceptionLogging aspect.
			replaceCode = EditorResult.FAILED;
		}
		
		return replaceCode;
	}
	
	/**
	 * Select a section of the document in the editor pane.
	 * @param docOffset The offset from the start of the document.
	 * @param wordLength The number of characters to be highlighted.
	 */
	private void highlightSelection(int docOffset, int wordLength){
			if(!this.editorPane.hasFocus()){
				this.editorPane.requestFocus(true);
			}
			this.editorPane.setSelectionStart(docOffset);
			this.editorPane.setSelectionEnd(docOffset+wordLength);
	}
}
