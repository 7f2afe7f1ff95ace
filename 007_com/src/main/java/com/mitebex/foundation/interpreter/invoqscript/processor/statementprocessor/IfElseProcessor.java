/*
 * Handles an else branch, which has no condition of its own, so it always passes true to the
 * task's if handler and jumps to the line that handler returns.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class IfElseProcessor extends AbstractStatementProcessor {
    public IfElseProcessor (NodeVariable nodeVariable) {
        super();
        setNodeVariable(nodeVariable);
    }

    @Override
    public void process(ScriptTask task) {
        ensureValidParameter(task);
        setCurrentLine(task.getScriptIfHandler().getNextLine(getCurrentLine(), true));
    }
}
