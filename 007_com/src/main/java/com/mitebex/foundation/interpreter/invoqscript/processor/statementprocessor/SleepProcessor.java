package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

/*
 * Processing Sleep statements, which causes the InvoqScript interpreter to suspend itself for an amount of time
 * specified in seconds. An example of Sleep statement is "Sleep 1;".
 */
public class SleepProcessor extends AbstractStatementProcessor {

    String sleepTime;

    /**
     * Creates a new instance of a {@link SleepProcessor}
     * 
     * @param nodeVariable NodeVariable
     */
    public SleepProcessor(NodeVariable nodeVariable) {
        sleepTime = "";

        setNodeVariable(nodeVariable);
    }

    /**
     * Implements SLEEP function of the script. The requirement is that the sleep duration is in seconds.
     * 
     * @param scriptTask ScriptTask
     */
    @Override
    public void process(ScriptTask scriptTask) {

        // ensure proper number of parameters exist for processing
        ensureValidParameter(scriptTask);

        // Get duration
        long duration = -1; // in milliseconds
        try {
            duration = Long.parseLong(getSleepTime()) * 1000; // convert seconds to milliseconds
        } catch (Exception e) {
            // Print log and quit immediately
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getSleepTime()));
        }

        if (duration > 0) {
            // Set up Context to suspend execution
            getInterpreterContext().setSleepTime(duration);

            // Suspend script
            scriptTask.setState(ScriptInterpreterState.SUSPENDED);
        } else {
            // Print log and quit immediately
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_DURATION_ERROR, getSleepTime()));
        }

        // Change to next line if interpreter is resumed
        moveToNextLine();
    }

    // Getter - Setter

    private String getSleepTime() {
        if (sleepTime == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_SLEEP_PARAM_NOT_SET_ERROR));
        }

        return sleepTime;
    }

    /**
     * Sets the Sleep time
     *
     * @param value Sleep time
     */
    public void setSleepTime(String value) {
        ensureValidParameter(value);

        sleepTime = value;
    }

}
