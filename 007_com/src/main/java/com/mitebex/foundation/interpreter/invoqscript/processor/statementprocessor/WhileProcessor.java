package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptWhileHandler;

/**
 *
 * The processor which handles the while command.
 *
 * When the condition holds, the current line is pushed so the END statement
 * can return to it.
 * 
 */
public class WhileProcessor extends AbstractStatementProcessor
{
    private boolean evaluateResult;
    
    public WhileProcessor(NodeVariable node)
    {
        super();
        setNodeVariable(node);
    }

    @Override
    public void process(ScriptTask scriptTask)
    {
        ensureValidParameter(scriptTask);

        ScriptWhileHandler handler = scriptTask.getScriptWhileHandler();

        int nextLine = getCurrentLine();

        if (isEvaluateResult())
        {
            getInterpreterContext().pushWhileElement(nextLine);
        }

        /**
         * Set the next statement the line is to be evaluated.  If the
         * condition is not satisfied, then this line will have the next
         * statement past the END statement of this loop.
         */
        setCurrentLine(handler.getNextLine(nextLine, isEvaluateResult()));
    }

    private boolean isEvaluateResult() {
        return evaluateResult;
    }

    public void setEvaluateResult(boolean evaluateResult) {
        this.evaluateResult = evaluateResult;
    }
}
