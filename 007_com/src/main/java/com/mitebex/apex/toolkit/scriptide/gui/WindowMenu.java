/*
 * Builds a Swing menu whose first part is three tiling actions and a separator, and whose
 * remainder lists the desktop's open files. The file entries are discarded and rebuilt from the
 * desktop model each time the menu is opened, so they reflect the files and selection at that
 * moment. Choosing an entry hands its file to the desktop controller, which performs the window
 * switch.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopController;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * ScriptIde window menu
 * The menu contains three main parts:
 * <ul>
 * 	<li>Actions for arranging the opened windows
 *  <li>Current active window 
 *  <li>Gives user ability to switch between windows
 * </ul> 
 */
public class WindowMenu extends JMenu {

    private static final long serialVersionUID = 5638761258497796641L;
    
    /**
     * Index of the first file entry: the three tiling actions and the separator added by the
     * constructor occupy positions 0 to 3.
     */
    private static final int FIRST_FILE_INDEX = 4;
    
    /**
     * Mnemonic keys for the first ten file entries, in the same order as the numeric prefix added
     * to their labels.
     */
    private static final int[] FILE_MNEMONICS = 
    { 
    	(int)'1', 
    	(int)'2',
    	(int)'3',
    	(int)'4',
    	(int)'5',
    	(int)'6',
    	(int)'7',
    	(int)'8',
    	(int)'9',
    	(int)'0'
    };
    
    /**
     * Desktop model
     */
    private DesktopModel dt;

    /**
     * Desktop controller
     */
    private DesktopController dtCtrl;

    /**
     * Localization key of the menu
     */
    private final static String menuKey = "";

    /**
     * WindowMenu constructor
     * Constructor of WindowMenu class from model, desktop controller and action controller
     * @param dt - Desktop model
     * @param dtCtrl - Desktop controller
     * @param ctrl - Action controller
     */
    public WindowMenu(DesktopModel dt, DesktopController dtCtrl,
    	ActionController ctrl)
    {
        super(Localization.getLabel(menuKey));
        Validator.nonnull(dt);
        Validator.nonnull(dtCtrl);
        Validator.nonnull(ctrl);
        this.dt = dt;
        this.dtCtrl = dtCtrl;
        setMnemonic(Localization.getMnemonic(menuKey));
        add(ctrl.getTileAction());
        add(ctrl.getTileHorizontallyAction());
        add(ctrl.getTileVerticallyAction());
        // The separator ends the fixed part of the menu; adding or removing items above this point
        // would require changing FIRST_FILE_INDEX.
        addSeparator();
        
        this.addMenuListener(new MenuListener() {

            public void menuCanceled(MenuEvent e) { }

            public void menuDeselected(MenuEvent e) { }

            public void menuSelected(MenuEvent e)
            {
            	// Old entries are removed before new ones are added, otherwise each opening would
            	// append a second copy of the file list.
            	removeFiles();
                addFiles();
            }
            
        });        
    } //WindowMenu()
    
    private void removeFiles()
    {
        // Repeatedly removes the item at index 4 so later entries shift down, until only the four
        // fixed items remain.
        while (getMenuComponentCount() > FIRST_FILE_INDEX)
            remove(FIRST_FILE_INDEX);        
    }
    
    private void addFiles()
    {
        ButtonGroup fileGroup = new ButtonGroup();
        // With no selection sel stays null, so no file entry is marked selected.
        DesktopFile sel = dt.hasSelection() ? dt.getSelection() : null;
        
        int cnt = 0;
        
        Enumeration<DesktopFile> files = dt.getFiles();
        while (files.hasMoreElements())
        {
            DesktopFile df = files.nextElement();
            final FileItem item = new FileItem(df);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    select(item);
                }                    
            });
            // Only the first ten files get a number and mnemonic; for cnt 9 the prefix is (9 + 1)
            // % 10 = 0, matching the last key '0', and later files keep their plain labels.
            if (cnt < FILE_MNEMONICS.length)
            {
            	item.setText((cnt + 1) % 10 + " " + item.getText());
            	item.setMnemonic(FILE_MNEMONICS[cnt]);
            }
            // Identity comparison against the model's selected file; the shared ButtonGroup keeps
            // at most one entry marked.
            if (df == sel) item.setSelected(true);
            fileGroup.add(item);
            add(item);
            cnt++;
        }
    } //addFiles()
    
    private void select(final FileItem item)
    {
        // Delegates the switch to the controller rather than changing the model directly.
        dtCtrl.select(item.getFile());
    }    
    
}
