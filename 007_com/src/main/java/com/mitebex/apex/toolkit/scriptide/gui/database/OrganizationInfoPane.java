/*
 * Shows one organization's name in a read-only text field beside a localized label, laid out as a
 * single GridBagLayout row. setOrganization fills the field and can be called again to show
 * another organization.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OrganizationInfoPane extends JPanel 
{

	private static final long serialVersionUID = 6960183052567564326L;

	private JTextField nameField;
	

    public OrganizationInfoPane() 
    {
    	super();
    	GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        
        // One constraints object is reused for every component. GridBagLayout.setConstraints
        // stores a copy, so later edits only affect components added afterwards.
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
        
        // The field inherits the north-west anchor and row weight set for the label. Fill
        // HORIZONTAL with weightx 1 lets column 1 take all spare width, while column 0 keeps the
        // label's preferred width.
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints.weightx = 1;
        // The Settings value is the column count that sets the field's preferred width. Editing is
        // off because the text only mirrors what setOrganization last wrote.
        nameField = new JTextField(Settings.getTextFieldSize());
        nameField.setEditable(false);
        gridbag.setConstraints(nameField, gridbagconstraints);
        add(nameField);
    }
    
    public void setOrganization(DBOrganization dbo) 
    {
    	// The argument goes through Validator.nonnull before getName is called on it.
    	Validator.nonnull(dbo);
        nameField.setText(dbo.getName());
    }
    /**
     * Static initializers run when the class loads, so this key is ready before the constructor
     * reads it, even though it is declared later.
     */
    private static final String nameLabelKey = decode("");

    // Unmasks a stored string constant.
    private static String decode(String encoded)
    {
        // Index i uses mask 10, 41, 22, 111 or 9 for i % 5 = 0 to 4; e.g. i = 3 takes 111.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 10;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 22;
                    break;
                case 3:
                    mask = 111;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
