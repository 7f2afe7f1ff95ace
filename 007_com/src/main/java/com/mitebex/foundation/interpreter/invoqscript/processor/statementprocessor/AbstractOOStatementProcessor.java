/*
 * Base for the processors of statements that call a method on a script variable or a script
 * object. It holds the method name, the evaluated arguments and the ObjectOrientedAction that
 * performs the call. The name and the arguments must be set before the subclass processes the
 * statement. A missing method name fails the parse when getMethodName is called.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ObjectOrientedAction;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;

/**
 * Base for the processors of the object oriented statements (a method called on a script
 * variable or a script object): holds the method name, its evaluated arguments and the
 * ObjectOrientedAction that invokes the method.
 */
public abstract class AbstractOOStatementProcessor extends AbstractStatementProcessor {

    /** Name of the method to call */
    private String methodName;

    /** Evaluated arguments of the method */
    private ArrayList<Object> arguments;

    /**
     * The action that invokes the method; it stays null until a subclass sets it.
     */
    private ObjectOrientedAction ooAction;

    /**
     * Returns the name of the method to call
     *
     * @return method name
     */
    protected String getMethodName() {

        // An unset name makes the parse fail, instead of passing null on to the invocation.
        if (methodName == null) {
            // The message comes from a LogMessages constant, formatted through logString.
            throw new FailedToParseScriptException(logString(LogMessages.OO_METHOD_NAME_NOT_SET_ERROR));
        }

        // Never null past this point.
        return methodName;
    }

    /**
     * Sets the name of the method to call
     *
     * @param value method name
     */
    public void setMethodName(String value) {
        // Enforced only when the JVM runs with assertions enabled (-ea).
        assert !StringUtility.isEmptyString(value);

        // Stored as given.
        this.methodName = value;
    }

    /**
     * @return the evaluated arguments of the method
     */
    protected ArrayList<Object> getArguments() {
        // Null until setArguments has been called.
        return arguments;
    }

    /**
     * @param arguments the evaluated arguments of the method
     */
    public void setArguments(ArrayList<Object> arguments) {
        // Stores the list given, not a copy.
        this.arguments = arguments;
    }

    /**
     * Returns the action that a subclass set.
     */
    protected ObjectOrientedAction getOoAction() {
        return ooAction;
    }

    /**
     * Subclasses set the action before they process the statement.
     */
    protected void setOoAction(ObjectOrientedAction ooAction) {
        this.ooAction = ooAction;
    }
}
