/*
 * Provides a dialog that edits a workspace script package's name, type and description. The
 * constructor lays out a labels column and a fields column in a GridBag and hands the panel to
 * buildGUI. setPackage must be called first: it stores the package and workspace, fills the
 * fields, and allows the type to change only when the package has no children. updateFromDialog
 * writes the field values back through ws.update. An IllegalArgumentException from that step is
 * logged through the ExceptionLogging aspect and rethrown as InvalidPropertiesException with the
 * same message.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.DuplicatePolicy;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.InvalidPropertiesException;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.log.ExceptionLogging;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class PackagePropertiesDialog extends PropertiesDialog
{
   private static final long serialVersionUID = 6068102594209934921L;
   
   private JTextField nameField;
   private JComboBox typeCombo;
   private JTextArea descriptionField;
   
   private WSScriptPackage pkg;
   private WorkspaceModel ws;
   
   public PackagePropertiesDialog(Component parent)
   {
      super(parent);
      
      GridBagLayout layout = new GridBagLayout();
      JPanel panel = new JPanel(layout);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      // The labels keep their natural size and stick to the top-left of their cells.
      c.fill = GridBagConstraints.NONE;
      c.ipadx = 0;
      c.ipady = 0;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weightx = 0;
      c.weighty = 0;
      
      JLabel label = new JLabel(Localization.getLabel(strings[1]));
      layout.setConstraints(label, c);
      panel.add(label);
      
      c.gridy = 1;
      
      label = new JLabel(Localization.getLabel(strings[2]));
      layout.setConstraints(label, c);
      panel.add(label);
      
      c.gridy = 2;
      
      label = new JLabel(Localization.getLabel(strings[0]));
      layout.setConstraints(label, c);
      panel.add(label);
      
      c.gridx = 1;
      c.gridy = 0;
      // The field column takes all extra width because of horizontal fill and weightx 1.
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      
      nameField = new JTextField();
      layout.setConstraints(nameField, c);
      panel.add(nameField);
      
      c.gridy = 1;
      
      typeCombo = new JComboBox();
      // Items are added in enum declaration order. updateFromDialog maps the selection back with
      // valueOf, so each toString must equal its constant's name().
      for (ScriptPackageType type : ScriptPackageType.values())
      {
         typeCombo.addItem(type.toString());
      }
      layout.setConstraints(typeCombo, c);
      panel.add(typeCombo);
      
      c.gridy = 2;
      // Only the description row also grows vertically, because it has both-way fill and weighty
      // 1.
      c.fill = GridBagConstraints.BOTH;
      c.weighty = 1;
      
      descriptionField = new JTextArea();
      JScrollPane descrScroll = new JScrollPane(descriptionField,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      layout.setConstraints(descrScroll, c);
      panel.add(descrScroll);
      
      buildGUI(Localization.getLabel(strings[3]), panel);
   }
   
   public void setPackage(WSScriptPackage pkg, WorkspaceModel ws)
   {
      Validator.nonnull(pkg);
      Validator.nonnull(ws);
      
      this.pkg = pkg;
      this.ws = ws;
      
      nameField.setText(pkg.getName());
      typeCombo.setSelectedItem(pkg.getType().toString());
      // The type can be changed only while the package has no children, that is when
      // getChildCount() is 0.
      typeCombo.setEnabled(pkg.getChildCount() == 0);
      descriptionField.setText(pkg.getDescription());
   }
   
   @Override
   protected void updateFromDialog() throws InvalidPropertiesException
   {
      if (pkg == null)
      {
         throw StandardExceptions.newInstance(IllegalStateException.class,
               strings[4]);
      }
      if (ws == null)
      {
         throw StandardExceptions.newInstance(IllegalStateException.class,
               strings[5]);
      }
      
      try
      {
         // Because valueOf runs inside the try, a selection with no matching constant also ends up
         // as InvalidPropertiesException.
         ws.update(pkg,
               nameField.getText(),
               ScriptPackageType.valueOf((String)typeCombo.getSelectedItem()),
               descriptionField.getText(),
               DuplicatePolicy.error);
      }
      catch (IllegalArgumentException iax)
      {
         ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(iax, joinPoint);
         throw new InvalidPropertiesException(iax.getMessage());
      }
   }
   
   // Encoded string constants
   private static final String[] strings = {
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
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
         Factory factory = new Factory(strings[6], Class.forName(strings[7]));
         joinPoint = factory.makeESJP(decodeString(decodeChars("")),
               factory.makeMethodSig("",
                     decodeString(decodeChars("")),
                     strings[7],
                     "",
                     "",
                     decodeString(decodeChars("")),
                     decodeString(decodeChars(""))),
               142);
      }
      catch (Throwable x)
      {
         // Writing throw here satisfies definite assignment of the final joinPoint, and any
         // failure aborts class initialization.
         throw sneakyThrow(x);
      }
   }
   
   /**
    * Only a one-character string changes, by XOR with 60, and every other length is returned as
    * is.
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
         ca[0] ^= 60;
         return ca;
      }
   }
   
   /**
    * XORs each char in place with 92, 53, 25, 51 or 60, chosen by index mod 5, for example index 4
    * gives key 60. The result is interned.
    */
   private static String decodeString(char[] ca)
   {
      for (int i = 0; i < ca.length; i++)
      {
         int rotValue;
         switch (i % 5)
         {
         case 0:
            rotValue = 92;
            break;
         case 1:
            rotValue = 53;
            break;
         case 2:
            rotValue = 25;
            break;
         case 3:
            rotValue = 51;
            break;
         default:
            rotValue = 60;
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
