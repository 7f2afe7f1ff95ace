/*
 * Handles a blank script line by only advancing the context's current line, with no effect on
 * variables or on the task state.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class BlankLineProcessor extends AbstractStatementProcessor {

	public BlankLineProcessor(NodeVariable argNodeVariable) {
		setNodeVariable(argNodeVariable);
	}

	@Override
	public void process(ScriptTask argTask) {
		moveToNextLine();

	}
}
