/*
 * Implements the script '+' on two variables: null values are handled as in concatenation, and
 * otherwise both operands are made numeric and added as an Integer, Long or Float. Because string
 * operands become Long or Float, "2" + 3 yields Long 5, while two Integers 2 and 3 yield Integer
 * 5. Operands that cannot be made numeric raise FailedToParseScriptException.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesAdd extends VariableMathBase
{
  public VariablesAdd()
  {
    super();
  }

  public Object operate(ScriptVariable firstVar, ScriptVariable secondVar)
  {
    Object result = null;
    ensureValidParameter(firstVar);
    ensureValidParameter(secondVar);

    // With only one null operand the other value is returned without any numeric conversion, so
    // null + "abc" gives "abc" rather than an error.
    if ((firstVar.getValue() == null) && (secondVar.getValue() == null))
    {
      result = "";
    }
    else
      if ((firstVar.getValue() != null) && (secondVar.getValue() == null))
      {
        result = firstVar.getValue();
      }
      else
        if ((firstVar.getValue() == null) && (secondVar.getValue() != null))
        {
          result = secondVar.getValue();
        }
        else
        {
          ScriptVariable numFirstVar = toNumeric(firstVar);
          ScriptVariable numSecondVar = toNumeric(secondVar);
          if ((numFirstVar == null) || (numSecondVar == null))
          {
            throw new FailedToParseScriptException(
                logString(LogMessages.OPERATION_ERROR, new Object[]{"+"}));
          }

          if (toInteger(numFirstVar, numSecondVar))
          {
            // The Integer sum uses int arithmetic and wraps on overflow, so Integer.MAX_VALUE + 1
            // gives Integer.MIN_VALUE.
            result = new Integer(numFirstVar.toInteger().intValue() +
                numSecondVar.toInteger().intValue());
          }
          else
            if (toLong(numFirstVar, numSecondVar))
            {
              result = new Long(numFirstVar.toLong().longValue() +
                  numSecondVar.toLong().longValue());
            }
            else
              if (toFloat(numFirstVar, numSecondVar))
              {
                result = new Float(numFirstVar.toFloat().floatValue() +
                    numSecondVar.toFloat().floatValue());
              }
              else
              {
                // Reached when a value is of another type, such as Double, that none of the three
                // tests accepts.
                throw new FailedToParseScriptException(
                    logString(LogMessages.OPERATION_ERROR, new Object[]{"+"}));
              }
        }
    return result;
  }
}
