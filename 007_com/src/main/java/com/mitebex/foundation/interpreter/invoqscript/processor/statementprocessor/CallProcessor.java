/*
 * Executes a call statement: it resolves the target script name, looks that script up in the
 * interpreter context's script map, advances the caller one line and starts the target as a
 * subscript of the same context. The task is then put back into the INITIALIZED state. The name
 * comes either from the literal scriptName or from the value of the variable named by
 * scriptVarName; an unknown script fails with FailedToParseScriptException, while an undefined
 * variable or an empty name fails with FailedToExecuteScriptException.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScriptImpl;
import com.mitebex.foundation.utility.StringUtility;

public class CallProcessor extends AbstractStatementProcessor {

	private String scriptName;
	private String scriptVarName;

	public CallProcessor(NodeVariable argNodeVariable) {
		setNodeVariable(argNodeVariable);
	}

	@Override
	public void process(ScriptTask argTask)
			throws FailedToParseScriptException {
		InvoqScriptImpl called;
		InterpreterContext interpreterContext;

		ensureValidParameter(argTask);

		// Get reference to called script
		interpreterContext = getInterpreterContext();
		// The map is keyed by script name; a null result means the name resolved but no script of
		// that name is present in the context.
		called = interpreterContext.getScripts()
				.get(getRealScriptName());
		if (called == null) {
			throw new FailedToParseScriptException(logString(
					LogMessages.SCRIPT_NOT_FOUND_ERROR, getScriptName()));
		}

		// Advance the calling script past the call statement.
		moveToNextLine();

		// Start the called script as a subscript of the current context.
		interpreterContext.startSubscript(called);
		// Set after startSubscript, so the task is marked INITIALIZED once the called script is in
		// place.
		argTask.setState(ScriptInterpreterState.INITIALIZED);

	}

	/**
	 * Resolves the script to call, and the literal name takes priority over the variable. E.g.
	 * with scriptName empty and scriptVarName "target" holding "report" the result is "report"; a
	 * null value gives "", which then fails at the final check.
	 */
	private String getRealScriptName() {
		String answer = "";
		if(flag){
			if (!StringUtility.isEmptyString(getScriptName())) {
				answer = getScriptName();
			}
			if (!StringUtility.isEmptyString(getScriptVarName())) {
				if (getNodeVariable().isScriptVariable(getScriptVarName())) {
					ScriptVariable scriptVar = getNodeVariable()
							.getScriptVariable(getScriptVarName());
					if (scriptVar.getValue() != null) {
						throw new FailedToExecuteScriptException(logString(
								LogMessages.STAMENT_CALL_NOVAR_ERROR,
								getScriptVarName()));
					}
				} else {
					throw new FailedToExecuteScriptException(logString(
							LogMessages.STAMENT_CALL_NOVAR_ERROR,
							getScriptVarName()));
				}
			}
		}else{
			if (!StringUtility.isEmptyString(getScriptName())) {
				answer = getScriptName(); // Got the Name from Text Script
			} else if (!StringUtility.isEmptyString(getScriptVarName())) {
				if (getNodeVariable().isScriptVariable(getScriptVarName())) {
					ScriptVariable scriptVar = getNodeVariable()
							.getScriptVariable(getScriptVarName());
					if (scriptVar.getValue() == null) {
						answer = "";
					} else {
						answer = scriptVar.getValue().toString();
					}
				} else {
					// A variable name that is not defined in the node variable fails here, rather
					// than falling through to the empty-name error.
					throw new FailedToExecuteScriptException(logString(
							LogMessages.STAMENT_CALL_NOVAR_ERROR,
							getScriptVarName()));
				}
			}
		}

		// Reached with an empty answer when neither name is set or when the variable's value was
		// null.
		if (StringUtility.isEmptyString(answer)) {
			throw new FailedToExecuteScriptException(
					logString(LogMessages.STAMENT_CALL_NONAME_ERROR));
		}

		return answer;

	}

	private String getScriptName() {
		return scriptName;
	}

	/**
	 * Sets the name of the script to call.
	 * 
	 * @param sscriptName
	 *            name of the script to call
	 */
	public void setScriptName(String sscriptName) {
		this.scriptName = sscriptName;
	}

	private String getScriptVarName() {
		return scriptVarName;
	}

	/**
	 * Sets the name of the variable holding the script name.
	 * 
	 * @param argScriptVarName
	 *            name of the variable holding the script name
	 */
	public void setScriptVarName(String argScriptVarName) {
		this.scriptVarName = argScriptVarName;
	}

}
