/*
 * Builds the workspace menu entirely from actions supplied by the action controller. The creation
 * actions come first, then the deletion actions and validation, then a separator followed by
 * export and import. Entries appear in the order they are added.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JMenu;

public class WorkspaceMenu extends JMenu {
    private static final long serialVersionUID = 7430858292285536810L;

    private static final String WORKSPACE_MENU_KEY;

    static {
        // Decode the obfuscated resource key.
        char[] a = "".toCharArray();
        // Each character is XORed with a key picked by its position modulo five; position 8 gives
        // 8 % 5 = 3, so key 11.
        for (int i = 0; i < a.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 21;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 3;
                    break;
            }
            a[i] = (char) (a[i] ^ key);
        }
        WORKSPACE_MENU_KEY = new String(a).intern();
    }

    public WorkspaceMenu(ActionController actions) {
        // The label and the mnemonic below both come from the same resource key. Class
        // initialization guarantees that the static block has set that key before this constructor
        // runs.
        super(Localization.getLabel(WORKSPACE_MENU_KEY));

        // The check runs after the label is set but before any action is fetched, so a null
        // controller fails here and never reaches the add calls.
        Validator.nonnull(actions);

        setMnemonic(Localization.getMnemonic(WORKSPACE_MENU_KEY));
        add(actions.getNewOrganizationAction());
        add(actions.getNewScriptPackageAction());
        add(actions.getNewPackageVersionAction());
        add(actions.getNewScriptAction());
        add(actions.getDeleteScriptPackagesAction());
        add(actions
                .getDeleteItemAction());
        add(actions.getDeleteScriptsAction());

        add(actions.getValidateAction());
        addSeparator();
        add(actions.getExportAction());
        add(actions.getImportAction());
    }
}
