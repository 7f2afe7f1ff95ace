package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class UntilProcessor extends AbstractStatementProcessor {

    /**
     * variableName - name of the Variable to watch
     */
    private String variableName = "";

    /**
     * timeout - timeout string (in seconds)
     */
    private String timeout = "";

    public UntilProcessor(NodeVariable nodeVariable) {
        setNodeVariable(nodeVariable);
    }

    /**
     * @see com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.AbstractStatementProcessor#process(com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask)
     */
    @Override
    public void process(ScriptTask task) {
        ensureValidParameter(task);

        long waitTimeMillis = -1;
        ScriptVariable sv = new ScriptVariable(getVariableName());
        if (!isScriptVariable(sv)) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_VAR_ERROR, sv.getName()));
        }

        ScriptVariable timeoutValue = new ScriptVariable(getTimeout());
        if (!isScriptVariable(timeoutValue)) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_VAR_ERROR, timeoutValue.getName()));
        }

        ScriptVariable resolvedTimeout = getScriptVariable(timeoutValue);

        try {
            long waitTimeSeconds = Long.parseLong(resolvedTimeout.getValueString());
            // hard coded assuming seconds
            waitTimeMillis = waitTimeSeconds * 1000L;
        } catch(Exception e) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, timeoutValue.getName()));
        }

        // set the sleep time
        getInterpreterContext().setSleepTime(waitTimeMillis);

        sv = getScriptVariable(sv);

        // move to the next line
        moveToNextLine();

        // add the task as an observer
        sv.addObserver(task);
    }

    /**
     * Returns the timeout that we wait for the until variable.
     * @return String
     */
    private String getTimeout() {
        if (timeout == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_PARAM_NOT_SET_ERROR));
        }

        return timeout;
    }

    /**
     * Sets the timeout for waiting for the until variable.  This is in seconds.
     * @param timeout
     */
    public void setTimeout(String timeout) {
        ensureValidParameter(timeout);
        this.timeout = timeout;
    }

    /**
     * Returns the variable name for the until
     * @return String
     */
    private String getVariableName() {
        if (variableName == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_UNTIL_PARAM_NOT_SET_ERROR));
        }

        return variableName;
    }

    /**
     * Sets the variable name that we are going to watch
     * @param varName
     */
    public void setVariableName(String varName) {
        ensureValidParameter(varName);
        variableName = varName;
    }

}
