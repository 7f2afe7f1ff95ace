/*
 * Builds a Swing form with five label and field rows for a JDBC connection's name, driver, URL,
 * user and password. setConnection fills the form from a JDBCConnectionInfo, and updateFromDialog
 * writes the edited text back through ConnectionModel. setConnection must run before
 * updateFromDialog, because updateFromDialog needs both info and cn stored on the instance and
 * throws IllegalStateException otherwise. Label and title texts come from the static strings
 * table, resolved through Localization.getLabel. When the model rejects the input with an
 * IllegalArgumentException, the caller gets an InvalidPropertiesException with the same message.
 */
package com.mitebex.apex.toolkit.scriptide.gui.connection;

import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.JDBCConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.gui.InvalidPropertiesException;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

//---------------------------------------------------------
/**
 * JDBCPropertiesDialog
 *
 */
public class JDBCPropertiesDialog
    extends PropertiesDialog
{
    //-----------------------------------------------------
    public JDBCPropertiesDialog(Component parent)
    {
        // The base dialog is constructed first, and the body panel built below goes to buildGUI
        // only as the last step, once all ten components are in place.
        super(parent);
        
        GridBagLayout   layout = new GridBagLayout();
        GridBagConstraints constraints;
        JPanel          body = new JPanel(layout);
        JLabel          label;
                
        // <editor-fold defaultstate="collapsed" desc=" Create Labels "> 
        constraints = new GridBagConstraints();

        // One constraints object is reused for every component, and GridBagLayout.setConstraints
        // stores a copy, so changing gridy or fill later does not move components already added.
        // Labels sit in column 0 with no fill and weightx 0, so they keep their preferred size.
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

        // Row 0 pairs this label with nameField, and the labels in rows 1 to 4 line up with
        // driverField, urlField, userField and passwordField, taking entries 6, 2, 3 and 5 of
        // strings.
        label = new JLabel(Localization.getLabel(strings[7]));
        layout.setConstraints(label,constraints);
        body.add(label);

        constraints.gridy = 1;
        label = new JLabel(Localization.getLabel(strings[6]));
        layout.setConstraints(label,constraints);
        body.add(label);

        constraints.gridy = 2;
        label = new JLabel(Localization.getLabel(strings[2]));
        layout.setConstraints(label,constraints);
        body.add(label);

        constraints.gridy = 3;
        label = new JLabel(Localization.getLabel(strings[3]));
        layout.setConstraints(label,constraints);
        body.add(label);

        constraints.gridy = 4;
        label = new JLabel(Localization.getLabel(strings[5]));
        layout.setConstraints(label,constraints);
        body.add(label);
        // </editor-fold>
        
        // <editor-fold defaultstate="collapsed" desc=" Create TextFields "> 
        constraints.gridx = 1;
        // Column 1 with horizontal fill and weightx 1 makes the text fields take all extra width
        // when the dialog widens, while anchor stays NORTHWEST from the label setup.
        constraints.gridy = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;

        nameField = new JTextField();
        layout.setConstraints(nameField,constraints);
        body.add(nameField);

        constraints.gridy = 1;
        driverField = new JTextField();
        layout.setConstraints(driverField,constraints);
        body.add(driverField);

        constraints.gridy = 2;
        urlField = new JTextField();
        layout.setConstraints(urlField,constraints);
        body.add(urlField);

        constraints.gridy = 3;
        userField = new JTextField();
        layout.setConstraints(userField,constraints);
        body.add(userField);

        constraints.gridy = 4;
        // The password row is a JPasswordField so typed characters are masked, though it is held
        // in a JTextField-typed member like the others.
        passwordField = new JPasswordField();
        layout.setConstraints(passwordField,constraints);
        body.add(passwordField);
        // </editor-fold>
        
        buildGUI(Localization.getLabel(strings[4]),body);
    }
    
    //-----------------------------------------------------
    public void setConnection(JDBCConnectionInfo info, ConnectionModel cn)
    {
        Validator.nonnull(info);
        Validator.nonnull(cn);
        
        // Keeping info and cn is what lets updateFromDialog know which connection to change and
        // through which model.
        this.info = info;
        this.cn = cn;
        
        // Every field is overwritten, so reusing the dialog for another connection discards
        // earlier edits, and a null getter result just clears the field.
        nameField.setText(info.getName());
        driverField.setText(info.getDriver());
        urlField.setText(info.getURL());
        userField.setText(info.getUser());
        passwordField.setText(info.getPassword());
    }
    
    //-----------------------------------------------------
    protected void updateFromDialog()
        throws InvalidPropertiesException
    {
        // These checks catch a call made before setConnection, with strings[0] and strings[1] as
        // the messages for a missing info and a missing model.
        if (info == null) {
            throw StandardExceptions.newInstance(
                    IllegalStateException.class,
                    strings[0]);
        }
        if (cn == null) {
            throw StandardExceptions.newInstance(
                    IllegalStateException.class,
                    strings[1]);
        }
        try {
            // Field texts are passed as typed, with no trimming or checks here, so any validation
            // happens inside updateJDBCConnection.
            cn.updateJDBCConnection(info,
                    nameField.getText(),driverField.getText(),
                    urlField.getText(),userField.getText(),
                    passwordField.getText());
        }
        catch (IllegalArgumentException e) {
            // The model's message is kept, but it is wrapped in the exception type this method
            // declares, so callers handle bad input in one place.
            throw StandardExceptions.newInstance(
                        InvalidPropertiesException.class,
                        e.getMessage());
        }
    }

    
    // <editor-fold defaultstate="collapsed" desc=" Data members "> 
    private static final long serialVersionUID = 6932532902941048785L;
    /**
     * The five inputs are created only in the constructor and never reassigned, so setConnection
     * and updateFromDialog always work on the same components.
     */
    private JTextField      nameField;
    private JTextField      driverField;
    private JTextField      urlField;
    private JTextField      userField;
    private JTextField      passwordField;
    /**
     * These stay null until setConnection runs, and updateFromDialog tests both.
     */
    private JDBCConnectionInfo info;
    private ConnectionModel cn;
    /**
     * This is filled once at class initialization, before any constructor runs, which matters
     * because the constructor reads entries from it.
     */
    private static final String[] strings = createStrings();
    // </editor-fold>

    // Builds the table of scrambled string constants
    static private String[] createStrings()
    {
        // There are eight entries, indices 0 to 7, each read by index elsewhere in this class, so
        // the order here fixes which text each index holds.
        String[]    sa = new String[8];

        sa[0] = unscramble("");
        sa[1] = unscramble("");
        sa[2] = unscramble("");
        sa[3] = unscramble("");
        sa[4] = unscramble("");
        sa[5] = unscramble("");
        sa[6] = unscramble("");
        sa[7] = unscramble("");

        return sa;
    }

    // Reverses the per-character XOR scrambling of a string constant
    static private String unscramble(String s)
    {
        char[]  cs = s.toCharArray();

        // A one-character input is XORed with 0xb before the loop, so its only character is XORed
        // twice, first with 0xb and then with 61.
        if (cs.length == 1) {
            cs[0] ^= 0xb;
        }
        // The mask cycles with the position modulo 5: index 7 gives 7 % 5 = 2 and mask 3, and
        // index 10 gives 0 and mask 61.
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 61;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 3;
                    break;
                case 3:
                    mask = 20;
                    break;
                default:
                    mask = 11;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        // Interning lets equal results share one String instance.
        return new String(cs).intern();
    }
}
