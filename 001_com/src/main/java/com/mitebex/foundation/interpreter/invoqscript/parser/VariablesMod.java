/*
 * Implements "%" for script variables. Unlike the other operators it has no null branches, and any
 * arithmetic failure yields 0L.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesMod extends VariableMathBase
{

    public Object operate(ScriptVariable varLeft, ScriptVariable varRight) throws FailedToParseScriptException
    {
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        // The value stays 0L when no type check matches, so a null operand or a Boolean returns 0L
        // instead of throwing.
        Object value = 0L;
        ScriptVariable cvarLeft  = toNumeric(varLeft);
        ScriptVariable cvarRight = toNumeric(varRight);

        if(cvarLeft == null || cvarRight == null)
        {
            throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"%"));
        }

        try
        {
            // Integer pairs are also computed as long, so Integer 7 % Integer 3 gives Long 1. A
            // zero divisor throws and is caught below as 0L, while 7.5f % 2 gives 1.5f.
            if(this.toInteger(cvarLeft, cvarRight) || this.toLong(cvarLeft, cvarRight))
            {
                value = cvarLeft.toLong() % cvarRight.toLong();
            }
            else if(this.toFloat(cvarLeft, cvarRight))
            {
                value= cvarLeft.toFloat() % cvarRight.toFloat();
            }
        }
        catch(Exception ex)
        {
            value = 0L;
        }
        return value;
    }

}
