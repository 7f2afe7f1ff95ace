package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

/**
 *
 * The processor which handles the wait command.
 *
 * The wait time is given in seconds and must be positive.
 *
 */
public class WaitProcessor extends AbstractStatementProcessor
{
    String waitTime = "";

    public WaitProcessor(NodeVariable node)
    {
        setNodeVariable(node);
    }

    @Override
    public void process(ScriptTask scriptTask)
    {
        ensureValidParameter(scriptTask);

        long reminingTime = -1;
        try
        {
            reminingTime = Long.parseLong(getWaitTime()) * 1000;
        }
        catch (Exception e)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getWaitTime()));
        }

        if (reminingTime <= 0) 
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getWaitTime()));
        }

        getInterpreterContext().setSleepTime(reminingTime);
        // mark the task as suspended for the sleep time
        scriptTask.setState(ScriptInterpreterState.SUSPENDED);
        moveToNextLine();
    }

    /**
     * Get the wait time for this Wait Task
     */
    private String getWaitTime()
    {
        if(waitTime == null)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_WAIT_PARAM_NOT_SET_ERROR));
        }
        return waitTime;
    }

    /**
     * Set the wait time for this Wait Task
     *
     * @param waitTime
     */
    public void setWaitTime(String waitTime)
    {
        ensureValidParameter(waitTime);
        this.waitTime = waitTime;
    }
}
