/*
 * Handles a comment line: nothing is evaluated, and the context's current line simply moves to the
 * next one.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class CommentProcessor extends AbstractStatementProcessor {

	public CommentProcessor(NodeVariable argNodeVariable) {
		setNodeVariable(argNodeVariable);
	}

	@Override
	public void process(ScriptTask argTask) {
		moveToNextLine();
	}

}
