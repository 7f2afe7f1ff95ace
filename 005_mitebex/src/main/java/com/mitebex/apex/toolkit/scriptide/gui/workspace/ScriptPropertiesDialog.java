package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.DuplicatePolicy;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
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
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * A dialog for editing information about a script.
 * <p/>
 * Invariants:<br>
 * none
 */
public class ScriptPropertiesDialog extends PropertiesDialog {

  /**
   * Default serialization value.
   */
  private static final long serialVersionUID = 616159420918969209L;
  /**
   * A text field for name entry.
   */
  private JTextField nameField;
  /**
   * A text field for the script location.
   */
  private JTextField pathField;
  /**
   * A text field for displaying the last modified time.
   */
  private JTextField lastModifiedField;
  /**
   * A text field for editing the notes.
   */
  private JTextArea notesField;
  /**
   * The script being edited.
   */
  private WSScript script;
  /**
   * The workspace model.
   */
  private WorkspaceModel ws;

  /**
   * The encoded string table, decoded once at class load.
   */
  private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")
  };

  /**
   * The join point passed to the exception logging advice.
   */
  private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

  static {
    try {
      Factory factory = new Factory(STRINGS[7], Class.forName(STRINGS[8]));
      ajc$tjp_0 = factory.makeESJP(decode(""),
          factory.makeMethodSig("", decode(""), STRINGS[8], "", "",
              decode(""), decode("")), 157);
    } catch (ClassNotFoundException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Creates a new ScriptPropertiesDialog.
   *
   * @param parent The parent component for this dialog.
   *               Cannot be <code>null</code>.
   */
  public ScriptPropertiesDialog(Component parent) {
    super(parent);
    // No precondition assertions.  There should be no Exceptions.

    GridBagLayout gbl = new GridBagLayout();
    JPanel panel = new JPanel(gbl);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.fill = GridBagConstraints.NONE;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.weightx = 0;
    gbc.weighty = 0;
    JLabel nameLabel = new JLabel(
        Localization.getLabel(STRINGS[2]));
    gbl.setConstraints(nameLabel, gbc);
    panel.add(nameLabel);
    ++gbc.gridy;

    JLabel pathLabel = new JLabel(
        Localization.getLabel(STRINGS[5]));
    gbl.setConstraints(pathLabel, gbc);
    panel.add(pathLabel);
    ++gbc.gridy;

    JLabel lastModifiedLabel = new JLabel(Localization.getLabel(
        STRINGS[3]));
    gbl.setConstraints(lastModifiedLabel, gbc);
    panel.add(lastModifiedLabel);
    ++gbc.gridy;

    JLabel notesLabel = new JLabel(Localization.getLabel(
        STRINGS[6]));
    gbl.setConstraints(notesLabel, gbc);
    panel.add(notesLabel);

    gbc.gridx = 1;
    gbc.gridy = 0;
    /*
     * No need to specify gbc.gridwidth = 1 and gbc.gridheight = 1
     * again.
     */
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    nameField = new JTextField();
    gbl.setConstraints(nameField, gbc);
    panel.add(nameField);
    ++gbc.gridy;

    pathField = new JTextField();
    pathField.setEditable(false);
    gbl.setConstraints(pathField, gbc);
    panel.add(pathField);
    ++gbc.gridy;

    lastModifiedField = new JTextField();
    lastModifiedField.setEditable(false);
    gbl.setConstraints(lastModifiedField, gbc);
    panel.add(lastModifiedField);
    ++gbc.gridy;

    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1;
    notesField = new JTextArea();
    JScrollPane notesScrollPane = new JScrollPane(notesField,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
    gbl.setConstraints(notesScrollPane, gbc);
    panel.add(notesScrollPane);

    buildGUI(Localization.getLabel(STRINGS[4]), panel);

  }

  /**
   * Sets the script being edited and the workspace model.
   *
   * @param script A <code>WSScript</code>.  Cannot be <code>null</code>.
   * @param ws     The <code>WorkspaceModel</code> that <code>script</code>
   *               is contained in.  Cannot be <code>null</code>.
   */
  public void setScript(WSScript script, WorkspaceModel ws) {
    Validator.nonnull(script);
    Validator.nonnull(ws);

    this.script = script;
    this.ws = ws;
    nameField.setText(script.getName());
    pathField.setText(script.getCodePath().getAbsolutePath());
    lastModifiedField.setText(Settings.getTimestampFormat()
        .format(new Date(script.getCodePath().lastModified())));
    notesField.setText(script.getNotes());

  }

  // See PropertiesDialog.updateFromDialog().
  @Override
  protected void updateFromDialog() throws InvalidPropertiesException {
    if (script == null) {
      throw StandardExceptions.newInstance(IllegalStateException.class,
          STRINGS[1]);
    }
    if (ws == null) {
      throw StandardExceptions.newInstance(IllegalStateException.class,
          STRINGS[0]);
    }

    try {
      ws.update(script, nameField.getText(), notesField.getText(),
          script.getLastValidated(), DuplicatePolicy.error);
    } catch (IllegalArgumentException e) {
      ExceptionLogging.aspectOf()
          .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      throw new InvalidPropertiesException(e.getMessage());
    }
  }

  /**
   * Decodes an entry of the string table.
   *
   * @param encoded The encoded text.
   * @return The decoded, interned text.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    // A single character gets an extra mask.
    if (chars.length == 1) {
      chars[0] ^= 0x77;
    }
    for (int i = 0; i < chars.length; i++) {
      chars[i] ^= mask(i);
    }
    return new String(chars).intern();
  }

  /**
   * Returns the mask for a character position.
   *
   * @param index The character position.
   * @return The mask value.
   */
  private static int mask(int index) {
    switch (index % 5) {
      case 0:
        return 28;
      case 1:
        return 62;
      case 2:
        return 27;
      case 3:
        return 110;
      default:
        return 119;
    }
  }

}
