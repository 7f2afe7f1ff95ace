/*
 * Base for the statement processors of the script interpreter: each subclass implements process
 * for one kind of script line and reaches script variables and the interpreter context through a
 * single NodeVariable. Subclass constructors call setNodeVariable first, because every helper here
 * goes through getNodeVariable, which throws ScriptInterpreterException while it is unset. Line
 * control works on the context's current line, which a processor either advances, sets to a jump
 * target or leaves alone.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public abstract class AbstractStatementProcessor extends FoundationObject {

	NodeVariable nodeVariable;
	public static boolean flag=false;

	protected void setScriptVariable(ScriptVariable argVariable) {
		getNodeVariable().setScriptVariable(argVariable);
	}

	protected ScriptVariable getScriptVariable(ScriptVariable argVariable) {
		return getNodeVariable().getScriptVariable(argVariable.getName());
	}

	protected boolean isScriptVariable(ScriptVariable argVariable) {
		return getNodeVariable().isScriptVariable(argVariable.getName());
	}

	/**
	 * Returns true both when no variable of that name exists and when the stored one reports
	 * itself empty; only the name of the argument is used for the lookup.
	 */
	protected boolean isEmptyScriptVariable(ScriptVariable argVariable) {
		ScriptVariable variable;
		boolean answer = true;

		variable = getNodeVariable().getScriptVariable(argVariable.getName());
		if (variable != null) {
			answer = variable.isEmpty();
		}
		return answer;
	}

	/**
	 * Returns the stored variable when the name is known; otherwise creates a variable with only
	 * its name set, stores it in the node variable and returns that same instance, so the caller
	 * can fill it in place.
	 */
	protected ScriptVariable getAndCreateScriptVariable(String argName) {
		ScriptVariable result;

		if (getNodeVariable().isScriptVariable(argName)) {
			result = getNodeVariable().getScriptVariable(argName);
		} else {
			result = new ScriptVariable();
			result.setName(argName);
			getNodeVariable().setScriptVariable(result);
		}
		return result;
	}

	public abstract void process(ScriptTask argTask);

	protected NodeVariable getNodeVariable() throws ScriptInterpreterException {
		if (nodeVariable == null) {
			throw new ScriptInterpreterException(logString(
					LogMessages.NODE_VARIABLE_NOT_SET_ERROR));
		}
		return nodeVariable;
	}

	protected void setNodeVariable(NodeVariable argNodeVariable) {
		nodeVariable = argNodeVariable;
	}

	protected InterpreterContext getInterpreterContext()
			throws ScriptInterpreterException {
		return getNodeVariable().getInterpreterContext();
	}

	protected void moveToNextLine() throws ScriptInterpreterException {
		InterpreterContext interpreterContext;
		int line;

		interpreterContext = getInterpreterContext();
		line = interpreterContext.getCurrentLine();
		interpreterContext.setCurrentLine(line + 1);
	}

	protected int getCurrentLine() throws ScriptInterpreterException {
		return getInterpreterContext().getCurrentLine();
	}

	protected void setCurrentLine(int argLine)
			throws ScriptInterpreterException {
		getInterpreterContext().setCurrentLine(argLine);
	}
}
