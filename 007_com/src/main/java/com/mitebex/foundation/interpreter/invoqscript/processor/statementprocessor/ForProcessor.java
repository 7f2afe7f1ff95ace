package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptForStackElement;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Opens a loop over a list variable: assigns the first element, pushes the loop state and enters
 * the body on the next line.
 */
public class ForProcessor extends AbstractStatementProcessor {

	private String variableName;
	private String listName;

	public ForProcessor(NodeVariable argNodeVariable) {
		setNodeVariable(argNodeVariable);
	}

	@Override
	public void process(ScriptTask argTask) {
		InterpreterContext interpreterContext;
		ScriptForStackElement forElement;
		ScriptVariable list;
		ScriptVariable assign;

		assign = null;
		interpreterContext = getInterpreterContext();

		list = getNodeVariable().getScriptVariable(getListName());
		if (list.size() > 0) {
			//Set the variable to the first element in the list
			if (list.get(0) instanceof String) {
				assign = new ScriptVariable(getVariableName(), list.get(0), true);
			} else {
				assign = new ScriptVariable(getVariableName(), list.get(0));
			}
			getNodeVariable().setScriptVariable(assign);

			// Create the for stack element holding the loop state
			forElement = new ScriptForStackElement();
			// The body starts one line after the for statement, so a for on line 10 loops back to
			// line 11.
			forElement.setBeginLine(getCurrentLine() + 1);
			forElement.setList(list);
			// Index 0 matches the element just assigned; ForEndProcessor continues from index 1.
			forElement.setCurrentElement(0);
			forElement.setVarName(getVariableName());
			interpreterContext.pushForElement(forElement);

			// Need to increment line number of script.
			moveToNextLine();
		} else {
			//If nothing is in the list then move task to the end of the for loop.
			argTask.moveToEndForLoop();
		}
	}

	private String getListName() {
		return listName;
	}

	/**
	 * Sets the name of the list to iterate over.
	 * 
	 * @param argListName
	 *            name of the list variable
	 */
	public void setListName(String argListName) {
		assert (!StringUtility.isEmptyString(argListName));
		listName = argListName;
	}

	private String getVariableName() {
		return variableName;
	}

	/**
	 * Sets the name of the loop variable.
	 * 
	 * @param argVariableName
	 *            name of the loop variable
	 */
	public void setVariableName(String argVariableName) {
		assert (!StringUtility.isEmptyString(argVariableName));
		variableName = argVariableName;
	}
}
