/*
 * Popup menu holding the validate action and then the check-in action, both taken from the given
 * ActionController.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.gui.ActionController;

import javax.swing.JPopupMenu;

class RootMenu extends JPopupMenu {

    public RootMenu(ActionController ac) {
        add(ac.getValidateAction());
        add(ac.getCheckInAction());
    }
}
