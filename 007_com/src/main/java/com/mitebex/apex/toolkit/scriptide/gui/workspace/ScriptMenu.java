/*
 * Builds the right-click menu for a script node: open the file and delete it, validate, then
 * properties, with separators between the groups; every item is an action from the controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.gui.ActionController;

import javax.swing.JPopupMenu;

/**
 * The popup menu of a script in the workspace tree.
 */
class ScriptMenu extends JPopupMenu {

    public ScriptMenu(ActionController ac) {
        add(ac.getFileOpenAction());
        add(ac.getDeleteItemAction());
        addSeparator();
        add(ac.getValidateAction());
        addSeparator();
        add(ac.getPropertiesAction());
    }
}
