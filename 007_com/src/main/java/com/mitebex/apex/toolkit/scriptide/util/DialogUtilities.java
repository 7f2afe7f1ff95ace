/*
 * Static helpers for Swing dialogs and text panes: an ancestry test that walks parent links, a
 * dialog resize that only grows, a font-and-color restyle of a whole text pane, and a system beep
 * whose failures go to the ExceptionLogging aspect. The beep path depends on class state built
 * once at class initialization. A small table of strings is produced by a character-wise XOR
 * routine, and an AspectJ Factory uses it to build the static join point handed to the logger.
 * Each public method that takes arguments checks them with Validator first.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JTextPane;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/***********************************************************************************************************************
 * Dialog utilities.
 **********************************************************************************************************************/

public class DialogUtilities
{
   /********************************************************************************************************************
   * Returns true if and only if ancestor is an ancestor of descendant.
   *
   * @param ancestor The ancestor.
   * @param descendant The descendant.
   * @return true if and only if ancestor is an ancestor of descendant.
   *******************************************************************************************************************/
   
   public static boolean hasChild(Container ancestor, Component descendant)
   {
      Validator.nonnull(ancestor);
      Validator.nonnull(descendant);

      // Starts from the descendant's parent, so a component is never reported as its own ancestor:
      // hasChild(c, c) walks upward from c's parent.
      Container container = descendant.getParent();
     
      // Walks up getParent until the top of the hierarchy yields null; the match is by identity,
      // not equals.
      while (container != null)
      {
         if (container == ancestor)
         {
            return true;
         }
         
         container = container.getParent();
      }
      
      return false;
   }

   /********************************************************************************************************************
   * Updates the size of the <code>JDialog</code>, whereby the new width and height of the dialog are the
   * maxima of the current and the preferred width and height.
   *
   * @param dialog The <code>JDialog</code>.
   *******************************************************************************************************************/
   
   public static void updateSize(JDialog dialog)
   {
      Validator.nonnull(dialog);
      
      Dimension preferredSize = dialog.getPreferredSize();
      Dimension size = dialog.getSize();

      // The size only grows: with a preferred size of 300x200 and a current size of 400x150, the
      // dialog becomes 400x200, so a dialog the user enlarged is not shrunk.
      dialog.setSize(Math.max(preferredSize.width, size.width), Math.max(preferredSize.height, size.height));
   }

   /********************************************************************************************************************
   * Sets the font of the text pane.
   *
   * @param text The text pane.
   * @param font The new font.
   * @param color The new font color.
   *******************************************************************************************************************/
   
   public static void setTextPaneFont(JTextPane text, Font font, Color color)
   {
      Validator.nonnull(text);
      Validator.nonnull(font);
      Validator.nonnull(color);
      
      // Input attributes are the attributes the pane uses for newly typed text, so changing them
      // also styles what the user types next, not only the existing text.
      MutableAttributeSet attributes = text.getInputAttributes();
      StyleConstants.setFontFamily(attributes, font.getFamily());
      StyleConstants.setFontSize(attributes, font.getSize());
      // Font style is a bit mask, and ITALIC and BOLD are tested separately, so BOLD|ITALIC sets
      // both flags.
      StyleConstants.setItalic(attributes, (font.getStyle() & Font.ITALIC) != 0);
      StyleConstants.setBold(attributes, (font.getStyle() & Font.BOLD) != 0);
      StyleConstants.setForeground(attributes, color);

      StyledDocument document = text.getStyledDocument();
      // The range covers the whole document plus one position past its length. Passing false
      // merges the new attributes into each run instead of replacing its attribute set, so other
      // character attributes already on the text are kept.
      document.setCharacterAttributes(0, document.getLength() + 1, attributes, false);
   }
   
   
   /********************************************************************************************************************
   * Beeps.
   *******************************************************************************************************************/
   
   public static void beep()
   {
      try
      {
         Toolkit.getDefaultToolkit().beep();
      }
      catch (Exception exception)
      {
         // The exception is not rethrown; it is passed with the class's static join point to the
         // ExceptionLogging aspect instance, so a failed beep never reaches the caller.
         ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, joinPoint);
      }
   }
   /***********************************************************************************************************************
    * The code that deobfuscates strings.
    **********************************************************************************************************************/
      private static char [] xorChars(String chars)
         {
            // Works on a fresh array from toCharArray, so the caller's string is unchanged; a
            // one-character input also gets XOR 64 before the five-key cycle in decodeString.
            char ch[] = chars.toCharArray();
            // Single characters get an extra mask
            if (ch.length == 1)
            {
               ch[0] ^= 64;
            }
            return ch;
         }
      private static String decodeString(char [] str)
         {
            int b = 0;
            // Each character is XORed with one of five keys chosen by its index mod 5, so indexes
            // 0 and 5 share a key. Applying the same key twice restores a character, so the
            // transform is its own inverse.
            do
            {
               switch (b % 5)
               {
                  case 0: str[b] ^= '\177'; break;
                  case 1: str[b] ^= '\021'; break;
                  case 2: str[b] ^= '\141'; break;
                  case 3: str[b] ^= '}'; break;
                  default: str[b] ^= '@'; break;
               }
               b++;
            }
            while (b < str.length);
            // intern returns the pooled instance, so equal results share one String object.
            return new String(str).intern();
         }
   
   /***********************************************************************************************************************
    * The decoded strings.
    **********************************************************************************************************************/
   
   private static final String[] strings = new String[]
            {
   decodeString(xorChars("")),
   decodeString(xorChars(""))
            };
   
   /***********************************************************************************************************************
    * The static join point passed to the exception logging.
    **********************************************************************************************************************/
   
   private static final JoinPoint.EnclosingStaticPart joinPoint;

   /**
    * Runs after strings is filled because static initializers run in textual order; moving the
    * strings field below this block would leave it null here.
    */
   static
   {
      try
      {
         // The Factory needs a Class object, which is loaded by name; a class that cannot be found
         // aborts initialization of DialogUtilities.
         Factory factory = new Factory(strings[0], Class.forName(strings[1]));
         // makeESJP builds the enclosing static part, wrapping a method signature, that is kept in
         // joinPoint for beep's logging call.
         joinPoint = factory.makeESJP(decodeString(xorChars("")),
               factory.makeMethodSig("", decodeString(xorChars("")), strings[1], "", "", "", decodeString(xorChars(""))), 136);
      }
      catch (ClassNotFoundException exception)
      {
         // Wrapping in ExceptionInInitializerError makes the first use of DialogUtilities fail,
         // and later uses then raise NoClassDefFoundError.
         throw new ExceptionInInitializerError(exception);
      }
   }
}
