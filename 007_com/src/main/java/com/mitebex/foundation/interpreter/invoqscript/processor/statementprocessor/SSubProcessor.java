package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

/*
 * Processing Script variable Sub statement. An example of S-Sub statement is "S-Sub, VarName, methodName(...);"
 */
public class SSubProcessor extends AbstractOOStatementProcessor {

    /** Name of the script variable */
    private String variableName;

    /**
     * Creates a new instance of the {@link SSubProcessor}
     *
     * @param nodeVariable NodeVariable
     * @param ooAction ObjectOrientedAction
     */
    public SSubProcessor(NodeVariable nodeVariable, ObjectOrientedAction ooAction) {
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }

    /**
     * Processes an S-Sub statement in script
     *
     * @param scriptTask Script Task
     */
    @Override
    public void process(ScriptTask scriptTask) {

        // Get the Script Variable
        ScriptVariable scriptVar = getAndCreateScriptVariable(getVariableName());

        // Invoke Script Variable Method
        getOoAction().invokMethod(scriptVar, getMethodName(), getArguments());
        scriptVar.setName(getVariableName());
        setScriptVariable(scriptVar);

        moveToNextLine();
    }

    /**
     * Returns the name of the variable representing the Script Variable
     *
     * @return Variable name
     */
    private String getVariableName() {
        if (variableName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.OO_VARIABLE_NAME_NOT_SET_ERROR));
        }

        return variableName;
    }

    /**
     * Sets value of the variable name being processed
     * 
     * @param value Variable name
     */
    public void setVariableName(String value) {
        assert !StringUtility.isEmptyString(value);

        this.variableName = value;
    }
}
