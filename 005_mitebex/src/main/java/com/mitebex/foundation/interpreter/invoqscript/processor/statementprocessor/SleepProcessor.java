/*
 * Turns a script's sleep statement into a suspension of its task. The set value is read as whole
 * seconds, turned into milliseconds and checked to be positive. It is then stored on the
 * interpreter context, the task is set SUSPENDED, and control moves to the next line. Text that
 * does not parse, or a value that is not positive, raises FailedToParseScriptException.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

/**
 * Processor for SleepStatement
 */
public class SleepProcessor extends AbstractStatementProcessor
{
    /**
     * Length of time to sleep the script
     */
    String sleepTime = "".intern();

    /**
     * constructor for the SleepProcessor
     *
     * @param nodeVariable NodeVariable to use
     */
    public SleepProcessor(NodeVariable nodeVariable)
    {
        setNodeVariable(nodeVariable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ScriptTask scriptTask)
    {
        ensureValidParameter(scriptTask);

        long duration = -1;
        try
        {
            // Seconds become milliseconds, so "3" gives 3000; text such as "1.5" or "abc" makes
            // parseLong throw, which is reported as a duration error.
            duration = Long.parseLong(getSleepTime()) * 1000L;
        }
        catch (Exception e)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getSleepTime()));
        }

        // Zero or negative seconds, such as "0" or "-2", are refused.
        if (duration <= 0)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getSleepTime()));
        }
        // The pause is not performed here: the duration is stored on the interpreter context and
        // the task is marked SUSPENDED.
        getInterpreterContext().setSleepTime(duration);

        scriptTask.setState(ScriptInterpreterState.SUSPENDED);
        moveToNextLine();
    }

    /**
     * @return the sleepTime
     */
    private String getSleepTime()
    {
        // The field starts as an empty string, so an unset value reaches parseLong and fails there
        // rather than at this check.
        if(sleepTime == null)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_SLEEP_PARAM_NOT_SET_ERROR));
        }
        return sleepTime;
    }

    /**
     * @param sleepTime the sleepTime to set
     */
    public void setSleepTime(String sleepTime)
    {
        ensureValidParameter(sleepTime);
        this.sleepTime = sleepTime;
    }
}
