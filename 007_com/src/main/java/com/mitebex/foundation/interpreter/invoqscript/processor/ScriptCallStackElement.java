/*
 * Holds one frame of an interpreter's call stack: a script id and that script's current line.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

/**
 * An entry of the call stack of an interpreter: the script that runs and its current line.
 * The script that runs now is at the top; a called subscript pushes a new entry.
 */
public class ScriptCallStackElement {

	/**
	 * The line of the script that is running or that runs next.
	 */
	private int currentLine;
	/**
	 * Identifies which script this frame runs.
	 */
	private String scriptId;

	/**
	 * @return the current line of the script
	 */
	public int getCurrentLine() {
		// Returns the line stored for this frame.
		return currentLine;
	}

	/**
	 * @param currentLine the current line to set
	 */
	public void setCurrentLine(int currentLine) {
		// The caller must move the line forward as the script advances.
		this.currentLine = currentLine;
	}

	/**
	 * @return the name of the script
	 */
	public String getScriptId() {
		// Returns the script id stored for this frame.
		return scriptId;
	}

	/**
	 * @param scriptId the name of the script
	 */
	public void setScriptId(String scriptId) {
		// Sets which script this frame runs.
		this.scriptId = scriptId;
	}
}
