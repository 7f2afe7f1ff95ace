/*
 * A modal yes/no error dialog that shows where a script sits in the workspace and the message of
 * an exception, then reports the user's answer. A caller builds it once, fills it with setScript
 * and setException, shows it with setVisible(true), and reads getResponse once it is hidden.
 * Showing clears the option pane's value. A Yes or No press, or closing the window (which sets
 * No), fires a property change that hides the dialog. getResponse then maps the pane's value onto
 * Response.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ValidationExceptionDialog extends JDialog
{
   private static final String[] strs = { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
                                          decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
   
   private static final long serialVersionUID = 9203878292082319118L;
   private JOptionPane optionPane;
   private JLabel locationLabel;
   private JTextArea exceptionArea;
   
   
   
   public ValidationExceptionDialog(Component parentComponent)
   {
      // The dialog is modal and owned by the parent's frame, so setVisible(true) blocks the caller
      // until the dialog is hidden.
      super(JOptionPane.getFrameForComponent(parentComponent), true);
      
      JPanel panel = new JPanel(new BorderLayout());
      
      // The label starts from the strs[2] pattern filled with strs[6], strs[5], strs[4] and
      // strs[8]; setScript later refills it from the same pattern with real values.
      locationLabel = new JLabel(StandardMessages.newInstance(strs[2], strs[6], strs[5], strs[4], strs[8]));
      panel.add(locationLabel, strs[9]);
      
      // The trace size gives the text area's rows (height) and columns (width), which sets the
      // preferred size that pack() uses.
      exceptionArea = new JTextArea(Settings.getExceptionTraceSize().height, 
                                    Settings.getExceptionTraceSize().width);
      exceptionArea.setEditable(false);
      panel.add(new JScrollPane(exceptionArea), strs[3]);
      
      panel.add(new JLabel(StandardMessages.newInstance(strs[7])), strs[10]);
      
      optionPane = new JOptionPane(panel, JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION);
      
      setContentPane(optionPane);
      
      // Closing from the title bar neither hides nor disposes the dialog directly. The listener
      // below records No instead, so the normal property-change path hides it and getResponse
      // reports no.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter()
      {
         public void windowClosing(WindowEvent we)
         {
            optionPane.setValue(JOptionPane.NO_OPTION);
         }
      });
      
      optionPane.addPropertyChangeListener(new PropertyChangeListener()
      {
         private static final String propertyName;
         
         // The property name is stored XOR-encoded.
         static 
         {
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
               chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 45 : ((i % 5) == 1 ? 38 : ((i % 5) == 2 ? 110 : ((i % 5) == 3 ? 74 : 35)))));
            }
            propertyName = new String(chars).intern();
         }
         
         public void propertyChange(PropertyChangeEvent e)
         {
            if (e.getPropertyName().equals(propertyName))
            {
               // setVisible(true) resets the value to UNINITIALIZED_VALUE, which also fires this
               // event. This check keeps that reset from hiding the dialog as it opens.
               if (optionPane.getValue() != JOptionPane.UNINITIALIZED_VALUE)
               {
                  setVisible(false);
               }
            }
         }
      });
      
      setTitle(StandardMessages.newInstance(strs[1]));
      pack();
      setLocationRelativeTo(parentComponent);
   }
   
   
   
   /**
    * The old answer is cleared before showing, so a reused dialog cannot report the previous run's
    * choice or close at once.
    */
   public void setVisible(boolean val)
   {
      if (val)
      {
         optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
      }
      super.setVisible(val);
   }
   
   
   
   /**
    * Call only after the dialog is hidden. The value must be an Integer for the cast. OK_OPTION
    * and YES_OPTION are both 0 in JOptionPane, so the Yes button maps to yes and 1 maps to no. Any
    * other integer raises IllegalStateException carrying the value.
    */
   public Response getResponse()
   {
      int val = (Integer) optionPane.getValue();
      switch (val)
      {
      case JOptionPane.OK_OPTION:  return Response.yes;
      case JOptionPane.NO_OPTION:  return Response.no;
      default: throw StandardExceptions.newInstance(IllegalStateException.class, strs[0], val);
      }
   }
   
   
   
   /**
    * Walks up three parent links, script to type to version to package, and rejects the script
    * with IllegalArgumentException if any link is null. A parent of another class fails the cast
    * with ClassCastException. The label then shows package name, version, type and script name.
    */
   public void setScript(WSScript script)
   {
      Validator.nonnull(script);
      
      WSScriptType scriptType = (WSScriptType) script.getParent();
      
      if (scriptType == null)
      {
         throw StandardExceptions.newInstance(IllegalArgumentException.class, strs[11]);
      }
      
      WSPackageVersion packageVersion = (WSPackageVersion) scriptType.getParent();
      
      if (packageVersion == null)
      {
         throw StandardExceptions.newInstance(IllegalArgumentException.class, strs[11]);
      }
      
      WSScriptPackage scriptPackage = (WSScriptPackage) packageVersion.getParent();
      
      if (scriptPackage == null)
      {
         throw StandardExceptions.newInstance(IllegalArgumentException.class, strs[11]);
      }
      
      locationLabel.setText(StandardMessages.newInstance(strs[2], scriptPackage.getName(), 
                                                         packageVersion.getVersion(), scriptType.getType().toString(), script.getName()));
   }
   
   
   
   public void setException(Exception exception)
   {
      Validator.nonnull(exception);
      
      // Only the exception's message is shown, not its stack trace.
      exceptionArea.setText(exception.getMessage());
   }
   
   
   
   // Strings are stored XOR-encoded with a repeating five-value key.
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++)
      {
         chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 42 : ((i % 5) == 1 ? 76 : ((i % 5) == 2 ? 72 : ((i % 5) == 3 ? 61 : 53)))));
      }
      return new String(chars).intern();
   }
}
