/*
 * Ends script execution by setting the task state to TERMINATED; unlike the other processors it
 * leaves the current line unchanged.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class ExitProcessor extends AbstractStatementProcessor {
    public ExitProcessor(NodeVariable argNodeVariable) {
        setNodeVariable(argNodeVariable);
    }

    @Override
    public void process (ScriptTask argTask) {
        argTask.setState(ScriptInterpreterState.TERMINATED);
    }
}
