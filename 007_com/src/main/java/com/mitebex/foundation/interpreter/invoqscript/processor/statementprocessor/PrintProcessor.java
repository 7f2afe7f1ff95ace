package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/*
 * Processing Print statements, which prints either a variable or constant to the default console.
 * An example of Print statement is "print varName;".
 */
public class PrintProcessor extends AbstractStatementProcessor {

    private static final String nullText = "";

    /** Value of the {@link ScriptVariable} to be printed */
    private ScriptVariable printValue;

    /**
     * Creates a new instance
     * 
     * @param nodeVariable NodeVariable
     */
    public PrintProcessor(NodeVariable nodeVariable) {
        setNodeVariable(nodeVariable);
    }

    /**
     * Implements Print statement of Script
     * 
     * @param scriptTask ScriptTask
     */
    @Override
    public void process(ScriptTask scriptTask) {
        String strPrint = null;

        if (getPrintValue().size() <= 1) {
            strPrint = (getPrintValue().getValue() == null) ? nullText : getPrintValue().getValue().toString();
        } else {
            strPrint = getPrintValue().toPrintString();
        }
        // Print to the standard output
        System.out.println(strPrint);

        logDebug(LogMessages.SCRIPT_PRINT_STATEMENT, strPrint);

        moveToNextLine();
    }

    /**
     * Returns value of variable to be printed
     *
     * @return ScriptVariable
     */
    private ScriptVariable getPrintValue() {
        if (printValue == null) {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_PRINT_PARAM_NOT_SET_ERROR));
        }

        return printValue;
    }

    /**
     * Sets {@link ScriptVariable} value
     *
     * @param scriptVariable ScriptVariable to be printed
     */
    public void setPrintValue(ScriptVariable scriptVariable) {
        this.printValue = scriptVariable;
    }
}
