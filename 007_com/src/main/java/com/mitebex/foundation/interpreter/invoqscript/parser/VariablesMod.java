package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

public class VariablesMod extends VariableMathBase
{
   public Object operate (ScriptVariable var1, ScriptVariable var2) throws FailedToParseScriptException
   {
      Object objRet = null;
      
      ensureValidParameter (var1);
      ensureValidParameter (var2);
      
      // What are the values passed in?
      if ((var1.getValue () == null) && (var2.getValue () == null))
      {
         // Return a new integer 0
         objRet = new Integer (0);
      }
      else if ((var1.getValue () != null) && (var2.getValue () == null))
      {
         objRet = var1.getValue ();
      }
      else if ((var1.getValue () == null) && (var2.getValue () != null))
      {
         objRet = var2.getValue ();
      }
      else
      {
         ScriptVariable v1 = toNumeric (var1);
         ScriptVariable v2 = toNumeric (var2);
         
         // At this point, we know that the variables have values.
         if ((v1 == null) || (v2 == null))
            throw new FailedToParseScriptException (logString (LogMessages.OPERATION_ERROR, new Object[] {""}));
               
            if (toInteger (v1, v2) == true)
            {
               try 
               {
                  objRet = new Integer (v1.toInteger ().intValue () % v2.toInteger ().intValue ());
               } 
               catch (Exception e)
               {
                  objRet = new Integer (0);
               }
            }
            else if (toLong (v1, v2) == true)
            {
               try 
               {
                  objRet = new Long (v1.toLong ().longValue () % v2.toLong ().longValue ());
               }
               catch (Exception e)
               {
                  
                  objRet = new Long (0);
               }
            }
            else if (toFloat (v1, v2) == true)
            {
               try
               {
                  // The remainder is taken on the long values
                  Long l1 = v1.toLong ();
                  Long l2 = v2.toLong ();
                  
                  objRet = new Float (l1.longValue () % l2.longValue ());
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
