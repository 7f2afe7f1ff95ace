package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.utility.StringUtility;

/*
 * Processing Object Oriented Sub statement. An example of O-Sub statement is "O-Sub, ObjectName, methodName(...);".
 */
public class OSubProcessor extends AbstractOOStatementProcessor {

    /** Name of {@link ScriptObject} **/
    private String objectName;

    /**
     * Creates a new instance of this {@link OSubProcessor}
     *
     * @param nodeVariable nodeVariable NodeVariable
     * @param ooAction ObjectOrientedAction
     */
    public OSubProcessor(NodeVariable nodeVariable, ObjectOrientedAction ooAction) {
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }

    /**
     * Processes O-SUB Object Oriented Operation in script
     * 
     * @param scriptTask ScriptTask
     */
    @Override
    public void process(ScriptTask scriptTask) {

        ScriptObject scriptObj = getNodeVariable().getObjectVariable(getObjectName());
        if (scriptObj == null) {
            throw new FailedToExecuteScriptException(logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR,
                    getObjectName()));
        }

        // Invoke method (change the script object)
        getOoAction().invokMethod(scriptObj, getMethodName(), getArguments());

        moveToNextLine();
    }

    /**
     * Returns the name of the variable representing the {@link ScriptObject}
     *
     * @return Object name
     */
    private String getObjectName() {

        if (objectName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.SCRIPT_OBJECT_EMPTY_NAME_ERROR));
        }

        return objectName;
    }

    /**
     * Sets name of the variable representing the {@link ScriptObject}
     *
     * @param value Object name
     */
    public void setObjectName(String value) {
        assert !StringUtility.isEmptyString(value);

        this.objectName = value;
    }
}
