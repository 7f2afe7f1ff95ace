/*
 * Handles the opening if of a block. The condition outcome given to setEvaluateResult and the
 * current line go to the task's if handler, and its returned line becomes the current line.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class IfProcessor extends AbstractStatementProcessor {
    public IfProcessor (NodeVariable nodeVariable) {
        super();
        setNodeVariable(nodeVariable);
    }

    /**
     * Defaults to false when setEvaluateResult is never called, so the condition then counts as
     * not met.
     */
    private boolean evaluateResult;

    @Override
    public void process(ScriptTask task) {
        ensureValidParameter(task);
        setCurrentLine(task.getScriptIfHandler().getNextLine(getCurrentLine(), isEvaluateResult()));
    }

    private boolean isEvaluateResult() {
        return evaluateResult;
    }

    public void setEvaluateResult(boolean evaluateResult) {
        this.evaluateResult = evaluateResult;
    }
}
