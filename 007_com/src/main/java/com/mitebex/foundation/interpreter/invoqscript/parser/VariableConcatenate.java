/*
 * Joins two script variable values as text and treats a null value as absent. When both are null
 * the result is an empty string. When only one is null, the other's value is returned as is, not
 * converted to text. Otherwise the two toString forms are concatenated, so 12 and "ab" give
 * "12ab".
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariableConcatenate extends VariableMathBase
{
  public VariableConcatenate()
  {
    super();
  }

  public Object operate(ScriptVariable firstVar, ScriptVariable secondVar)
  {
    Object result = null;
    ensureValidParameter(firstVar);
    ensureValidParameter(secondVar);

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
          result = firstVar.getValue().toString() +
              secondVar.getValue().toString();
        }

    return result;
  }
}
