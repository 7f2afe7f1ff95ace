/*
 * A properties dialog for editing one package version's label, status and notes. It lays the form
 * out on a two-column grid and hands it to the inherited buildGUI. setVersion must be called
 * first: it stores the version and workspace model and copies their values into the fields.
 * updateFromDialog sends the edited values back through WorkspaceModel.update with
 * DuplicatePolicy.error. It reports a rejected update as InvalidPropertiesException and a call
 * without a stored version or model as IllegalStateException.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.VersionStatusEnum;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.DuplicatePolicy;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.InvalidPropertiesException;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class VersionPropertiesDialog extends PropertiesDialog
{
   private static final String[] strs = { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
   
   private JTextField labelField;
   private JComboBox statusCombo;
   private JTextArea notesField;
   
   /**
    * Set only by setVersion; updateFromDialog refuses to run while either this or version is null.
    */
   private WorkspaceModel ws;
   private WSPackageVersion version;
   
   
   
   public VersionPropertiesDialog(Component parent)
   {
      super(parent);
      
      GridBagLayout gbl = new GridBagLayout();
      JPanel formPanel = new JPanel(gbl);
      // One constraints object is reused for every cell. GridBagLayout.setConstraints stores a
      // copy, so changing gridy or fill afterwards does not affect cells already added.
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.fill = GridBagConstraints.NONE;
      constraints.ipadx = 0;
      constraints.ipady = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.weightx = 0.0;
      constraints.weighty = 0.0;
      
      JLabel lbl_name = new JLabel(Localization.getLabel(strs[3]));
      gbl.setConstraints(lbl_name, constraints);
      formPanel.add(lbl_name);
      
      ++constraints.gridy;
      JLabel lbl_status = new JLabel(Localization.getLabel(strs[5]));
      gbl.setConstraints(lbl_status, constraints);
      formPanel.add(lbl_status);
      
      ++constraints.gridy;
      JLabel lbl_description = new JLabel(Localization.getLabel(strs[4]));
      gbl.setConstraints(lbl_description, constraints);
      formPanel.add(lbl_description);
      
      // The second column holds the editors. weightx 1.0 gives it all extra width, while the label
      // column keeps weight 0 and its natural size.
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1.0;
      labelField = new JTextField();
      gbl.setConstraints(labelField, constraints);
      formPanel.add(labelField);
      
      ++constraints.gridy;
      statusCombo = new JComboBox();
      // The combo holds the status strings, not status values. setVersion selects through
      // getString, and updateFromDialog converts back through getStatus, so both directions must
      // use the same strings.
      for (Enumeration strings = VersionStatusEnum.getStrings(); strings.hasMoreElements();)
      {
         statusCombo.addItem(strings.nextElement());
      }
      gbl.setConstraints(statusCombo, constraints);
      formPanel.add(statusCombo);
      
      ++constraints.gridy;
      // Only the notes row gets weighty 1.0 and fill BOTH, so it takes all spare height and width
      // when the dialog grows.
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weighty = 1.0;
      notesField = new JTextArea();
      JScrollPane scroller = new JScrollPane(notesField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
      gbl.setConstraints(scroller, constraints);
      formPanel.add(scroller);
      
      buildGUI(Localization.getLabel(strs[2]), formPanel);
   }
   
   
   
   public void setVersion(WSPackageVersion pkgVer, WorkspaceModel ws)
   {
      Validator.nonnull(pkgVer);
      Validator.nonnull(ws);
      
      this.version = pkgVer;
      this.ws = ws;
      // An unlabelled version shows an empty field rather than the text getVersion returns.
      if (!pkgVer.isUnlabelled())
      {
         labelField.setText(pkgVer.getVersion());
      }
      else
      {
         labelField.setText("");
      }
      statusCombo.setSelectedItem(VersionStatusEnum.getString(pkgVer.getStatus()));
      notesField.setText(pkgVer.getNotes());
   }
   
   
   
   protected void updateFromDialog() throws InvalidPropertiesException
   {
      if (version == null)
      {
         throw StandardExceptions.newInstance(IllegalStateException.class, strs[0]);
      }
      if (ws == null)
      {
         throw StandardExceptions.newInstance(IllegalStateException.class, strs[1]);
      }
      
      try
      {
         // The label text, mapped status and notes go to the model in one call.
         // DuplicatePolicy.error is passed on every update. An IllegalArgumentException from the
         // model becomes InvalidPropertiesException with the same message, so the dialog can
         // report it as bad input.
         ws.update(version, labelField.getText(), VersionStatusEnum.getStatus((String) statusCombo.getSelectedItem()), 
                                               notesField.getText(), DuplicatePolicy.error);
      }
      catch (IllegalArgumentException e)
      {
         throw new InvalidPropertiesException(e.getMessage());
      }
   }
   
   
   
   // Strings are stored XOR-encoded; single-character strings get an extra XOR step.
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      // Only a one-character string gets the extra 0x3c XOR. Combined with the index-0 key 90
      // (0x5A), its single character is XORed with 0x66 overall.
      if (chars.length == 1)
      {
         chars[0] ^= 0x3c;
      }
      for (int i = 0; i < chars.length; i++)
      {
         chars[i] = (char) (chars[i] ^ ((i % 5) == 0 ? 90 : ((i % 5) == 1 ? 85 : ((i % 5) == 2 ? 81 : ((i % 5) == 3 ? 53 : 60)))));
      }
      return new String(chars).intern();
   }
}
