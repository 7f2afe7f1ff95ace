/*
 * Provides a modal dialog in which the user picks one organization name from a combo box inside an
 * OK/Cancel JOptionPane. The constructor stacks two labels, a spacer, the combo and a second
 * spacer in one GridBag column, and then buildGUI wraps that panel in the option pane. Close
 * handling goes to a window listener, and OK handling goes to the property listener, which reaches
 * the pane through getOptionPane. Callers must call setOrganizations before the user presses OK,
 * because updateFromDialog throws when either the set or the workspace is missing. After the
 * dialog closes, getSelection reports the chosen name.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.InvalidPropertiesException;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class OrganizationDialog extends JDialog
{
   private static final long serialVersionUID = -5392038129791839997L;
   
   private Component parent;
   private JOptionPane optionPane;
   private JComboBox statusCombo;
   private WorkspaceModel ws;
   private Set<String> organizations;
   
   // Encoded string constants
   private static final String[] strings = {
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString(""),
      decodeString("")
   };
   
   public OrganizationDialog(Component parent)
   {
      // The owner is the frame that contains parent, and true makes the dialog modal, so
      // setVisible(true) blocks until the dialog is hidden.
      super(JOptionPane.getFrameForComponent(parent), true);
      this.parent = parent;
      
      GridBagLayout layout = new GridBagLayout();
      JPanel buttonPanel = new JPanel(layout);
      GridBagConstraints c = new GridBagConstraints();
      // One constraints object is reused for every row, which works because
      // GridBagLayout.setConstraints stores a copy of it.
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 1;
      c.gridheight = 1;
      c.fill = GridBagConstraints.CENTER;
      c.ipadx = 0;
      c.ipady = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.weightx = 0;
      c.weighty = 0;
      
      JLabel label = new JLabel(Localization.getLabel(strings[1]),
            SwingConstants.CENTER);
      layout.setConstraints(label, c);
      buttonPanel.add(label);
      
      c.gridy = 1;
      
      label = new JLabel(Localization.getLabel(strings[2]),
            SwingConstants.CENTER);
      layout.setConstraints(label, c);
      buttonPanel.add(label);
      
      c.gridy = 2;
      
      // The blank labels in rows 2 and 4 act as spacers above and below the combo.
      label = new JLabel(" ",
            SwingConstants.CENTER);
      layout.setConstraints(label, c);
      buttonPanel.add(label);
      
      c.gridy = 3;
      
      statusCombo = new JComboBox();
      layout.setConstraints(statusCombo, c);
      buttonPanel.add(statusCombo);
      
      c.gridy = 4;
      
      label = new JLabel(" ",
            SwingConstants.CENTER);
      layout.setConstraints(label, c);
      buttonPanel.add(label);
      
      buildGUI(Localization.getLabel(strings[0]), buttonPanel);
   }
   
   protected void buildGUI(String title, JComponent buttonPanel)
   {
      // optionPane is assigned before the listener is added because the listener reads it through
      // getOptionPane.
      optionPane = new JOptionPane(buttonPanel,
            JOptionPane.PLAIN_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION);
      setContentPane(optionPane);
      
      optionPane.addPropertyChangeListener(new OrganizationDialog$1(this));
      
      // The window's close button does nothing by itself, so closing is left entirely to the
      // window listener added next.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      addWindowListener(new OrganizationDialog$2(this));
      
      setTitle(title);
      
      pack();
      // Centering is done after pack so that the final size is already known.
      setLocationRelativeTo(parent);
   }
   
   /**
    * Only checks that setOrganizations has run, throwing an IllegalStateException-type error when
    * the set or the workspace is still null.
    */
   protected void updateFromDialog() throws InvalidPropertiesException
   {
      if (organizations == null)
      {
         throw StandardExceptions.newInstance(IllegalStateException.class,
               strings[4]);
      }
      if (ws == null)
      {
         throw StandardExceptions.newInstance(IllegalStateException.class,
               strings[3]);
      }
   }
   
   /**
    * Keeps references to the given set and workspace and appends each name in the set's iteration
    * order. Nothing is cleared first, so a second call adds the names again.
    */
   public void setOrganizations(Set<String> organizations, WorkspaceModel ws)
   {
      Validator.nonnull(organizations);
      Validator.nonnull(ws);
      
      this.organizations = organizations;
      this.ws = ws;
      
      for (String organization : organizations)
      {
         statusCombo.addItem(organization);
      }
   }
   
   /**
    * Returns null unless the pane's value is OK_OPTION, for example after Cancel (value 2).
    * Otherwise it returns the selected combo item.
    */
   public String getSelection()
   {
      Object val = optionPane.getValue();
      
      if ((val == null) || (((Integer)val).intValue() != JOptionPane.OK_OPTION))
      {
         return null;
      }
      
      return (String)statusCombo.getSelectedItem();
   }
   
   /**
    * Gives the listener in the same package access to the private option pane.
    */
   static JOptionPane getOptionPane(OrganizationDialog dialog)
   {
      return dialog.optionPane;
   }
   
   /**
    * XORs each character with one of 91, 52, 112, 4 or 77, chosen by index mod 5, for example
    * index 8 gives 8 % 5 = 3 and key 4. The result is interned.
    */
   private static String decodeString(String s)
   {
      char[] ca = s.toCharArray();
      for (int i = 0; i < ca.length; i++)
      {
         int rotValue;
         switch (i % 5)
         {
         case 0:
            rotValue = 91;
            break;
         case 1:
            rotValue = 52;
            break;
         case 2:
            rotValue = 112;
            break;
         case 3:
            rotValue = 4;
            break;
         default:
            rotValue = 77;
         }
         ca[i] = (char)(ca[i] ^ rotValue);
      }
      return new String(ca).intern();
   }
}
