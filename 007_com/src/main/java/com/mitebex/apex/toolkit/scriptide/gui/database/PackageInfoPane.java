/*
 * Displays a script package's name, type and description in read-only controls, arranged as a
 * three-row GridBagLayout form with labels in column 0 and values in column 1. setPackage copies
 * the package's fields into these controls, turning the type into text with toString, and can be
 * called again to switch packages.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class PackageInfoPane extends JPanel 
{
	
    private static final long serialVersionUID = 432257339307968319L;
	private JTextField nameField;
    private JTextField typeField;
    private JTextArea descriptionField;
    
    public PackageInfoPane() 
    {
        super();
        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);
        
        // A single constraints object is changed between components. Each setConstraints call
        // keeps its own copy, so leftover settings carry forward only to components added later.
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
        
        JLabel nameLabel = new JLabel(Localization.getLabel(nameLabelKey));
        gridbag.setConstraints(nameLabel, gridbagconstraints);
        add(nameLabel);
        
        // The labels share column 0 and differ only in gridy. They keep fill NONE and weight 0, so
        // the column stays at the widest label's preferred width.
        gridbagconstraints.gridy = 1;
        JLabel typeLabel = new JLabel(Localization.getLabel(typeLabelKey));
        gridbag.setConstraints(typeLabel, gridbagconstraints);
        add(typeLabel);
        
        gridbagconstraints.gridy = 2;
        JLabel descriptionLabel = new JLabel(Localization.getLabel(descriptionLabelKey));
        gridbag.setConstraints(descriptionLabel, gridbagconstraints);
        add(descriptionLabel);
        
        // Values go in column 1 with weightx 1, so that column absorbs all extra width. The type
        // field below reuses these settings and changes only the row.
        gridbagconstraints.gridx = 1;
        gridbagconstraints.gridy = 0;
        gridbagconstraints.fill = GridBagConstraints.HORIZONTAL;
        gridbagconstraints.weightx = 1;
        nameField = new JTextField(Settings.getTextFieldSize());
        nameField.setEditable(false);
        gridbag.setConstraints(nameField, gridbagconstraints);
        add(nameField);
        
        gridbagconstraints.gridy = 1;
        typeField = new JTextField(Settings.getTextFieldSize());
        typeField.setEditable(false);
        gridbag.setConstraints(typeField, gridbagconstraints);
        add(typeField);
        
        gridbagconstraints.gridy = 2;
        // Only the description row gets weighty 1 and fill BOTH. When the panel grows, the extra
        // height goes to the scroll pane while the name and type rows keep their height.
        gridbagconstraints.fill = GridBagConstraints.BOTH;
        gridbagconstraints.weighty = 1;
        //text area with height/width set by Settings.
        descriptionField = new JTextArea(Settings.getTextAreaSize().height, Settings.getTextAreaSize().width);
        descriptionField.setEditable(false);
        // vertical and horizontal scroll bars
        JScrollPane scrollPane = new JScrollPane(descriptionField, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        gridbag.setConstraints(scrollPane, gridbagconstraints);
        
        add(scrollPane);
    }
    
    public void setPackage(DBScriptPackage dbsp) 
    {
    	Validator.nonnull(dbsp);
        nameField.setText(dbsp.getName());
        // getType has to return a non-null value here, since toString is called on it directly.
        typeField.setText(dbsp.getType().toString());
        descriptionField.setText(dbsp.getDescription());
    }
    
    /**
     * These static keys are set when the class loads, before any constructor runs, so declaring
     * them after the constructor does not matter.
     */
    private static final String nameLabelKey = decode("");
    private static final String typeLabelKey = decode("");
    private static final String descriptionLabelKey = decode("");

    // Unmasks a stored string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 75;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 68;
                    break;
                default:
                    mask = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
