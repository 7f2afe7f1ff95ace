/*
 * Renders each workspace tree node as a label whose text, color and font come from the workspace
 * and desktop models. getTreeCellRendererComponent first lets the Swing default renderer set up
 * the cell. It then sets the color from validation status and the font from whether the desktop
 * reports the item's scripts as outdated. Finally a type-specific configure overload sets the
 * text. Script packages show name, SEPARATOR, type and a closing parenthesis, and outdated scripts
 * open on the desktop get a trailing asterisk. Swing reuses one renderer component for every cell,
 * so each call must set again every property a previous cell may have changed.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

//##############################################################################
//
// CellRenderer
//
/**
 * CellRenderer is a customization of the viewable JTree, in charge
 * of representing the workspace items.
 *
 */
class CellRenderer extends DefaultTreeCellRenderer {
    /**
     * Assigned once by the static block below and placed between a package's name and its type.
     */
    private static final String SEPARATOR;

    // Decodes the encoded separator constant.
    static {
        // Each character is XORed with a key chosen by its index mod 5, and the interned result is
        // assigned to the final field.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        SEPARATOR = new String(chars).intern();
    }

    /**
     * Answers whether an item is validated and which scripts belong to an item.
     */
    private WorkspaceModel ws;
    /**
     * Answers whether a script is open on the desktop and whether it is outdated.
     */
    private DesktopModel dt;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * 
     * @param ws    Workspace Model
     * @param dt    Desktop Model (used to show changes)
     */
    public CellRenderer(WorkspaceModel ws, DesktopModel dt) {
        this.ws = ws;
        this.dt = dt;
    }

    //------------------------------------------------------------------------------

    /* (non-Javadoc)
     * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
     */
    @Override
	public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        // Read once per call, so every check in this call sees the same value.
        int flag = WorkspaceController.z;
        // The super call resets text, icon and selection colors for this cell first; setColor then
        // replaces the foreground it chose.
        super.getTreeCellRendererComponent(
                tree, value, sel, expanded, leaf, row, hasFocus);

        // value is cast to WSItem without a check, so any node in the tree model that is not a
        // WSItem throws ClassCastException here.
        setColor((WSItem) value);
        setFont((WSItem) value);

        // The checks run from root down to script. When flag is zero the first match returns.
        // Otherwise each matching configure runs in turn and the last one's text stays.
        if (value instanceof WSRoot) {
            configure(
                    tree, (WSRoot) value, sel, expanded, leaf, row, hasFocus);
                    if (flag == 0) return this; }

        if (value instanceof WSOrganization) {
            configure(
                    tree,
                    (WSOrganization) value,
                    sel,
                    expanded,
                    leaf,
                    row,
                    hasFocus);
                    if (flag == 0) return this; }

        if (value instanceof WSScriptPackage) {
            configure(
                    tree, (WSScriptPackage) value,  sel,expanded,leaf,row,hasFocus);
                    if (flag == 0) return this; }

        if (value instanceof WSPackageVersion) {
            configure(
                    tree,
                    (WSPackageVersion) value,
                    sel,
                    expanded,
                    leaf,
                    row,
                    hasFocus);
                    if (flag == 0) return this; }

        if (value instanceof WSScriptType) {
            configure(
                    tree,
                    (WSScriptType) value,
                    sel,
                    expanded,
                    leaf,
                    row,
                    hasFocus);
                        if (flag == 0) return this; }

        // Checked last, so no early return is needed. A value matching none of these types keeps
        // the text set by the super call.
        if (value instanceof WSScript) {
            configure(tree, (WSScript) value, sel, expanded, leaf, row, hasFocus);
        }

        return this;
    }

    //------------------------------------------------------------------------------

    private void configure(
            JTree tree,
            WSRoot wss,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        setText(wss.getName());
    }

    //------------------------------------------------------------------------------

    private void configure(
            JTree tree,
            WSOrganization wso,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        setText(wso.getName());
    }

    //------------------------------------------------------------------------------

    private void configure(
            JTree tree,
            WSScriptPackage wssp,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        // For a package named Lib of type T the text is Lib, then SEPARATOR, then T, then ")".
        StringBuilder buf = new StringBuilder();
        buf.append(wssp.getName());
        buf.append(SEPARATOR);
        buf.append(wssp.getType().toString());
        buf.append(")");
        setText(buf.toString());
    }

    //------------------------------------------------------------------------------

    private void configure(
            JTree tree,
            WSPackageVersion wspv,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        setText(wspv.getName());
    }

    //------------------------------------------------------------------------------

    private void configure(
            JTree tree,
            WSScriptType wsst,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        setText(wsst.getType().toString());
    }

    //------------------------------------------------------------------------------

    private void configure(
            JTree tree,
            WSScript wss,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        // contains is tested before find, so find is reached only for scripts open on the desktop.
        // An outdated open script named Main is shown as Main*.
        if (dt.contains(wss) && dt.find(wss).isOutdated()) {
            setText(wss.getName() + "*");
        	// When WorkspaceController.z is nonzero, the plain name set below replaces the starred
        	// text.
        	if (WorkspaceController.z == 0) return;
        } 
        setText(wss.getName());
    }

    //------------------------------------------------------------------------------

    private void setColor(WSItem wsi) {
    	// Validated items get the validated color. When WorkspaceController.z is nonzero, the
    	// unvalidated color below overwrites it.
    	if (ws.isValidated(wsi)) {
            setForeground(Settings.getValidatedColor());
            if (WorkspaceController.z == 0) return; 
        }

        setForeground(Settings.getUnvalidatedColor());
    }

    //------------------------------------------------------------------------------

    private void setFont(WSItem wsi) {
    	// Uses the outdated font when dt.containsOutdated returns true for the scripts that ws
    	// returns for this item. This lets a container node show that scripts below it are
    	// outdated.
    	if (dt.containsOutdated(ws.getScripts(wsi))) {
            setFont(Settings.getWorkspaceTreeOutdatedFont());
            if (WorkspaceController.z == 0) return; 
        } 

        // Resetting the normal font is needed because the same component draws every row, and an
        // earlier row may have left the outdated font.
        setFont(Settings.getWorkspaceTreeFont());
    }

    //------------------------------------------------------------------------------

}
