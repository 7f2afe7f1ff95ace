/*
 * Shows a dialog for editing a JDBC connection's name, driver, URL, user and password, laid out as
 * a two-column grid of labels and text fields. The constructor builds the grid once. setConnection
 * must then be called to fill the fields and remember which JDBCConnectionInfo and ConnectionModel
 * to write to. updateFromDialog, the PropertiesDialog hook, sends the edited text to the model. It
 * turns the model's IllegalArgumentException into an InvalidPropertiesException.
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

public class JDBCPropertiesDialog extends PropertiesDialog {
    private static final long serialVersionUID = 6932532902941048785L;

    /**
     * Entries are used both as localization keys for the labels and title and as messages for the
     * state exceptions in updateFromDialog, so indexes must stay aligned with those uses.
     */
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    private JTextField nameField;
    private JTextField driverField;
    private JTextField urlField;
    private JTextField userField;
    private JTextField passwordField;
    
    /**
     * Both stay null until setConnection runs; updateFromDialog relies on that to detect a missing
     * call.
     */
    private JDBCConnectionInfo info;
    private ConnectionModel cn;
    
    public JDBCPropertiesDialog(Component parent) {
        super(parent);
        
        // Build the labels and text fields

        GridBagLayout gbl = new GridBagLayout();
        JPanel dp = new JPanel(gbl);
        
        // One constraints object is reused for every component. This works because
        // GridBagLayout.setConstraints stores a copy, so later changes to gridx, gridy or fill do
        // not affect components already added.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.NONE;
        c.ipadx = 0;
        c.ipady = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 0;
        c.weighty = 0;
        
        // Each label's gridy matches the row of the field it describes, though the STRINGS indexes
        // are not in order (1, 4, 3, 5, 0). Moving a label or a field without the other would
        // mislabel the fields.
        JLabel l = new JLabel(Localization.getLabel(STRINGS[1]));
        gbl.setConstraints(l, c);
        dp.add(l);
        
        c.gridy = 1;
        l = new JLabel(Localization.getLabel(STRINGS[4]));
        gbl.setConstraints(l, c);
        dp.add(l);
        
        c.gridy = 2;
        l = new JLabel(Localization.getLabel(STRINGS[3]));
        gbl.setConstraints(l, c);
        dp.add(l);
        
        c.gridy = 3;
        l = new JLabel(Localization.getLabel(STRINGS[5]));
        gbl.setConstraints(l, c);
        dp.add(l);
        
        c.gridy = 4;
        l = new JLabel(Localization.getLabel(STRINGS[0]));
        gbl.setConstraints(l, c);
        dp.add(l);
        
        // Column 1 fills horizontally with weightx 1, so extra dialog width goes to the fields
        // while labels keep their preferred size.
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        
        nameField = new JTextField();
        gbl.setConstraints(nameField, c);
        dp.add(nameField);
          
        c.gridy = 1;
        driverField = new JTextField();
        gbl.setConstraints(driverField, c);
        dp.add(driverField);
 
        c.gridy = 2;
        urlField = new JTextField();
        gbl.setConstraints(urlField, c);
        dp.add(urlField);
       
        c.gridy = 3;
        userField = new JTextField();
        gbl.setConstraints(userField, c);
        dp.add(userField);
        
        c.gridy = 4;
        // Declared as JTextField but created as JPasswordField, so the password is masked while
        // getText still works through the JTextField type.
        passwordField = new JPasswordField();
        gbl.setConstraints(passwordField, c);
        dp.add(passwordField);
        
        // Passes the finished panel and a localized title to the base class.
        this.buildGUI(Localization.getLabel(STRINGS[2]), dp);
    }

    /**
     * Fills the fields from info's current values and keeps both references, so a later
     * updateFromDialog writes back to the same info through the same model. The nonnull checks run
     * before any state is assigned.
     */
    public void setConnection(JDBCConnectionInfo info, ConnectionModel cn) {
        Validator.nonnull(info); 
        Validator.nonnull(cn);
        
        this.info = info;
        this.cn = cn;
        
        nameField.setText(info.getName());
        driverField.setText(info.getDriver());
        urlField.setText(info.getURL());
        userField.setText(info.getUser());
        passwordField.setText(info.getPassword());
    }
    
    @Override
    protected void updateFromDialog() throws InvalidPropertiesException {
        // These guards fire when updateFromDialog runs before setConnection.
        if(info == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[6]);
        }
        if(cn == null) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[7]);
        }
        
        try {
            // Field text is passed unchanged, without trimming; any validation happens in the
            // model.
            cn.updateJDBCConnection(info,
                nameField.getText(), 
                driverField.getText(), 
                urlField.getText(),
                userField.getText(), 
                passwordField.getText());
        }
        catch(IllegalArgumentException ex) {
            // Only IllegalArgumentException is converted, keeping its message; other exceptions
            // from the model propagate as they are.
            throw StandardExceptions.newInstance(InvalidPropertiesException.class, ex.getMessage());
        }
    }

    /** Reverses the XOR obfuscation applied to the string table entries. */
    private static String decode(String s) {
        // A one-character input is XORed with 0x63 before the loop, so that character goes through
        // two XORs. Every other character is XORed once, with a key picked by index mod 5. For
        // example, index 7 uses the index-2 key. The result is interned, so equal entries share
        // one String instance.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x63;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
