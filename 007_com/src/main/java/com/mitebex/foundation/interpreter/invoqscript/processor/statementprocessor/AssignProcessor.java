/*
 * Executes an assignment line: the already evaluated result variable is stored under the assignee
 * name, Boolean results notify the variable's observers, and the script moves to the next line.
 * Both fields must be set through their setters before process runs, otherwise the getters throw
 * FailedToParseScriptException.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Set;

public class AssignProcessor extends AbstractStatementProcessor {

	private ScriptVariable evalVariable;
	private String assigneeName;

	public AssignProcessor(NodeVariable argNodeVariable) {
		setNodeVariable(argNodeVariable);
	}

	@Override
	public void process(ScriptTask argTask) throws FailedToParseScriptException {
		ScriptVariable variable;
		ensureValidParameter(argTask);
		variable = null;

		// Take the result of the evaluation and put it into the assigned
		// variable
		getEvalVariable().setName(getAssigneeName());
		// When the name already exists, the stored instance is reset from the evaluated one and
		// kept rather than replaced; otherwise the renamed evaluated variable itself becomes the
		// stored one.
		if (isScriptVariable(getEvalVariable())) {
			variable = getScriptVariable(getEvalVariable());
			variable.resetScriptVariable(getEvalVariable(), true);
		} else {
			variable = getEvalVariable();
		}
		setScriptVariable(variable);
		// Boolean values notify the observers; for persistent tasks the
		// returned interpreters are woken up.
		if (variable.getValue() instanceof Boolean) {
			if (argTask.isPersistant()) {
				// For persistent tasks notifyObservers returns the ids of interpreters to wake; a
				// null or empty set means no interpreter is woken.
				Set<String> lObserver = variable.notifyObservers(argTask.isPersistant());
				if (lObserver != null && lObserver.size() > 0) {
					argTask.wakeupInterpreters(lObserver);
					if(flag)
						variable.notifyObservers(argTask.isPersistant());
				}
			}else{
				variable.notifyObservers(argTask.isPersistant());
			}
		}

		moveToNextLine();
	}

	private String getAssigneeName() {
		if (StringUtility.isEmptyString(assigneeName)) {
			throw new FailedToParseScriptException(logString(
					LogMessages.EMPTY_ASSIGNEE_NAME_ERROR));
		}
		return assigneeName;
	}

	public void setAssigneeName(String argAssigneeName) {
		// Checked only by assert, so with assertions off an empty name is caught later by
		// getAssigneeName during process.
		assert (!StringUtility.isEmptyString(argAssigneeName));
		assigneeName = argAssigneeName;
	}

	private ScriptVariable getEvalVariable() {
		if (evalVariable == null) {
			throw new FailedToParseScriptException(logString(
					LogMessages.SCRIPT_VARIALBE_INVALID_ERROR));
		}
		return evalVariable;
	}

	public void setEvalVariable(ScriptVariable argEvalVariable) {
		ensureValidParameter(argEvalVariable);
		evalVariable = argEvalVariable;
	}
}
