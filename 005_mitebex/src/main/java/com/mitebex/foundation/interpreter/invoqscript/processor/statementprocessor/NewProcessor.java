package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;

/**
 * Processor for NewStatement
 */
public class NewProcessor extends AbstractStatementProcessor
{

    /**
     * Name of class to instantiate
     */
    private String className;
    /**
     * variable name to assign the new object to
     */
    private String assigneeName;
    /**
     * List of arguments to pass into the constructor
     */
    private ArrayList<Object> arguments;
    /**
     * Object used to instantiate the object
     */
    ObjectOrientedAction ooAction;


    /**
     * Constructor accepting the NodeVariable and ObjectOrientedAction
     *
     * @param nodeVariable NodeVariable
     * @param ooAction ObjectOrientedAction
     */
    public NewProcessor(NodeVariable nodeVariable, ObjectOrientedAction ooAction)
    {
        setNodeVariable(nodeVariable);
        setOoAction(ooAction);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ScriptTask scriptTask)
    {
        Object object = getOoAction().createInstanceOfClass(getClassName(), getArguments());

        ScriptObjectImpl scriptObject = null;

        if(object instanceof ScriptObjectImpl){
            scriptObject = (ScriptObjectImpl)object;
        }
        else {
            scriptObject = new ScriptObjectImpl();
            scriptObject.setObject(object);
        }

        scriptObject.setName(getAssigneeName());

        getNodeVariable().setObjectVariable(scriptObject);
        moveToNextLine();
    }

    /**
     * @return the arguments
     */
    private ArrayList<Object> getArguments()
    {
        return arguments;
    }

    /**
     * @param arguments the arguments to set
     */
    public void setArguments(ArrayList<Object> arguments)
    {
        this.arguments = arguments;
    }

    /**
     * @return the className
     */
    private String getClassName()
    {
        if(className == null)
        {
            throw new FailedToParseScriptException(logString(LogMessages.OO_CLASS_NAME_EMPTY_ERROR));
        }

        return className;
    }

    /**
     * @param className the className to set
     */
    public void setClassName(String className)
    {
        assert !StringUtility.isEmptyString(className);
        
        this.className = className;
    }

    /**
     * @return the ooAction
     */
    private ObjectOrientedAction getOoAction()
    {
        return ooAction;
    }

    /**
     * @param ooAction the ooAction to set
     */
    private void setOoAction(ObjectOrientedAction ooAction)
    {
        this.ooAction = ooAction;
    }

    /**
     * @return the assigneeName
     */
    private String getAssigneeName()
    {
        if(assigneeName == null)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_ASSIGNEE_NOT_SET_ERROR));
        }

        return assigneeName;
    }
    /**
     * @param assigneeName the assigneeName to set
     */
    public void setAssigneeName(String assigneeName)
    {
        assert !StringUtility.isEmptyString(assigneeName);
        
        this.assigneeName = assigneeName;
    }
}
