/*
 * Shared helpers for two-operand script arithmetic: toNumeric turns a String value into a Long or,
 * failing that, a Float, and the three to* tests pick a result type from the operands' runtime
 * classes. VariablesAdd converts both operands first and then tries toInteger, toLong and toFloat
 * in that order, so the narrowest type that fits both wins.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariableMathBase extends FoundationObject
{
  public static boolean flag;

  public VariableMathBase()
  {
    super();
  }

  protected boolean toFloat(ScriptVariable firstVar, ScriptVariable secondVar)
  {
    ensureValidParameter(firstVar);
    ensureValidParameter(secondVar);
    boolean bool = false;

    // True when either value is a Float and the other is a Float, Integer or Long, while a Float
    // paired with a Double gives false.
    if (((firstVar.getValue() instanceof Float) &&
          ((secondVar.getValue() instanceof Float) ||
            (secondVar.getValue() instanceof Integer) ||
            (secondVar.getValue() instanceof Long))) ||
        ((secondVar.getValue() instanceof Float) &&
          ((firstVar.getValue() instanceof Float) ||
            (firstVar.getValue() instanceof Integer) ||
            (firstVar.getValue() instanceof Long))))
    {
      bool = true;
    }

    return bool;
  }

  protected boolean toLong(ScriptVariable firstVar, ScriptVariable secondVar)
  {
    ensureValidParameter(firstVar);
    ensureValidParameter(secondVar);
    boolean bool = false;

    // True when one value is a Long and the other is an Integer or a Long, while two Integers do
    // not count here.
    if (((firstVar.getValue() instanceof Long) &&
          ((secondVar.getValue() instanceof Integer) ||
            (secondVar.getValue() instanceof Long))) ||
        ((secondVar.getValue() instanceof Long) &&
          ((firstVar.getValue() instanceof Integer) ||
            (firstVar.getValue() instanceof Long))))
    {
      bool = true;
    }

    return bool;
  }

  protected boolean toInteger(ScriptVariable firstVar, ScriptVariable secondVar)
  {
    ensureValidParameter(firstVar);
    ensureValidParameter(secondVar);
    boolean bool = false;

    if ((firstVar.getValue() instanceof Integer &&
        (secondVar.getValue() instanceof Integer)))
    {
      bool = true;
    }

    return bool;
  }

  protected ScriptVariable toNumeric(ScriptVariable anyVar)
  {
    ScriptVariable newVar = anyVar;

    // Values that are not strings, null among them, come back as the same variable unchanged.
    if (anyVar.getValue() instanceof String)
    {
      newVar = toNumeric(anyVar.getName(), anyVar.getValueString());
    }

    return newVar;
  }

  private ScriptVariable toNumeric(String name, String value)
  {
    Number newValue = null;
    ScriptVariable newScriptVariable = null;
    String strOperand = value.trim();

    try
    {
      // Long is tried first, so "42" becomes a Long and never an Integer, while "4.2" fails here
      // and becomes a Float below.
      newValue = new Long(Long.parseLong(strOperand.trim()));
    }
    catch (NumberFormatException nfe)
    {
      //noop
    }

    if (newValue == null)
    {
      try
      {
        newValue = new Float(Float.parseFloat(strOperand.trim()));
      }
      catch (NumberFormatException nfe1)
      {
        //noop
      }
    }

    if (newValue != null)
    {
      newScriptVariable = new ScriptVariable(name, newValue);
    }

    // Null when the text parses as neither number, such as "abc", so callers must check the
    // result.
    return newScriptVariable;
  }
}
