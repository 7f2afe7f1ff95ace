/*
 * Builds the right-click menu for a package version node, which offers deleting, validating,
 * checking in and properties; unlike the package menu it has no creation entry.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.gui.ActionController;

import javax.swing.JPopupMenu;

/**
 * The popup menu of a package version in the workspace tree.
 */
class VersionMenu extends JPopupMenu {

    public VersionMenu(ActionController ac) {
        add(ac.getDeleteItemAction());
        addSeparator();
        add(ac.getValidateAction());
        add(ac.getCheckInAction());
        addSeparator();
        add(ac.getPropertiesAction());
    }
}
