/*
 * Computes the remainder of the first script variable's value divided by the second's, returning
 * an Integer, Long or Float from the first inherited toInteger, toLong or toFloat test that
 * accepts both operands. Two null values give Integer 0, and a single null returns the other value
 * without conversion. A failed toNumeric, or a pair that no test accepts, raises
 * FailedToParseScriptException. Exceptions inside the remainder become zero of the chosen type.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesMod extends VariableMathBase
{
   public Object operate (ScriptVariable firstVar, ScriptVariable secondVar) throws FailedToParseScriptException
   {
      Object objRet = null;
      
      ensureValidParameter (firstVar);
      ensureValidParameter (secondVar);
      
      // What are the values passed in?
      if ((firstVar.getValue () == null) && (secondVar.getValue () == null))
      {
         // Return a new integer 0
         objRet = new Integer (0);
      }
      else if ((firstVar.getValue () != null) && (secondVar.getValue () == null))
      {
         objRet = firstVar.getValue ();
      }
      else if ((firstVar.getValue () == null) && (secondVar.getValue () != null))
      {
         // The lone value comes back unconverted, so null % 5 returns 5 rather than a remainder.
         objRet = secondVar.getValue ();
      }
      else
      {
         ScriptVariable numFirstVar = toNumeric (firstVar);
         ScriptVariable numSecondVar = toNumeric (secondVar);
         
         // At this point, we know that the variables have values.
         if ((numFirstVar == null) || (numSecondVar == null))
            throw new FailedToParseScriptException (logString (LogMessages.OPERATION_ERROR, new Object[] {""}));
               
            if (toInteger (numFirstVar, numSecondVar) == true)
            {
               try 
               {
                  // Java's remainder takes the dividend's sign, so 7 % 3 is 1 and -7 % 3 is -1; a
                  // zero divisor throws ArithmeticException, which is caught below to give 0.
                  objRet = new Integer (numFirstVar.toInteger ().intValue () % numSecondVar.toInteger ().intValue ());
               } 
               catch (Exception e)
               {
                  objRet = new Integer (0);
               }
            }
            else if (toLong (numFirstVar, numSecondVar) == true)
            {
               try 
               {
                  // A long remainder by zero also throws ArithmeticException, which becomes Long
                  // 0.
                  objRet = new Long (numFirstVar.toLong ().longValue () % numSecondVar.toLong ().longValue ());
               }
               catch (Exception e)
               {
                  
                  objRet = new Long (0);
               }
            }
            else if (toFloat (numFirstVar, numSecondVar) == true)
            {
               try
               {
                  // The remainder is taken on the float values
                  Float firstFloat = numFirstVar.toFloat ();
                  Float secondFloat = numSecondVar.toFloat ();
                  
                  // Float remainder never throws: 7.5 % 2 is 1.5, and a zero divisor gives NaN
                  // instead of reaching the catch.
                  objRet = new Float (firstFloat.floatValue () % secondFloat.floatValue ());
               }
               catch (Exception e)
               {
                  objRet = new Float (0);
               }
            }
            else
            {
               
               throw new FailedToParseScriptException (logString (LogMessages.OPERATION_ERROR, new Object[] {""}));
            }
      }
      
      return objRet;
   }
}
