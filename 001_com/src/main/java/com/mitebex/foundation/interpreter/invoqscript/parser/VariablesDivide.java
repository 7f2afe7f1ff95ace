/*
 * Implements "/" for script variables. Null operands are handled before any parsing; otherwise
 * string operands are parsed and the division runs in int, long or float.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesDivide extends VariableMathBase
{
    public Object operate(ScriptVariable varLeft, ScriptVariable varRight) throws FailedToParseScriptException
    {
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        Object value = null;
        // Two nulls give Integer 0, and a single null returns the other value, so null / 4 yields
        // 4.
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
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"/"));
            }
            else if(this.toInteger(cvarLeft, cvarRight))
            {
                // Integer division truncates, so 7 / 2 gives 3. Dividing by zero throws
                // ArithmeticException, which the catch turns into 0.
                try
                {
                    value = cvarLeft.toInteger() / cvarRight.toInteger();
                }
                catch(Exception ex)
                {
                    value = 0;
                }
            }
            else if(toLong(cvarLeft, cvarRight))
            {
                // Long division truncates the same way: "10" / Integer 4 gives 2L, and a zero
                // divisor gives 0L.
                try
                {
                    value = cvarLeft.toLong() / cvarRight.toLong();
                }
                catch(Exception ex)
                {
                    value = 0L;
                }
            }
            else if(toFloat(cvarLeft, cvarRight))
            {
                // Float division by zero does not throw in Java, so 1.5f / 0 yields Infinity
                // rather than the 0f fallback.
                try
                {
                    value= cvarLeft.toFloat() / cvarRight.toFloat();
                }
                catch(Exception ex)
                {
                    value= 0f;
                }
            }
            else
            {
                throw new FailedToParseScriptException(logString(LogMessages.OPERATION_ERROR,"/"));
            }
        }

        return value;
    }

}
