/*
 * Suspends a script task until a watched variable changes or a timeout expires. The timeout is the
 * value of a second script variable, given in seconds. process checks that both names set
 * beforehand are script variables and turns the timeout value into milliseconds. It stores that
 * value as the interpreter context's sleep time, advances the current line, and only then
 * registers the task as an observer of the watched variable.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 *
 * The processor which handles the until command of the while loop.
 *
 * The sleep time is taken from the timeout variable (in seconds), and the
 * task is registered as an observer of the given variable, so it is resumed
 * when that variable changes.
 *
 */
public class UntilProcessor extends AbstractStatementProcessor
{
    /**
     * Both names start as empty strings, so the null checks in the getters throw only if a setter
     * stored null.
     */
    private String variableName = "";
    private String timeout = "";

    public UntilProcessor(NodeVariable node)
    {
        setNodeVariable(node);
    }

    @Override
    public void process(ScriptTask scriptTask)
    {
        ensureValidParameter(scriptTask);

        // now get the script variable
        ScriptVariable scriptVariable = new ScriptVariable(getVariableName());
        // Each name is checked before it is looked up, so an unknown name fails as a parse error
        // rather than later.
        if (!isScriptVariable(scriptVariable))
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_VAR_ERROR, scriptVariable.getName()));
        }
        ScriptVariable timeoutVariable = new ScriptVariable(getTimeout());
        if (!isScriptVariable(timeoutVariable))
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_VAR_ERROR, timeoutVariable.getName()));
        }

        ScriptVariable reaminingTimeScriptVariable = getScriptVariable(timeoutVariable);
        long reminingTime = -1;
        try
        {
            // The timeout holds seconds, so a value of "5" gives 5000 ms; any parse failure, such
            // as a non-numeric value, is rethrown as a parse error.
            reminingTime = Long.parseLong(reaminingTimeScriptVariable.getValueString()) * 1000;
        }
        catch (Exception e)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, timeoutVariable.getName()));
        }

        getInterpreterContext().setSleepTime(reminingTime);
        
        ScriptVariable processor = getScriptVariable(scriptVariable);
        // Advancing before registering leaves the current line pointing past this statement when
        // the observer is added.
        moveToNextLine();
        processor.addObserver(scriptTask);
    }

    private String getTimeout()
    {
        if(timeout == null)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_PARAM_NOT_SET_ERROR));
        }
        return timeout;
    }

    public void setTimeout(String timeout)
    {
        ensureValidParameter(timeout);
        this.timeout = timeout;
    }

    /**
     * Return the name of the variable to observe.
     */
    private String getVariableName()
    {
        if( variableName == null )
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_PARAM_NOT_SET_ERROR));
        }
        return variableName;
    }

    public void setVariableName(String variableName)
    {
        ensureValidParameter(variableName);
        this.variableName = variableName;
    }

}
