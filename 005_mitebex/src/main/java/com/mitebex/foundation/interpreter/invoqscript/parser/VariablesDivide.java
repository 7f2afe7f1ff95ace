/*
 * Computes the remainder of one script variable divided by another for the script interpreter.
 * operate first handles operands that have no value, then converts both through the inherited
 * toNumeric helper and uses Integer, Long or Float remainder, checked in that order. Any exception
 * from the arithmetic goes to ExceptionLogging with the join point built once in the static
 * initializer, and a zero of the chosen type is returned in its place.
 */
package com.mitebex.foundation.interpreter.invoqscript.parser;

import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.ExceptionLogging;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VariablesDivide extends VariableMathBase {

   /**
    * Decoded constants, set once during class initialization: index 0 names the class loaded for
    * the join-point factory and index 1 is the factory's source name.
    */
   private static final String[] STRINGS;
   /**
    * Static join-point description passed along with every caught arithmetic exception to the
    * exception-logging advice.
    */
   private static final JoinPoint.EnclosingStaticPart joinPoint;

   // Decodes an obfuscated string constant by XOR-ing each char with a rotating key.
   private static String decrypt(char[] array) {
      // The array is overwritten in place, and the key repeats every five characters, so index 7
      // uses the same key as index 2.
      for(int i = 0; i < array.length; ++i) {
         char c = array[i];
         int key;
         switch(i % 5) {
         case 0:
            key = 13;
            break;
         case 1:
            key = 99;
            break;
         case 2:
            key = 18;
            break;
         case 3:
            key = 103;
            break;
         default:
            key = 72;
         }

         array[i] = (char)(c ^ key);
      }

      return new String(array).intern();
   }

   // Single-char strings get their first char XOR-ed with an extra key before decrypting.
   private static char[] xorChars(String s) {
      char[] chars = s.toCharArray();
      // Strings of two or more characters are returned unchanged here.
      if(chars.length < 2) {
         chars[0] ^= 0x48;
      }

      return chars;
   }

   static {
      // Any failure while decoding, loading the class or building the join point is rethrown
      // unchecked, so the class fails to initialize and its final fields are never left unset.
      try {
         String[] strings = new String[2];
         strings[0] = decrypt(xorChars(""));
         strings[1] = decrypt(xorChars(""));
         STRINGS = strings;
         Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
         joinPoint = factory.makeESJP(decrypt(xorChars("")),
               factory.makeMethodSig("", decrypt(xorChars("")), STRINGS[0],
               decrypt(xorChars("")),
               decrypt(xorChars("")),
               decrypt(xorChars("")),
               decrypt(xorChars(""))), 52);
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   public VariablesDivide() {
   }

   /**
    * Returns an Integer, Long or Float quotient, or one operand's raw value when the other is
    * null; throws FailedToParseScriptException when an operand cannot be made numeric or no
    * numeric type fits both.
    */
   public Object operate(ScriptVariable left, ScriptVariable right) throws FailedToParseScriptException {
      this.ensureValidParameter(left);
      this.ensureValidParameter(right);
      Object obj = null;
      // Both null gives Integer 0; exactly one null returns the other operand's value unchanged,
      // with no division or conversion.
      if(left.getValue() == null && right.getValue() == null) {
         obj = new Integer(0);
      } else if(left.getValue() != null && right.getValue() == null) {
         obj = left.getValue();
      } else if(left.getValue() == null && right.getValue() != null) {
         obj = right.getValue();
      } else {
         // The converted variables replace the arguments; toNumeric may return null, which the
         // check below rejects.
         left = this.toNumeric(left);
         right = this.toNumeric(right);
         if(left != null && right != null) {
            // Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3; a zero
            // divisor throws ArithmeticException, which the catch turns into 0.
            if(this.toInteger(left, right)) {
               try {
                  obj = new Integer(left.toInteger().intValue() / right.toInteger().intValue());
               } catch (Exception e) {
                  // Hands the exception and the shared join point to the ExceptionLogging aspect's
                  // before-advice, then falls back to 0.
                  ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
                  obj = new Integer(0);
               }
            } else if(this.toLong(left, right)) {
               try {
                  // Long division follows the same truncation and zero-divisor handling, giving
                  // Long 0 on failure.
                  obj = new Long(left.toLong().longValue() / right.toLong().longValue());
               } catch (Exception e) {
                  ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
                  obj = new Long(0L);
               }
            } else {
               // With no Integer, Long or Float form that fits both operands, the operation is
               // rejected.
               if(!this.toFloat(left, right)) {
                  throw new FailedToParseScriptException(this.logString(LogMessages.OPERATION_ERROR, new Object[]{""}));
               }

               try {
                  // Float division does not throw on a zero divisor: 1 / 0 gives Infinity and 0 /
                  // 0 gives NaN, and these are returned rather than 0.
                  obj = new Float(left.toFloat().floatValue() / right.toFloat().floatValue());
               } catch (Exception e) {
                  ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
                  obj = new Float(0.0F);
               }
            }
         } else {
            // Reached when toNumeric returned null for either operand.
            throw new FailedToParseScriptException(this.logString(LogMessages.OPERATION_ERROR, new Object[]{""}));
         }
      }

      return obj;
   }

   /**
    * The cast to T has no runtime check, so any Throwable, checked or not, propagates without
    * being declared; the RuntimeException return type lets callers write throw sneakyThrow(t) so
    * Java treats that path as ending.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
