/*
 * Presents a DBRoot's name in one read-only text field next to a localized label, in a single
 * GridBagLayout row. setRoot copies the name in and can be called again for another root.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBRoot;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class RootInfoPane extends JPanel 
{
    private static final long serialVersionUID = -21519190466026373L;

	private JTextField nameField;
    
    public RootInfoPane() 
    {
        super();
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        
        // The constraints object is reused. setConstraints keeps a copy for each component, so
        // edits made after the label is added do not move it.
        GridBagConstraints gridbagconstraints = new GridBagConstraints();
        gridbagconstraints.gridx = 0;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.gridwidth = 1;
        gridbagconstraints.gridheight = 1;
        gridbagconstraints.fill = GridBagConstraints.NONE;
        gridbagconstraints.ipadx = 0;
        gridbagconstraints.ipady = 0;
        gridbagconstraints.anchor = GridBagConstraints.NORTHWEST;
        gridbagconstraints.weightx = 0;
        gridbagconstraints.weighty = 0;
        // let this row take up the extra vertical space
        gridbagconstraints.weighty = 1;
        
        JLabel nameLabel = new JLabel(Localization.getLabel(nameLabelKey));
        gridbag.setConstraints(nameLabel, gridbagconstraints);
        add(nameLabel);
        
        // Column 1 inherits the north-west anchor and the row weight. With fill HORIZONTAL and
        // weightx 1, the field stretches across all spare width while the label column keeps its
        // preferred size.
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints.weightx = 1;
        // The Settings value is the JTextField column count, which only sets preferred width. The
        // field is read-only because it just reflects the last setRoot call.
        nameField = new JTextField(Settings.getTextFieldSize());
        nameField.setEditable(false);
        gridbag.setConstraints(nameField, gridbagconstraints);
        add(nameField);
    }
    
    public void setRoot(DBRoot dbr) 
    {
    	Validator.nonnull(dbr);
        // The name is written as it is, and JTextField treats a null text as empty, so a null name
        // clears the field.
        nameField.setText(dbr.getName());
    }
    
    private static final String nameLabelKey = decode("");

    // Unmasks a stored string constant.
    private static String decode(String encoded)
    {
        // For i = 6, 6 % 5 = 1 selects mask 62. The result is interned, so equal keys share one
        // String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 62;
                    break;
                case 2:
                    mask = 5;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
