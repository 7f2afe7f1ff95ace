/*
 * Builds the right-click menu for an organization node: creating and deleting script packages,
 * then validating and checking in, each item driven by an action taken from the controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.gui.ActionController;

import javax.swing.JPopupMenu;

/**
 * The popup menu of an organization in the workspace tree.
 */
class OrganizationMenu extends JPopupMenu {

    public OrganizationMenu(ActionController ac) {
        add(ac.getNewScriptPackageAction());
        add(ac.getDeleteScriptPackagesAction());
        addSeparator();
        add(ac.getValidateAction());
        add(ac.getCheckInAction());
    }
}
