/*
 * Shows and edits a script package's name, type and description in a two-column form, with labels
 * in the left column and input widgets in the right. setPackage must run first: it stores the
 * package and workspace and copies their values into the widgets. updateFromDialog then sends the
 * edited values back through WorkspaceModel.update and reports rejected input as
 * InvalidPropertiesException. All visible texts come from STRINGS by index, passed through
 * Localization.getLabel.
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

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class PackagePropertiesDialog extends PropertiesDialog {

    private static final long serialVersionUID = 6068102594209934921L;

    // Texts are stored encoded and decoded once when the class is loaded.
    private static final String[] STRINGS = {
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))
    };

    private JTextField nameField;
    private JComboBox typeCombo;
    private JTextArea descriptionField;

    /**
     * Both fields stay null until setPackage runs, and updateFromDialog refuses to work while
     * either is null.
     */
    private WSScriptPackage pkg;
    private WorkspaceModel ws;

    /**
     * One GridBagConstraints object is changed and reused for every widget; this works because
     * GridBagLayout.setConstraints stores its own copy for each component.
     */
    public PackagePropertiesDialog(Component parent) {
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

        // The labels fill rows 0 to 2 of column 0 with weightx 0, so that column keeps its
        // preferred width.
        JLabel nameLabel = new JLabel(Localization.getLabel(STRINGS[3]));
        layout.setConstraints(nameLabel, constraints);
        mainPanel.add(nameLabel);

        constraints.gridy++;
        JLabel typeLabel = new JLabel(Localization.getLabel(STRINGS[2]));
        layout.setConstraints(typeLabel, constraints);
        mainPanel.add(typeLabel);

        constraints.gridy++;
        JLabel descriptionLabel = new JLabel(Localization.getLabel(STRINGS[1]));
        layout.setConstraints(descriptionLabel, constraints);
        mainPanel.add(descriptionLabel);

        // Switching to column 1 with horizontal fill and weightx 1 lets the input widgets take all
        // extra width.
        constraints.gridx++;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        nameField = new JTextField();
        layout.setConstraints(nameField, constraints);
        mainPanel.add(nameField);

        constraints.gridy++;
        typeCombo = new JComboBox();
        // The items are the constants' toString texts, and updateFromDialog turns the selection
        // back with ScriptPackageType.valueOf, so these texts must equal the constant names.
        for (ScriptPackageType type : ScriptPackageType.values()) {
            typeCombo.addItem(type.toString());
        }
        layout.setConstraints(typeCombo, constraints);
        mainPanel.add(typeCombo);

        constraints.gridy++;
        // Only the description row gets weighty 1 and BOTH fill, so it takes all extra height. Its
        // horizontal scrollbar is always shown.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1;
        descriptionField = new JTextArea();
        JScrollPane descriptionScroll = new JScrollPane(descriptionField,
                                                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        layout.setConstraints(descriptionScroll, constraints);
        mainPanel.add(descriptionScroll);

        // Hands the dialog title and the finished panel to the PropertiesDialog base class.
        buildGUI(Localization.getLabel(STRINGS[0]), mainPanel);
    }

    /**
     * Throws through Validator if either argument is null, and only then replaces the stored
     * package and workspace.
     */
    public void setPackage(WSScriptPackage pkg, WorkspaceModel ws) {
        Validator.nonnull(pkg);
        Validator.nonnull(ws);
        this.pkg = pkg;
        this.ws = ws;
        nameField.setText(pkg.getName());
        // Selects by the same toString text that the combo items were built from.
        typeCombo.setSelectedItem(pkg.getType().toString());
        // The type can be changed only while the package has no children; for example, a package
        // with 3 children keeps its type.
        typeCombo.setEnabled(pkg.getChildCount() == 0);
        descriptionField.setText(pkg.getDescription());
    }

    @Override
    protected void updateFromDialog() throws InvalidPropertiesException {
        // Guards against updateFromDialog being called before setPackage.
        if (pkg == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[5]);
        }
        if (ws == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[4]);
        }

        try {
            // An IllegalArgumentException from ScriptPackageType.valueOf or from ws.update is
            // rethrown as InvalidPropertiesException with the same message. DuplicatePolicy.error
            // is what the update receives for duplicate handling.
            ws.update(pkg, nameField.getText(),
                      ScriptPackageType.valueOf((String) typeCombo.getSelectedItem()),
                      descriptionField.getText(),
                      DuplicatePolicy.error);
        } catch (IllegalArgumentException e) {
            throw new InvalidPropertiesException(e.getMessage());
        }
    }

    /**
     * Works on a new char array from the text. Only a text of exactly one character is changed;
     * texts of any other length come back as they were.
     */
    private static char[] unmask(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    /**
     * Changes the array in place, XORing each char with a key picked by its index mod 5, so the
     * keys repeat every five chars. For example, i = 7 gives 7 % 5 = 2, so the case 2 key is used.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the shared pooled instance for equal texts.
        return new String(chars).intern();
    }
}
