/*
 * Closes an if block by marking the task's if handler with setFoundCondition(true) and moving to
 * the next line, without the parameter check the other if processors run.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class IfEndProcessor extends AbstractStatementProcessor {
    public IfEndProcessor (NodeVariable nodeVariable) {
        super();
        setNodeVariable(nodeVariable);
    }

    @Override
    public void process(ScriptTask task) {
        task.getScriptIfHandler().setFoundCondition(true);
        moveToNextLine();
    }
}
