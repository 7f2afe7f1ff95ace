/*
 * Calls a method on a script object already bound in the NodeVariable and binds the result under
 * the assignee name. The receiver is looked up by objectName, and the method name and arguments
 * come from the AbstractOOStatementProcessor base. ObjectOrientedAction both invokes the method
 * and converts a non-null result into a ScriptObject. A null result instead removes any binding
 * under the assignee name.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToExecuteScriptException;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.utility.StringUtility;

public class OOFunProcessor extends AbstractOOStatementProcessor {

    private String assigneeName;
    private String objectName;
    
    public OOFunProcessor (NodeVariable nodeVariable, ObjectOrientedAction ooAction) {
        super();
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }

    @Override
    public void process(ScriptTask task) {
        ScriptObject thisObj = getNodeVariable().getObjectVariable(getObjectName());
        
        // A missing receiver raises an execution failure, whereas unset names raise
        // FailedToParseScriptException.
        if (thisObj == null) {
            throw new FailedToExecuteScriptException(
                    logString(LogMessages.SCRIPT_OBJECT_NOT_FOUND_ERROR, getObjectName()));
        }
        
        // invoke the method and set the returned object in nv
        Object retObj = null;
        retObj = getOoAction().invokMethod(thisObj, getMethodName(), getArguments());

        // Removing the binding stops an earlier value from outliving a call that returned nothing:
        // if x held 5, then x = o.m() returning null leaves x unbound.
        if (retObj == null) {
            getNodeVariable().removeObjectVariable(getAssigneeName());
            moveToNextLine();
            return;
        }

        ScriptObject scriptObject = getOoAction().convert2ObjectVariable(retObj);

        // A non-null result that the action cannot convert is rejected rather than stored.
        if (scriptObject == null) {
            throw new FailedToParseScriptException(logString(LogMessages.OO_RETUEN_NULL_ERROR));
        }

        scriptObject.setName(getAssigneeName());
        getNodeVariable().setObjectVariable(scriptObject);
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
    private String getObjectName() {
        if (objectName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.OO_OBJECT_NAME_NOT_SET_ERROR));
        }
        return objectName;
    }
    public void setObjectName(String objectName) {
        assert(!StringUtility.isEmptyString(objectName));
        this.objectName = objectName;
    }    
}
