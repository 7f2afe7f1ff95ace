/*
 * Builds the right-click menu for a script package node in three separated groups: new package
 * version and delete, validate and check in, then properties, all taken from the controller.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.gui.ActionController;

import javax.swing.JPopupMenu;

/**
 * The popup menu of a script package in the workspace tree.
 */
class PackageMenu extends JPopupMenu {

    public PackageMenu(ActionController ac) {
        add(ac.getNewPackageVersionAction());
        add(ac.getDeleteItemAction());
        addSeparator();
        add(ac.getValidateAction());
        add(ac.getCheckInAction());
        addSeparator();
        add(ac.getPropertiesAction());
    }
}
