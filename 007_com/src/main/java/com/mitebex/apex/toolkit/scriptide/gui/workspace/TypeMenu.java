/*
 * Builds the right-click menu for a script type node: create and delete scripts, then validate,
 * using actions supplied by the controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.gui.ActionController;

import javax.swing.JPopupMenu;

/**
 * The popup menu of a script type in the workspace tree.
 */
class TypeMenu extends JPopupMenu {

    public TypeMenu(ActionController ac) {
        add(ac.getNewScriptAction());
        add(ac.getDeleteScriptsAction());
        addSeparator();
        add(ac.getValidateAction());
    }
}
