/*
 * Calls a method on a script variable rather than on an object and binds the result under the
 * assignee name. The variable is fetched or created by name through getAndCreateScriptVariable,
 * and ObjectOrientedAction invokes the method on it. A non-null result is converted to a
 * ScriptObjectImpl and stored in the NodeVariable, while a null result removes any binding under
 * the assignee name.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

public class OSFunProcessor extends AbstractOOStatementProcessor {

    private String assigneeName;
    private String variableName;

    public OSFunProcessor(NodeVariable nodeVariable, ObjectOrientedAction ooAction) {
        super();
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }

    @Override
    public void process(ScriptTask task) {
        ScriptVariable variable = getAndCreateScriptVariable(getVariableName());

        // Passes the ScriptVariable itself as the receiver, so the method acts on the variable
        // named by variableName.
        Object retObj = getOoAction().invokMethod(variable, getMethodName(),
                getArguments());

        if (retObj == null) {
            getNodeVariable().removeObjectVariable(getAssigneeName());
            moveToNextLine();
            return;
        }

        ScriptObjectImpl retVariable = getOoAction().convert2ObjectVariable(retObj);
        retVariable.setName(getAssigneeName());
        getNodeVariable().setObjectVariable(retVariable);
        // The receiver variable is handed back through setScriptVariable only on this non-null
        // path.
        setScriptVariable(variable);
        moveToNextLine();
    }

    private String getAssigneeName() {
        if (assigneeName == null) {
            throw new FailedToParseScriptException(
                    logString(LogMessages.STMENT_ASSIGNEE_NOT_SET_ERROR));
        }
        return assigneeName;
    }

    public void setAssigneeName(String assigneeName) {
        assert(!StringUtility.isEmptyString(assigneeName));
        this.assigneeName = assigneeName;
    }

    private String getVariableName() {
        // Only null is rejected; setVariableName has no assert, so an empty name reaches
        // getAndCreateScriptVariable.
        if (variableName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.OO_VARIABLE_NAME_NOT_SET_ERROR));
        }
        return variableName;
    }

    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }
}
