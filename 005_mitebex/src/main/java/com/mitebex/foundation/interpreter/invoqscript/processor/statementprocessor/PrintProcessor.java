package com.mitebex.foundation.interpreter.invoqscript.processor.statementprocessor;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.parser.NodeVariable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptTask;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

/**
 * Processor for PrintStatement
 */
public class PrintProcessor extends AbstractStatementProcessor
{

    /**
     * Text to print when the value is null
     */
    private static final String NULL_VALUE_TEXT = "".intern(); 


    /**
     * Object to print to the console
     */
    private ScriptVariable printValue;

    /**
     * Constructor for PrintProcessor that accepts the qualifying param of nodevariable
     *
     * @param nodeVariable
     */
    public PrintProcessor(NodeVariable nodeVariable)
    {
        setNodeVariable(nodeVariable);
    }

    

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ScriptTask scriptTask)
    {
        String result = null;

        if(getPrintValue().size() <= 1)
        {
        	
        	if(getPrintValue().getValue() == null)
        	{
        		result = NULL_VALUE_TEXT;
        	}
        	else
        	{
        		result = getPrintValue().getValue().toString();
        	}
        }
        else
        {
            result = getPrintValue().toPrintString();
        }
        System.out.println(result);
        logDebug(LogMessages.SCRIPT_PRINT_STATEMENT,result);

        moveToNextLine();
    }

    /**
     * @return the printValue
     */
    private ScriptVariable getPrintValue()
    {
        if(printValue == null)
        {
            throw new FailedToParseScriptException(logString(LogMessages.STMENT_PRINT_PARAM_NOT_SET_ERROR));
        }

        return printValue;
    }

    /**
     * @param printValue the printValue to set
     */
    public void setPrintValue(ScriptVariable printValue)
    {
        this.printValue = printValue;
    }
}
