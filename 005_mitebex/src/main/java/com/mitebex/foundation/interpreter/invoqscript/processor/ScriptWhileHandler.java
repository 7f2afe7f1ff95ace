/*
 * Finds where control moves next within the while and for blocks of a ScriptLinesForBlock. That
 * block must be supplied through setScriptLines first, or every lookup throws. getNextLine either
 * steps one line past a TEXT[0] line or skips to just beyond its matching TEXT[1] line.
 * getNextForEndLine scans forward, counting nested TEXT[2] openers until it reaches the unmatched
 * TEXT[3] line.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;

import java.util.List;
import java.util.Stack;

public class ScriptWhileHandler extends FoundationObject {

	// Encoded string table, decoded once when the class is loaded
	private static final String[] TEXT = { decode(""), decode(""), decode(""), decode("") };

	private ScriptLinesForBlock scriptLines;

	/**
	 * Only whether this stack is empty matters. It is a field, so pushes left unpopped by one scan
	 * are still present on the next call.
	 */
	private Stack<Integer> track = new Stack<Integer>();
	
	public int getNextLine(int start, Boolean increment) throws FailedToParseScriptException {
		int index = start;
		// If line start - 1 is not a TEXT[0] line, start is returned unchanged.
		if (this.getScriptLines().getLine(start - 1).equalsIgnoreCase(TEXT[0])) {
			if (increment) {
				index++;
			} else {
				index = findNextFromWhile(index);
			}
		}
		return index;
	}

	/**
	 * Example: if startFrom is 2, there is an opener at index 3, and closers are at 5 and 7, then
	 * the count rises to 1 and drops back to 0 at index 5. The closer at index 7 matches, and the
	 * method returns 8 as a 1-based line number.
	 */
	public int getNextForEndLine(int startFrom) {
		String checkLine;
		boolean found = false;
		int endForLine = -1;
		
		List<String> codeBlock = this.getScriptLines().getLines();
		
		int index = startFrom;
		int startForCount = 0;
		
		while (!found && index < codeBlock.size()) {
			checkLine = codeBlock.get(index).trim();
			
			if (checkLine.equalsIgnoreCase(TEXT[2])) {
				startForCount++;
			} else if (codeBlock.get(index).trim().equalsIgnoreCase(TEXT[3])) {
				if (startForCount == 0) {
					found = true;
					endForLine = index + 1;
				}
				startForCount--;
			}
			index++;
		}
		// A closer that is never matched raises an error rather than returning -1.
		if (endForLine < 0)
		{
			throw new FailedToParseScriptException(logString(LogMessages.STMENT_ENDFOR_NO_MATCH_ERROR));
		}
		return endForLine;
	}

	private int findNextFromWhile(int index) throws FailedToParseScriptException {
		boolean found = false;
		int nextLine = -1;
		List<String> codeBlock = this.getScriptLines().getLines();
		
		String checkLine;
		while (!found && index < codeBlock.size()) {
			// Unlike the for scan, lines here are compared without trimming.
			checkLine = codeBlock.get(index);
			if (checkLine.equalsIgnoreCase(TEXT[0])) {
				this.getTrack().push(1);
			} else if (checkLine.equalsIgnoreCase(TEXT[1])) {
				if (this.getTrack().isEmpty()) {
					found = true;
					// Adding 2 converts the closer's index to a 1-based line number and then moves
					// one line past it. A closer at index 6 gives 8.
					nextLine = index + 2;
				} else {
					this.getTrack().pop();
				}
			}
			index++;
		}
		if (nextLine == -1) {
			throw new FailedToParseScriptException(logString(LogMessages.STMENT_IF_MISMATCH_ERROR));
		}
		return nextLine;
	}
	
	/**
	 * Throws instead of returning null, so callers fail early if setScriptLines was never called.
	 */
	private ScriptLinesForBlock getScriptLines() {
		if (null == this.scriptLines) {
			throw new FailedToParseScriptException(logString(LogMessages.STMENT_BLOCK_NOT_SET_ERROR));
		}
		return scriptLines;
	}

	public void setScriptLines(ScriptLinesForBlock scriptLines) {
		this.scriptLines = scriptLines;
	}

	private Stack<Integer> getTrack() {
		return this.track;
	}

	/**
	 * Each character is XORed with a five-value key repeated by position, and the result is
	 * interned.
	 */
	private static String decode(String encoded) {
		final char[] key = { 70, 62, 49, 49, 76 };
		final char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] ^= key[i % 5];
		}
		return new String(chars).intern();
	}

}
