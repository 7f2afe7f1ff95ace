package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;

/**
 *
 * The processor which handles the while loop END statement.  When the end
 * is reach, the condition statement will need to be reevaluate.
 *
 */
public class WhileEndProcessor extends AbstractStatementProcessor
{
    public WhileEndProcessor(NodeVariable node)
    {
        setNodeVariable(node);
    }

    @Override
    public void process(ScriptTask scriptTask)
    {
        /**
         * Set the line of script to the beginning of the while loop.  This is
         * so that it will reevaluate the condition.  Since the Script manages the
         * line being processed, this statement will have to set the line.  Each
         * time the END statement encounter, it will reevaluate the condition.
         */
        setCurrentLine(getInterpreterContext().popWhileElement());
    }
}
