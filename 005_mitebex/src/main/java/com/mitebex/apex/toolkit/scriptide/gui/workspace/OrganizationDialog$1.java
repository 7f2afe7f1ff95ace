/*
 * Reacts to property changes on an OrganizationDialog's option pane, acting only on the one
 * property name held in strings[0]. An OK choice runs the owner's updateFromDialog and then hides
 * the dialog, and any other chosen value hides it at once. If the update throws
 * InvalidPropertiesException, the error is logged through the ExceptionLogging aspect and shown to
 * the user, and the pane's value is reset so the dialog stays open. The static initializer builds
 * the join point that the logging call needs, so class loading fails if it cannot be built.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.gui.InvalidPropertiesException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class OrganizationDialog$1 implements PropertyChangeListener
{
   OrganizationDialog$1(OrganizationDialog className)
   {
      this.owner = className;
   }

   public void propertyChange(PropertyChangeEvent e)
   {
      String prop = e.getPropertyName();
      
      if (prop.equals(strings[0]))
      {
         // Resetting the value at the end of the catch block fires this listener again with
         // UNINITIALIZED_VALUE, so that event must be ignored here.
         if (OrganizationDialog.getOptionPane(owner).getValue() == JOptionPane.UNINITIALIZED_VALUE)
         {
            return;
         }
         // The cast assumes the pane's value is an Integer such as OK_OPTION (0) or CANCEL_OPTION
         // (2).
         if (((Integer)OrganizationDialog.getOptionPane(owner).getValue()).intValue() == JOptionPane.OK_OPTION)
         {
            try
            {
               owner.updateFromDialog();
               // The dialog is hidden only after the update succeeds, so a failed update leaves it
               // open for correction.
               owner.setVisible(false);
            }
            catch (InvalidPropertiesException ipx)
            {
               ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ipx, joinPoint);
               ErrorHandler.nonfatalInform(owner.getParent(), ipx);
               // Property changes fire only when the value actually changes, so without this reset
               // a second OK click would go unnoticed.
               OrganizationDialog.getOptionPane(owner).setValue(JOptionPane.UNINITIALIZED_VALUE);
            }
         }
         else
         {
            owner.setVisible(false);
         }
      }
   }
   
   /**
    * The dialog whose option pane is read and whose methods are called by this listener.
    */
   final OrganizationDialog owner;
   
   // Encoded string constants
   private static final String[] strings = {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
   };
   
   // Join point used by the exception logging aspect
   private static final JoinPoint.EnclosingStaticPart joinPoint;
   
   static
   {
      try
      {
         Factory factory = new Factory(strings[2], Class.forName(strings[1]));
         joinPoint = factory.makeESJP(decodeString(decodeChars("")),
               factory.makeMethodSig("",
                     decodeString(decodeChars("")),
                     strings[1],
                     decodeString(decodeChars("")),
                     decodeString(decodeChars("")),
                     "",
                     decodeString(decodeChars(""))),
               114);
      }
      catch (Throwable x)
      {
         // Writing throw here lets the compiler treat the final joinPoint as definitely assigned
         // on every path.
         throw sneakyThrow(x);
      }
   }
   
   /**
    * Strings of length 0 or of 2 or more come back unchanged, and only a single character is XORed
    * with 21.
    */
   private static char[] decodeChars(String s)
   {
      char[] ca = s.toCharArray();
      if (ca.length >= 2)
      {
         return ca;
      }
      else if (ca.length == 0)
      {
         return ca;
      }
      else
      {
         ca[0] ^= 21;
         return ca;
      }
   }
   
   /**
    * XORs each char in place with a key chosen by index mod 5, for example index 6 gives 6 % 5 = 1
    * and key 7. The result is interned so that equal strings share one instance.
    */
   private static String decodeString(char[] ca)
   {
      for (int i = 0; i < ca.length; i++)
      {
         int rotValue;
         switch (i % 5)
         {
         case 0:
            rotValue = 79;
            break;
         case 1:
            rotValue = 7;
            break;
         case 2:
            rotValue = 22;
            break;
         case 3:
            rotValue = 3;
            break;
         default:
            rotValue = 21;
         }
         ca[i] = (char)(ca[i] ^ rotValue);
      }
      
      return new String(ca).intern();
   }
   
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
   {
      throw (T)t;
   }
}
