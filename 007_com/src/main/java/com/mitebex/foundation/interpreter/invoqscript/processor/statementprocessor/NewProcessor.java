/*
 * Creates an object of a named class with the given arguments through ObjectOrientedAction and
 * stores it in the NodeVariable as a ScriptObjectImpl named after the assignee. The class name and
 * the assignee must be set before process runs; their getters throw FailedToParseScriptException
 * when they are null. A result that is already a ScriptObjectImpl is used as it is, and any other
 * result is wrapped. In both cases the stored object ends up with an object key.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;

public class NewProcessor extends AbstractStatementProcessor {

    private String className;
    private String assigneeName;
    private ArrayList<Object> arguments;
    /**
     * Package-private; set through the constructor.
     */
    ObjectOrientedAction ooAction;
    
    public NewProcessor (NodeVariable nodeVariable, ObjectOrientedAction ooAction) {
        super();
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }
    
    @Override
    public void process(ScriptTask task) {
        // invoke createInstance and set the returned object in nv
        Object retObj = getOoAction().createInstanceOfClass(getClassName(),getArguments());
        ScriptObjectImpl varObj = null;
        // Reuses a returned ScriptObjectImpl so its existing key and state are kept; any other
        // result, null included, is wrapped and keyed with the interpreter id.
        if (retObj instanceof ScriptObjectImpl) { 
            varObj = (ScriptObjectImpl) retObj;
        } else {
            varObj = new ScriptObjectImpl();
            varObj.setObject(retObj);
            varObj.setObjectKey(getNodeVariable().getInterperterId());
        }
        varObj.setName(getAssigneeName());
        // Covers the reuse branch: a returned ScriptObjectImpl whose key is empty gets the
        // interpreter id, so the stored object still has a key.
        if (StringUtility.isEmptyString(varObj.getObjectKey())) {
            varObj.setObjectKey(getNodeVariable().getInterperterId());
        }
        getNodeVariable().setObjectVariable(varObj);
        moveToNextLine();        
    }

    private ArrayList<Object> getArguments() {
        return arguments;
    }
    public void setArguments(ArrayList<Object> arrayList) {
        arguments = arrayList;
    }
    private String getClassName() {
        // Only null is rejected here; an empty name gets through unless the setter's assert ran
        // with assertions enabled.
        if (className == null) {
            throw new FailedToParseScriptException(logString(LogMessages.OO_CLASS_NAME_EMPTY_ERROR));
        }
        return className;
    }

    public void setClassName(String className) {
        assert(!StringUtility.isEmptyString(className));
        this.className = className;
    }

    private ObjectOrientedAction getOoAction() {
        return ooAction;
    }
    
    private void setOoAction(ObjectOrientedAction ooAction) {
        this.ooAction = ooAction;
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
}
