/*
 * Holds the jump state of one running script: the return lines of the gosubs in progress and the
 * exception handlers already tried.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import java.util.List;

/**
 * An entry of the jump stack of an interpreter, one per running script: the lines to return to
 * after the gosubs in progress and the exception handlers already tried.
 */
public class ScriptJumpStackElement {

	/**
	 * The return lines of the gosubs in progress.
	 */
	private List<Integer> lines;
	// names of the exception classes already handled (raw: the context starts it as an empty list)
	@SuppressWarnings("rawtypes")
	private List exceptions;

	/**
	 * @return the lines of the gosubs in progress
	 */
	public List<Integer> getLines() {
		// Returns the live list, so changes to it change this element.
		return lines;
	}

	/**
	 * @param lines the lines to set
	 */
	public void setLines(List<Integer> lines) {
		// Stores the list given, not a copy.
		this.lines = lines;
	}

	/**
	 * @return the exception handlers already tried
	 */
	@SuppressWarnings("rawtypes")
	public List getExceptions() {
		// Returns the live list, so changes to it change this element.
		return exceptions;
	}

	/**
	 * @param exceptions the exceptions to set
	 */
	@SuppressWarnings("rawtypes")
	public void setExceptions(List exceptions) {
		// Stores the list given, not a copy.
		this.exceptions = exceptions;
	}
}
