/*
 * Jumps to a subroutine. The task's sub handler resolves the named sub from the current line, and
 * the current line is set to one past the line it returns.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.utility.StringUtility;

public class GoSubProcessor extends AbstractStatementProcessor {
    private String subname = "";

    public GoSubProcessor (NodeVariable nodeVariable) {
        super();
        setNodeVariable(nodeVariable);
    }

    @Override
    public void process(ScriptTask task) {
        ensureValidParameter(task);
        int subLineNumber = task.getScriptSubHandler().getGoSubNextLine(getCurrentLine(), getSubname());
        // A handler result of 12 becomes 13, so execution resumes at the line after the one
        // returned.
        subLineNumber++;
        setCurrentLine(subLineNumber);
    }

    /**
     * The field starts as an empty string, so a GoSub whose name was never set fails here at run
     * time; the assert in setSubname fires only when assertions are enabled.
     */
    private String getSubname() {
        if (StringUtility.isEmptyString(subname)) {
            throw new FailedToParseScriptException(
                    logString(LogMessages.STMENT_EMPTY_LABEL));
        }
        return subname;
    }

    public void setSubname(String subname) {
        assert(!StringUtility.isEmptyString(subname));
        this.subname = subname;
    }
}
