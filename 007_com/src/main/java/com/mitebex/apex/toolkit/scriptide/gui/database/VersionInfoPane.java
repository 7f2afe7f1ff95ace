/*
 * Shows a package version's label, revision, status and notes in four read-only rows, with
 * captions in column 0 and values in column 1 of a GridBagLayout. The constructor creates and
 * places all widgets once. setVersion fills them from a DBPackageVersion: it turns the revision
 * into text, blanks the label for an unlabelled version, and maps the status to display text
 * through VersionStatusEnum. Caption keys are decoded into a static array when the class is
 * initialized.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.VersionStatusEnum;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class VersionInfoPane extends JPanel {

    private JTextField labelField;

    private JTextField revisionField;

    private JTextField statusField;

    private JTextArea notesField;

    public VersionInfoPane() {
        super();

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        // The same constraints object is adjusted between rows. Each setConstraints call stores a
        // copy, so later changes do not affect components that were already placed.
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

        // Caption keys are taken in the reverse of row order. Row 0 uses strings[3] and row 3 uses
        // strings[0], so reordering the rows means reindexing these lookups.
        JLabel labelLabel = new JLabel(Localization.getLabel(strings[3]));
        layout.setConstraints(labelLabel, constraints);
        add(labelLabel);

        constraints.gridy = 1;
        JLabel revisionLabel = new JLabel(Localization.getLabel(strings[2]));
        layout.setConstraints(revisionLabel, constraints);
        add(revisionLabel);

        constraints.gridy = 2;
        JLabel statusLabel = new JLabel(Localization.getLabel(strings[1]));
        layout.setConstraints(statusLabel, constraints);
        add(statusLabel);

        constraints.gridy = 3;
        JLabel notesLabel = new JLabel(Localization.getLabel(strings[0]));
        layout.setConstraints(notesLabel, constraints);
        add(notesLabel);


        // Value widgets go in column 1 with weightx 1, so they absorb all extra width while the
        // captions keep their natural size.
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;

        labelField = new JTextField(Settings.getTextFieldSize());
        labelField.setEditable(false);
        layout.setConstraints(labelField, constraints);
        add(labelField);

        constraints.gridy = 1;
        revisionField = new JTextField(Settings.getTextFieldSize());
        revisionField.setEditable(false);
        layout.setConstraints(revisionField, constraints);
        add(revisionField);

        constraints.gridy = 2;
        statusField = new JTextField(Settings.getTextFieldSize());
        statusField.setEditable(false);
        layout.setConstraints(statusField, constraints);
        add(statusField);

        // Only the notes row gets vertical weight and fills both directions, so extra height goes
        // to the notes area and the three single-line fields keep their height.
        constraints.gridy = 3;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1;

        // The constructor arguments are rows then columns, taken from the height and width
        // settings respectively.
        notesField = new JTextArea(
                Settings.getTextAreaSize().height, Settings.getTextAreaSize().width);
        notesField.setEditable(false);

        JScrollPane scrollPane =
                new JScrollPane(
                        notesField,
                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                        JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        layout.setConstraints(scrollPane, constraints);
        add(scrollPane);
    }

    /**
     * Each call rewrites all four fields, so the pane never mixes values from two versions.
     */
    public void setVersion(DBPackageVersion packageVersion) {
        Validator.nonnull(packageVersion);
        // The revision gets its own check because toString is called on it directly below.
        Validator.nonnull(packageVersion.getRevision());

        revisionField.setText(packageVersion.getRevision().toString());

        // The label is cleared when the version is unlabelled, so a label from the previously
        // shown version is not left in the field.
        if (!packageVersion.isUnlabelled()) {
            labelField.setText(packageVersion.getVersion());
        } else {
            labelField.setText("");
        }

        // The status is not shown directly; VersionStatusEnum.getString supplies the displayed
        // text.
        statusField.setText(
                VersionStatusEnum.getString(packageVersion.getStatus()));

        notesField.setText(packageVersion.getNotes());
    }

    // Label keys are stored XOR-scrambled with this repeating key.
    private static final int[] KEY = {23, 105, 7, 114, 97};

    /**
     * Character i is XORed with KEY[i % 5]. For example, the sixth character (i = 5) reuses
     * KEY[0]. Applying decode twice returns the input, because XOR undoes itself.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ KEY[i % 5]);
        }
        return new String(chars).intern();
    }

    /**
     * This array is declared after KEY so that KEY is already set when these static initializers
     * call decode.
     */
    private static final String[] strings = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
}
