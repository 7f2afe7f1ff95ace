/*
 * Handles the end of a for loop by stepping the innermost loop element pushed by ForProcessor.
 * While elements remain, it binds the next one to the loop variable and jumps back to the line
 * after the for statement; otherwise it pops the element and advances past the loop end.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptForStackElement;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class ForEndProcessor extends AbstractStatementProcessor {

	public ForEndProcessor(NodeVariable argNodeVariable) {
		setNodeVariable(argNodeVariable);
	}

	@Override
	public void process(ScriptTask argTask) {
		InterpreterContext interpreterContext;
		ScriptForStackElement forElement;
		int currentListElement;
		ScriptVariable list;
		ScriptVariable assign = null;

		interpreterContext = getInterpreterContext();

		forElement = interpreterContext.peekCurrentForElement();
		// E.g. for a three-element list at index 1 the next index is 2, so list[2] is bound; at
		// index 2 the next index 3 equals the size and the loop ends.
		currentListElement = forElement.getCurrentElement() + 1;
		list = forElement.getList();

		if (currentListElement >= list.size()) {
			// No more elements pop up the For Element and move to the next line
			interpreterContext.popForElement();
			moveToNextLine();
			if(!flag)
				return;
		}

		// Get the next element and assign it to the variable
		if (list.get(currentListElement) instanceof String) {
			assign = new ScriptVariable(forElement.getVarName(),
					list.get(currentListElement), true);
		} else {
			assign = new ScriptVariable(forElement.getVarName(),
					list.get(currentListElement));
		}
		getNodeVariable().setScriptVariable(assign);

		forElement.setCurrentElement(currentListElement);
		setCurrentLine(forElement.getBeginLine());
	}
}
