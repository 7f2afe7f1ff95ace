/*
 * Shows one database script's name and notes in a read-only form, with captions in column 0 and
 * value widgets in column 1 of a GridBagLayout. The constructor builds and places every component
 * once. setScript then only replaces the text in the two value widgets, so the same pane can be
 * reused for one script after another. Caption keys are produced by decode when the class is
 * initialized and looked up through Localization.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScript;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class ScriptInfoPane extends JPanel {
    private static final long serialVersionUID = 6267429164699968039L;

    private JTextField nameField;
    private JTextArea notesField;

    public ScriptInfoPane() {
        super();

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        // One constraints object is reused for every component. GridBagLayout.setConstraints
        // stores a copy, so each component keeps the values it had when setConstraints ran, even
        // after later changes here.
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

        JLabel nameLabel = new JLabel(Localization.getLabel(strings[1]));
        layout.setConstraints(nameLabel, constraints);
        add(nameLabel);

        constraints.gridy = 1;
        JLabel notesLabel = new JLabel(Localization.getLabel(strings[0]));
        layout.setConstraints(notesLabel, constraints);
        add(notesLabel);


        // The value column gets weightx 1.0, so it takes all extra width while the caption column
        // stays at its preferred size.
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;

        nameField = new JTextField(Settings.getTextFieldSize());
        nameField.setEditable(false);
        layout.setConstraints(nameField, constraints);
        add(nameField);

        // weightx is still 1.0 from the name row. Adding weighty and BOTH makes the notes row the
        // only one that grows when the pane is made taller.
        constraints.gridy = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1.0;

        // JTextArea takes rows before columns, so the height setting becomes the row count and the
        // width setting becomes the column count.
        notesField = new JTextArea(
                Settings.getTextAreaSize().height, Settings.getTextAreaSize().width);
        notesField.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(notesField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        layout.setConstraints(scrollPane, constraints);
        add(scrollPane);
    }

    /**
     * Both fields are overwritten on every call, so no text from a previously shown script is left
     * behind.
     */
    public void setScript(DBScript script) {
        Validator.nonnull(script);
        nameField.setText(script.getName());
        notesField.setText(script.getNotes());
    }

    // Label keys are stored XOR-scrambled with this repeating key.
    private static final int[] KEY = {38, 24, 38, 40, 23};

    /**
     * XORs character i with KEY[i % 5], cycling through the five key entries. For a 7-character
     * input, the key positions used are 0,1,2,3,4,0,1. The result is interned.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * This array must stay declared after KEY. Static fields initialize in source order, so decode
     * relies on KEY already being set.
     */
    private static final String[] strings = new String[]{
            decode(""),
            decode("")
    };
}
