/*
 * Resolves where execution goes at a label. The task's sub handler maps the current line and the
 * label name to a next line. When the handler reports that line as the end of the script, the task
 * state becomes TERMINATED instead of a jump.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.utility.StringUtility;

public class LabelProcessor extends AbstractStatementProcessor {
    public LabelProcessor(NodeVariable nodeVariable) {
        super();
        setNodeVariable(nodeVariable);
    }

    /**
     * Package-private and null until setLabel is called; getLabel guards against it being unset.
     */
    String label;

    @Override
    public void process(ScriptTask task) {
        ensureValidParameter(task);
        int nextLine = task.getScriptSubHandler().getLabelNextLine(getCurrentLine(), getLabel());
        if (task.getScriptSubHandler().isEndScript(nextLine)) {
            task.setState(ScriptInterpreterState.TERMINATED);
            // Returns leaving the current line unchanged, with only the task state switched.
            return;
        }
        setCurrentLine(nextLine);
    }

    private String getLabel() {
        // The assert in setLabel runs only when assertions are enabled, so this check is the
        // run-time guard.
        if (StringUtility.isEmptyString(label)) {
            throw new FailedToParseScriptException(
                    logString(LogMessages.STMENT_EMPTY_LABEL));
        }
        return label;
    }

    public void setLabel(String label) {
        assert(!StringUtility.isEmptyString(label));
        this.label = label;
    }
}
