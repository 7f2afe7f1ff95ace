/*
 * Runs an import statement as a no-op at run time: it only performs the parameter check and moves
 * to the next line.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

public class ImportProcessor extends AbstractStatementProcessor {
    public ImportProcessor (NodeVariable nodeVariable) {
        super();
        setNodeVariable(nodeVariable);
    }

    @Override
    public void process(ScriptTask task) {
        ensureValidParameter(task);
        moveToNextLine();
    }
}
