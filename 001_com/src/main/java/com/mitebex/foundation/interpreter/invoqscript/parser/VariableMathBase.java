/*
 * Helpers shared by the arithmetic operator classes. toNumeric turns string operands into numbers,
 * and toInteger, toLong and toFloat test which numeric type an operand pair should be computed in.
 * The operators test toInteger, then toLong, then toFloat, so the narrowest type that fits both
 * values wins. A Double or any other type matches none of the three.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariableMathBase extends FoundationObject
{
    /**
     * True when one value is a Float and the other is a Float, Integer or Long, for example Float
     * 1.5 with Long 2. Two Integers or two Longs give false.
     */
    protected boolean toFloat(ScriptVariable varLeft, ScriptVariable varRight)
    {
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        boolean result = false;

        if((varLeft.getValue() instanceof Float && 
                (varRight.getValue() instanceof Float || 
                 varRight.getValue() instanceof Integer || 
                 varRight.getValue() instanceof Long)
           ) ||
           (varRight.getValue() instanceof Float && 
                (varLeft.getValue() instanceof  Float || 
                 varLeft.getValue()  instanceof Integer || 
                 varLeft.getValue() instanceof Long)
           )
          )
        {
            result = true;
        }

        return result;
    }
    
    /**
     * True when one value is a Long and the other is an Integer or Long, so Integer 3 with Long 4
     * is computed as long. A Float on either side gives false.
     */
    protected boolean toLong(ScriptVariable varLeft, ScriptVariable varRight)
    {
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        boolean result = false;

        if((   varLeft.getValue() instanceof Long && 
                (varRight.getValue() instanceof Integer || 
                 varRight.getValue() instanceof Long)
           ) ||
           (   varRight.getValue() instanceof Long && 
                (varLeft.getValue() instanceof  Integer || 
                 varLeft.getValue() instanceof Long)
           )
          )
        {
            result = true;
        }


        return result;
    }
    
    protected boolean toInteger(ScriptVariable varLeft, ScriptVariable varRight)
    {
        ensureValidParameter(varLeft);
        ensureValidParameter(varRight);

        boolean result = false;

        if(varLeft.getValue() instanceof Integer && varRight.getValue() instanceof Integer)
        {
            result = true;
        }

        return result;
    }   
    
    /**
     * Only String values are converted. Any other value, including null, comes back as the same
     * variable, while a non-numeric string yields null, which callers must check.
     */
    protected ScriptVariable toNumeric(ScriptVariable var)
    {
        ScriptVariable cvar = var;
        
        if(var.getValue() instanceof String)
        {
            cvar = toNumeric(var.getName(),var.getValueString());
        }

        return cvar;
    }
    
    /**
     * Tries long first, then float, so "12" becomes Long 12 (never Integer) and "1.5" becomes
     * Float 1.5. "99999999999999999999" overflows long and falls through to float. Surrounding
     * whitespace is trimmed, and a string neither parser accepts gives null.
     */
    private ScriptVariable toNumeric(String varName, String value)
    {
        Object result = null;
        ScriptVariable var = null;

        String sValue = value.trim();
        try
        {
            long temp = Long.parseLong(sValue.trim());
            result = temp;
        }
        catch(NumberFormatException e)
        {
            // not a whole number, try float below
        }

        if(result == null) 
        {
            try
            {
                float temp = Float.parseFloat(sValue.trim());
                result = temp;
            }
            catch(NumberFormatException e)
            {
                // not numeric, null is returned
            }
        }
            
        if(result != null) 
        {
            var = new ScriptVariable(varName,result);
        }      


        return var;
    }
}
