package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

/*
 * Processing Object Oriented statement that returns a {@link ScriptVariable}. An example of O-Fun statement is
 * "O-Fun, assigneeName, objectName, methodName(...);"
 */
public class SOFunProcessor extends AbstractOOStatementProcessor {

    /** Name of the assignee variable */
    private String assigneeName;

    /** Name of Object */
    private String objectName;

    /**
     * Creates a new instance of the {@link SOFunProcessor}
     *
     * @param nodeVariable NodeVariable
     * @param ooAction ObjectOrientedAction
     */
    public SOFunProcessor(NodeVariable nodeVariable, ObjectOrientedAction ooAction) {
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }

    /**
     * Processes O-FUN statement in script
     *
     * @param scriptTask Script Task to be processed
     */
    @Override
    public void process(ScriptTask scriptTask) {

        // Get Script Object
        ScriptObject scriptObject = getNodeVariable().getObjectVariable(getObjectName());
        if (scriptObject == null) {
            throw new FailedToExecuteScriptException(logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR,
                    getObjectName()));
        }

        // invoke method of object associated with script to retrieve the Script Variable
        Object resultObj = getOoAction().invokMethod(scriptObject, getMethodName(), getArguments());
        if (resultObj == null) {
            getNodeVariable().removeScriptVariable(getAssigneeName());
        } else {
            ScriptVariable result = getOoAction().convert2ScriptVariable(resultObj);
            result.setName(getAssigneeName());
            setScriptVariable(result);
        }

        moveToNextLine();
    }

    /**
     * Returns the name of the variable to be assigned to
     *
     * @return Assignee name
     */
    private String getAssigneeName() {
        if (assigneeName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_ASSIGNEE_NOT_SET_ERROR));
        }

        return assigneeName;
    }

    /**
     * Sets name of the variable to be assigned to
     *
     * @param value Variable name
     */
    public void setAssigneeName(String value) {
        assert !StringUtility.isEmptyString(value);

        this.assigneeName = value;
    }

    /**
     * Returns the name of the {@link ScriptObject} to be processed
     *
     * @return Object name
     */
    private String getObjectName() {
        if (objectName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.OO_OBJECT_NAME_NOT_SET_ERROR));
        }

        return objectName;
    }

    /**
     * Sets name of the Object to be processed
     *
     * @param value Object name
     */
    public void setObjectName(String value) {
        assert !StringUtility.isEmptyString(value);

        this.objectName = value;
    }
}
