package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

/*
 * Processing Script variable Function statement. An example of S-Function statement is "S-Fun, VarName1, VarName2,
 * methodName(...);"
 */
public class SSFunProcessor extends AbstractOOStatementProcessor {

    /** Name of the assignee variable */
    private String assigneeName;

    /** Name of the variable to be processed */
    private String variableName;

    /**
     * Creates a new instance of the {@link SSFunProcessor}
     *
     * @param nodeVariable NodeVariable
     * @param ooAction ObjectOrientedAction
     */
    public SSFunProcessor(NodeVariable nodeVariable, ObjectOrientedAction ooAction) {
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }

    /**
     * Processes S-Fun statement in script. An Sfun statement has the temporary variable name, assignee name and the
     * statement.
     * 
     * @param scriptTask ScriptTask
     */
    @Override
    public void process(ScriptTask scriptTask) {

        // get script variable based on name
        ScriptVariable scriptVar = getAndCreateScriptVariable(getVariableName());

        // invoke method on object
        Object resultObj = getOoAction().invokMethod(scriptVar, getMethodName(), getArguments());

        if (resultObj == null) {
            getNodeVariable().removeScriptVariable(getAssigneeName());

            moveToNextLine();
            return;
        }

        // don't change the original variable value, set it to a new name
        ScriptVariable result = getOoAction().convert2ScriptVariable(resultObj);
        result.setName(getAssigneeName());
        setScriptVariable(result);

        scriptVar.setName(getVariableName());
        setScriptVariable(scriptVar);

        moveToNextLine();
    }

    /**
     * Returns value of the assignee variable name
     * 
     * @return String name of the assignee
     */
    private String getAssigneeName() {
        if (assigneeName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_ASSIGNEE_NOT_SET_ERROR));
        }

        return assigneeName;
    }

    /**
     * Sets the name of the assignee variable
     * 
     * @param value String name of the assignee
     */
    public void setAssigneeName(String value) {
        assert !StringUtility.isEmptyString(value);

        this.assigneeName = value;
    }

    /**
     * Returns variable name
     * 
     * @return String variable name
     */
    private String getVariableName() {
        if (variableName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.OO_VARIABLE_NAME_NOT_SET_ERROR));
        }

        return variableName;
    }

    /**
     * Sets the name of the variable to operate on
     * 
     * @param value String variable name
     */
    public void setVariableName(String value) {
        assert !StringUtility.isEmptyString(value);

        this.variableName = value;
    }
}
