/*
 * Implements "+" for script variables. Null operands are handled first; otherwise both sides are
 * made numeric and added in int, long or float.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesAdd extends VariableMathBase
{

    public Object operate(ScriptVariable varLeft, ScriptVariable varRight)
    {
        Object value = null;
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        // Two nulls yield an empty string rather than a number. A single null returns the other
        // value unchanged, even a non-numeric string.
        if(varLeft.getValue() == null && varRight.getValue() == null)
        {
            value = "";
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

            // A non-numeric string on either side fails here. There is no string concatenation, so
            // "a" + "b" throws.
            if(cvarLeft == null || cvarRight == null)
            {
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"+"));
            }
            else if(this.toInteger(cvarLeft, cvarRight))
            {
                // The int sum wraps on overflow. Mixed input widens: Integer 2 + "3" parses "3" to
                // Long 3, so the long branch gives 5L.
                value = cvarLeft.toInteger() + cvarRight.toInteger();
            }
            else if(this.toLong(cvarLeft, cvarRight))
            {
                value = cvarLeft.toLong() + cvarRight.toLong();
            }
            else if(this.toFloat(cvarLeft, cvarRight))
            {
                value= cvarLeft.toFloat() + cvarRight.toFloat();
            }
            else
            {
                // Reached for types that none of the checks accept, such as Boolean or Double.
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"+"));
            }
        }

        return value;
    }
}
