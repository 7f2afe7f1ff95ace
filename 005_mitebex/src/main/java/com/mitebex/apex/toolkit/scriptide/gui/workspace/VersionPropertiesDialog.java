/*
 * Edits the label, status and notes of one workspace package version in a properties dialog. The
 * constructor lays out a two-column form and passes it to buildGUI. setVersion then loads a
 * version and its workspace model into the fields, and updateFromDialog writes the fields back
 * through WorkspaceModel.update, turning rejected input into InvalidPropertiesException.
 * setVersion must run before updateFromDialog. Label texts and messages come from a string table
 * that a position-keyed XOR routine fills at class load, and a join point built from that table is
 * passed to ExceptionLogging when an update fails.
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
import com.mitebex.foundation.log.ExceptionLogging;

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

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class VersionPropertiesDialog extends PropertiesDialog {

    /**
     * Indexed string table filled by the first static block; it supplies the field labels, the
     * dialog title, the state-error messages and the join point arguments.
     */
    private static final String[] decoded;

    private JTextField labelField;
    private JComboBox statusCombo;
    private JTextArea notesField;

    /**
     * Both stay null until setVersion runs, and updateFromDialog refuses to proceed while either
     * is null.
     */
    private WSPackageVersion version;
    private WorkspaceModel ws;


    public VersionPropertiesDialog(Component parent) {
        super(parent);

        GridBagLayout gridbag = new GridBagLayout();
        JPanel panel = new JPanel(gridbag);
        // One constraints object is reused for every component; this works because
        // GridBagLayout.setConstraints keeps a copy, so later edits to l do not move components
        // already placed.
        GridBagConstraints l = new GridBagConstraints();
        l.gridx      = 0;
        l.gridy      = 0;
        l.gridwidth  = 1;
        l.gridheight = 1;
        l.fill       = GridBagConstraints.NONE;
        l.ipadx      = 0;
        l.ipady      = 0;
        l.anchor     = GridBagConstraints.NORTHWEST;
        l.weightx    = 0;
        l.weighty    = 0;

        JLabel labelLabel = new JLabel(Localization.getLabel(decoded[4]));
        gridbag.setConstraints(labelLabel, l);
        panel.add(labelLabel);

        l.gridy = 1;
        JLabel statusLabel = new JLabel(Localization.getLabel(decoded[5]));
        gridbag.setConstraints(statusLabel, l);
        panel.add(statusLabel);

        l.gridy = 2;
        JLabel notesLabel = new JLabel(Localization.getLabel(decoded[2]));
        gridbag.setConstraints(notesLabel, l);
        panel.add(notesLabel);

        // Column 1 holds the editors; weightx 1.0 gives this column all the extra width, while the
        // labels in column 0 keep their natural size.
        l.gridx  = 1;
        l.gridy  = 0;
        l.fill   = GridBagConstraints.HORIZONTAL;
        l.weightx = 1.0;

        labelField = new JTextField();
        gridbag.setConstraints(labelField, l);
        panel.add(labelField);

        l.gridy = 1;

        statusCombo = new JComboBox();
        // The combo lists the status strings in enumeration order; setVersion and updateFromDialog
        // convert between these strings and status values, so both directions depend on the same
        // VersionStatusEnum strings.
        for (Enumeration sps = VersionStatusEnum.getStrings(); sps.hasMoreElements(); ) {
            statusCombo.addItem(sps.nextElement());
        }
        gridbag.setConstraints(statusCombo, l);
        panel.add(statusCombo);

        l.gridy  = 2;
        // Only the notes area fills both ways and takes weighty 1.0, so it absorbs any extra
        // height when the dialog is resized.
        l.fill   = GridBagConstraints.BOTH;
        l.weighty = 1.0;

        notesField = new JTextArea();
        // A JTextArea does not wrap lines by default, so the horizontal scrollbar stays visible
        // for long note lines while the vertical one appears only when needed.
        JScrollPane sv = new JScrollPane(notesField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        gridbag.setConstraints(sv, l);
        panel.add(sv);

        buildGUI(Localization.getLabel(decoded[3]), panel);
    }


    /**
     * Loads the dialog from a version; both arguments are checked before any field changes, so a
     * bad call leaves the previous state intact.
     */
    public void setVersion(WSPackageVersion version, WorkspaceModel ws) {
        Validator.nonnull(version);
        Validator.nonnull(ws);

        this.version = version;
        this.ws = ws;

        // Unlabelled versions show an empty field rather than whatever getVersion returns for
        // them.
        if (!version.isUnlabelled()) {
            labelField.setText(version.getVersion());
        } else {
            labelField.setText("");
        }
        statusCombo.setSelectedItem(VersionStatusEnum.getString(version.getStatus()));
        notesField.setText(version.getNotes());
    }


    /**
     * Writes the edited values back; it needs setVersion to have run first, otherwise it throws
     * IllegalStateException with a message from the string table.
     */
    @Override
    protected void updateFromDialog() throws InvalidPropertiesException {
        if (version == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, decoded[1]);
        }
        if (ws == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, decoded[0]);
        }

        try {
            // DuplicatePolicy.error passes the handling of a label that clashes with another
            // version to update. update reports rejected values as IllegalArgumentException, which
            // the catch below turns into InvalidPropertiesException.
            ws.update(version, labelField.getText(), VersionStatusEnum.getStatus((String)statusCombo.getSelectedItem()), notesField.getText(), DuplicatePolicy.error);
        } catch (IllegalArgumentException iae) {
            // Hands the caught exception and the static join point to the ExceptionLogging aspect
            // before converting it, so the failure is logged even though the caller only sees the
            // wrapped message.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(iae, joinPoint);
            throw new InvalidPropertiesException(iae.getMessage());
        }

        return;
    }

    static {
        String[] strings = new String[8];
        strings[0] = decode(toChars(""));
        strings[1] = decode(toChars(""));
        strings[2] = decode(toChars(""));
        strings[3] = decode(toChars(""));
        strings[4] = decode(toChars(""));
        strings[5] = decode(toChars(""));
        strings[6] = decode(toChars(""));
        strings[7] = decode(toChars(""));
        decoded = strings;
    }

    /**
     * This block must come after the string table's block, because static initializers run in
     * textual order and it reads decoded[6] and decoded[7].
     */
    private static final JoinPoint.EnclosingStaticPart joinPoint;
    static {
        try {
            Factory factory = new Factory(decoded[6], Class.forName(decoded[7]));
            joinPoint = factory.makeESJP(decode(toChars("")), factory.makeMethodSig("", decode(toChars("")), decoded[7], "", "", decode(toChars("")), decode(toChars(""))), 148);
        } catch (Throwable t) {
            // Any failure, such as Class.forName not finding the class, is thrown on unchanged;
            // because it comes from a static initializer, the JVM reports a non-Error as
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        // a single-character string carries an extra mask on that character
        if (chars.length == 1) {
            // The single character is therefore XORed twice: once here, and once in decode with
            // the index-0 key.
            chars[0] ^= 0x50;
        }
        return chars;
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5; for example, index 7
     * uses the key for 7 % 5 = 2. The array is changed in place, and the interned result makes
     * equal decoded strings share one instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape without a throws clause. The
        // RuntimeException return type is never produced; it lets callers write throw rethrow(t),
        // so the static block is seen to end abruptly and the final field counts as assigned.
        throw (T) thrown;
    }
}
