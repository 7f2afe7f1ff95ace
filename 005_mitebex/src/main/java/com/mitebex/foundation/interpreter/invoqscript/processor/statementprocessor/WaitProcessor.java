/*
 * Implements a script wait statement: the configured wait time text is parsed as whole seconds,
 * converted to milliseconds and stored as the interpreter context's sleep time, then the task is
 * marked suspended and the script advances to the next line. Because waitTime starts as an empty
 * string, process fails with a FailedToParseScriptException unless setWaitTime supplied a number
 * first.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class WaitProcessor extends AbstractStatementProcessor {

    /**
     * waitTime - length of time to wait
     */
    String waitTime = "";

    public WaitProcessor(NodeVariable nodeVariable) {
        setNodeVariable(nodeVariable);
    }

    /**
     * @see com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor.AbstractStatementProcessor#process(com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask)
     */
    @Override
    public void process(ScriptTask task) {
        ensureValidParameter(task);

        long waitTimeMillis = -1;

        try {
            // Long.parseLong rejects text such as "" or "1.5", and the catch reports that as a
            // duration error; "5" becomes 5000 ms.
            long waitTimeSeconds = Long.parseLong(getWaitTime());
            // hard coded assuming seconds
            waitTimeMillis = waitTimeSeconds * 1000L;
        } catch(Exception e) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getWaitTime()));
        }

        // Parsing succeeded, but zero or negative seconds such as "0" or "-3" give no usable
        // sleep, so they are rejected too.
        if (waitTimeMillis <= 0) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getWaitTime()));
        }
        // set the sleep time
        getInterpreterContext().setSleepTime(waitTimeMillis);

        // cause a suspension
        task.setState(ScriptInterpreterState.SUSPENDED);

        // move to the next line
        moveToNextLine();
    }

    /**
     * Returns the wait time in seconds
     * @return String
     */
    private String getWaitTime() {
        // waitTime has no access modifier, so classes in the same package can set it to null
        // directly without going through setWaitTime.
        if (waitTime == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_WAIT_PARAM_NOT_SET_ERROR));
        }

        return waitTime;
    }

    /**
     * Sets the wait time in seconds
     * @param waitTime
     */
    public void setWaitTime(String waitTime) {
        ensureValidParameter(waitTime);
        this.waitTime = waitTime;
    }

}
