/*
 * Shows a workspace script's properties in a two-column grid form. Only the name and notes can be
 * edited; the code path and last-modified time are shown read-only. setScript must run first,
 * storing the script and workspace and filling the widgets. updateFromDialog writes the name and
 * notes back through WorkspaceModel.update and turns rejected input into
 * InvalidPropertiesException. All visible texts come from STRINGS by index, passed through
 * Localization.getLabel.
 */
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

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class ScriptPropertiesDialog extends PropertiesDialog {

    private static final long serialVersionUID = 616159420918969209L;

    // Texts are stored encoded and decoded once when the class is loaded.
    private static final String[] STRINGS = {
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))
    };

    private JTextField nameField;
    private JTextField pathField;
    private JTextField lastModifiedField;
    private JTextArea notesField;

    /**
     * Both fields stay null until setScript runs, and updateFromDialog refuses to work while
     * either is null.
     */
    private WSScript script;
    private WorkspaceModel ws;

    /**
     * One GridBagConstraints object is changed and reused for each widget;
     * GridBagLayout.setConstraints keeps a separate copy for each component.
     */
    public ScriptPropertiesDialog(Component parent) {
        super(parent);

        GridBagLayout layout = new GridBagLayout();
        JPanel mainPanel = new JPanel(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.fill = GridBagConstraints.NONE;

        constraints.ipadx = 0;
        constraints.ipady = 0;

        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 0;
        constraints.weighty = 0;

        // Labels go in rows 0 to 3 of column 0, with weightx 0 so the column stays at its
        // preferred width.
        JLabel nameLabel = new JLabel(Localization.getLabel(STRINGS[4]));
        layout.setConstraints(nameLabel, constraints);
        mainPanel.add(nameLabel);

        constraints.gridy++;
        JLabel pathLabel = new JLabel(Localization.getLabel(STRINGS[5]));
        layout.setConstraints(pathLabel, constraints);
        mainPanel.add(pathLabel);

        constraints.gridy++;
        JLabel lastModifiedLabel = new JLabel(Localization.getLabel(STRINGS[2]));
        layout.setConstraints(lastModifiedLabel, constraints);
        mainPanel.add(lastModifiedLabel);

        constraints.gridy++;
        JLabel notesLabel = new JLabel(Localization.getLabel(STRINGS[3]));
        layout.setConstraints(notesLabel, constraints);
        mainPanel.add(notesLabel);

        // Column 1 uses horizontal fill and weightx 1, so the value widgets stretch with the
        // dialog.
        constraints.gridx++;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        nameField = new JTextField();
        layout.setConstraints(nameField, constraints);
        mainPanel.add(nameField);

        constraints.gridy++;
        pathField = new JTextField();
        // The path and last-modified fields are read-only because updateFromDialog never reads
        // them back.
        pathField.setEditable(false);
        layout.setConstraints(pathField, constraints);
        mainPanel.add(pathField);

        constraints.gridy++;
        lastModifiedField = new JTextField();
        lastModifiedField.setEditable(false);
        layout.setConstraints(lastModifiedField, constraints);
        mainPanel.add(lastModifiedField);

        constraints.gridy++;
        // Only the notes row gets weighty 1 and BOTH fill, so it takes all extra height; its
        // horizontal scrollbar is always visible.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1;
        notesField = new JTextArea();
        JScrollPane descriptionScroll = new JScrollPane(notesField,
                                                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        layout.setConstraints(descriptionScroll, constraints);
        mainPanel.add(descriptionScroll);

        // Hands the dialog title and the finished panel to the PropertiesDialog base class.
        buildGUI(Localization.getLabel(STRINGS[6]), mainPanel);
    }

    /**
     * Throws through Validator if either argument is null, before any stored value or widget is
     * changed.
     */
    public void setScript(WSScript script, WorkspaceModel ws) {
        Validator.nonnull(script);
        Validator.nonnull(ws);
        this.script = script;
        this.ws = ws;
        nameField.setText(script.getName());
        pathField.setText(script.getCodePath().getAbsolutePath());
        // Reads the modification time of the script's code path, wraps it in a Date and formats it
        // with the timestamp format from Settings.
        lastModifiedField.setText(Settings.getTimestampFormat().format(new Date(script.getCodePath().lastModified())));
        notesField.setText(script.getNotes());
    }

    @Override
    protected void updateFromDialog() throws InvalidPropertiesException {
        // Guards against updateFromDialog being called before setScript.
        if (script == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[1]);
        }
        if (ws == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[0]);
        }

        try {
            // Passes back the script's own last-validated value, so only the name and notes
            // change. An IllegalArgumentException from the update becomes
            // InvalidPropertiesException with the same message.
            ws.update(script, nameField.getText(), notesField.getText(), script.getLastValidated(),
                      DuplicatePolicy.error);
        } catch (IllegalArgumentException e) {
            throw new InvalidPropertiesException(e.getMessage());
        }
    }

    /**
     * Returns a new char array from the text. Only a text of exactly one character is changed;
     * texts of any other length come back as they were.
     */
    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 1;
        }
        return chars;
    }

    /**
     * Changes the array in place, XORing each char with a key picked by index mod 5; for example,
     * i = 9 gives 9 % 5 = 4, so the default key is used. The result is interned.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
