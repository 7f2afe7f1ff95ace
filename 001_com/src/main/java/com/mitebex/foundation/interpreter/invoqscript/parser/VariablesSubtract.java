/*
 * Implements "-" for script variables. Null operands are handled before parsing; otherwise string
 * operands are parsed and the difference is computed in int, long or float.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesSubtract extends VariableMathBase
{

    public Object operate(ScriptVariable varLeft, ScriptVariable varRight) throws FailedToParseScriptException
    {
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        Object value = null;
        // Two nulls give Integer 0.
        if(varLeft.getValue() == null && varRight.getValue() == null)
        {
            value = 0;
        }
        else if(varLeft.getValue() != null && varRight.getValue() == null)
        {
            value = varLeft.getValue();
        }
        else if(varLeft.getValue() == null && varRight.getValue() != null)
        {
            // The right value is returned as is, not negated, so null - 5 yields 5.
            value = varRight.getValue();
        }
        else
        {
            ScriptVariable cvarLeft  = toNumeric(varLeft);
            ScriptVariable cvarRight = toNumeric(varRight);

            // Fails when either side is a string that parses as neither long nor float.
            if(cvarLeft == null || cvarRight == null)
            {
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"-"));
            }
            else if(this.toInteger(cvarLeft, cvarRight))
            {
                // Integer 5 - Integer 7 stays int and gives -2, while Long 5 - Integer 7 takes the
                // long branch.
                value = cvarLeft.toInteger() - cvarRight.toInteger();
            }
            else if(this.toLong(cvarLeft, cvarRight))
            {
                value = cvarLeft.toLong() - cvarRight.toLong();
            }
            else if(this.toFloat(cvarLeft, cvarRight))
            {
                // Integer 10 - "2.5" parses the right side to Float 2.5 and gives 7.5f.
                value= cvarLeft.toFloat() - cvarRight.toFloat();
            }
            else
            {
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"-"));
            }
        }

        return value;
    }
}
