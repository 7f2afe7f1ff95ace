package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptInterpreterState;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/*
 * Processing Return statement, which returns from a subroutine script to the calling script.
 * An example of Return statement is "Return";
 */
public class ReturnProcessor extends AbstractStatementProcessor {

    /*
     * TODO: Return value declaring: Technically we should be able declare a ScriptVariable for the return
     * value (whether as constant or from another variable). The problem lies with retrieving the return
     * value, which is simple if the assignment is in the subroutine (both calling and called subroutine
     * would have the reference to the ScriptVariable, retrieved via the getter). But if the assignment is
     * in the calling routine, such as: TEST-SUB,SUB1: Subroutine: SUB1 : MOV A,1; Return A;
     * 
     * TEST-SUB: MOV B; print B;
     * 
     * There isn't any way to make B reference A. Which means we would need to come up with some sort of
     * different method.
     */
    public ReturnProcessor(NodeVariable nodeVariable) {
        setNodeVariable(nodeVariable);
    }

    /*
     * Process script
     */
    @Override
    public void process(ScriptTask scriptTask) {

        // ensure proper number of parameters exist for processing
        ensureValidParameter(scriptTask);

        // check return address
        int returnToLine = scriptTask.getScriptSubHandler().getReturnNextLine();

        if (scriptTask.getScriptSubHandler().isEndScript(returnToLine)) {
            // No more scripts to return to, therefore end script
            scriptTask.setState(ScriptInterpreterState.TERMINATED);
        } else {

            // Return to next line of previous location with variable scope
            setCurrentLine(returnToLine);
        }
    }

    public void setReturnVar(ScriptVariable returnVar) {
        // TODO: set return value
    }
}
