package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.JMenu;

/**
 * ScriptIde workspace menu
 * Workspace menu contains users actions, which possible to do in this application.
 * Main actions are:
 * <ul>
 * 	<li> Add new items to the workspace
 *  <li> Delete items from the workspace
 *  <li> Validate and Export/Import
 * </ul> 
 */
public class WorkspaceMenu extends JMenu
{

    private static final long serialVersionUID = 7430858292285536810L;

    private final static String menuKey = "";

    /**
     * WorkspaceMenu constructor
     * Constructor of WorkspaceMenu class from action controller
     * @param ctrl - Action controller
     */
    public WorkspaceMenu(ActionController ctrl)
    {
        super(Localization.getLabel(menuKey));
        Validator.nonnull(ctrl);
        setMnemonic(Localization.getMnemonic(menuKey));
        add(ctrl.getNewOrganizationAction());
        add(ctrl.getNewScriptPackageAction());
        add(ctrl.getNewPackageVersionAction());
        add(ctrl.getNewScriptAction());
        add(ctrl.getDeleteScriptPackagesAction());
        add(ctrl.getDeleteItemAction());
        add(ctrl.getDeleteScriptsAction());
        add(ctrl.getValidateAction());
        addSeparator();
        add(ctrl.getExportAction());
        add(ctrl.getImportAction());
    } //WorkspaceMenu()

}
