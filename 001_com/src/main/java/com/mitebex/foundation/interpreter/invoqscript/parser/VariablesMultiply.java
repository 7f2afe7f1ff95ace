/*
 * Implements "*" for script variables. Null operands are handled before parsing; otherwise string
 * operands are parsed and the product is computed in int, long or float.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesMultiply extends VariableMathBase
{

    public Object operate(ScriptVariable varLeft, ScriptVariable varRight) throws FailedToParseScriptException
    {
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        Object value = null;
        // Two nulls give Integer 0. A single null returns the other value unchanged, so null * 5
        // yields 5 rather than 0.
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
            value = varRight.getValue();
        }
        else
        {
            ScriptVariable cvarLeft  = toNumeric(varLeft);
            ScriptVariable cvarRight = toNumeric(varRight);

            if(cvarLeft == null || cvarRight == null)
            {
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"*"));
            }
            else if(toInteger(cvarLeft, cvarRight))
            {
                // int multiplication wraps on overflow: Integer 65536 * Integer 65536 gives 0.
                value = cvarLeft.toInteger() * cvarRight.toInteger();
            }
            else if(toLong(cvarLeft, cvarRight))
            {
                // Strings parse to Long, so "2" * "3" gives 6L.
                value = cvarLeft.toLong() * cvarRight.toLong();
            }
            else if(toFloat(cvarLeft, cvarRight))
            {
                // Any Float operand moves the pair to float: Integer 3 * "0.5" gives 1.5f.
                value= cvarLeft.toFloat() * cvarRight.toFloat();
            }
            else
            {
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"*"));
            }
        }

        return value;
    }

}
