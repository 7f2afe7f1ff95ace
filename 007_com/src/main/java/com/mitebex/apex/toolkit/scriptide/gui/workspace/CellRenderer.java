/*
 * Renders each node of the workspace tree as a text label. The colour depends on whether the
 * workspace model marks the item validated. The font depends on whether the desktop model holds an
 * outdated script among those the workspace model returns for the item. The text is chosen by the
 * node's concrete type. Both models are queried afresh on every paint, so a repaint picks up their
 * current state.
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

/**
 * The same component is returned for every cell, so each call sets foreground and font again
 * rather than relying on the previous row's values.
 */
class CellRenderer extends DefaultTreeCellRenderer {

    private WorkspaceModel ws;
    private DesktopModel dt;

    public CellRenderer(WorkspaceModel ws, DesktopModel dt) {
        this.ws = ws;
        this.dt = dt;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                 boolean leaf, int row, boolean hasFocus) {
        // Runs first so the base class sets selection, icon and default toString text; the setters
        // after it then override the foreground, so selected rows also show the validated or
        // unvalidated colour.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Apply the color first
        setColor((WSItem) value);

        // Next font
        setFont((WSItem) value);

        // Apply the correct text
        if (value instanceof WSRoot) {
            // The cast to WSItem above throws ClassCastException for any other node, while a
            // WSItem of none of these six types keeps the base class's toString text.
            configure(tree, (WSRoot) value, sel, expanded, leaf, row, hasFocus);
        } else if (value instanceof WSOrganization) {
            configure(tree, (WSOrganization) value, sel, expanded, leaf, row, hasFocus);
        } else if (value instanceof WSScriptPackage) {
            configure(tree, (WSScriptPackage) value, sel, expanded, leaf, row, hasFocus);
        } else if (value instanceof WSPackageVersion) {
            configure(tree, (WSPackageVersion) value, sel, expanded, leaf, row, hasFocus);
        } else if (value instanceof WSScriptType) {
            configure(tree, (WSScriptType) value, sel, expanded, leaf, row, hasFocus);
        } else if (value instanceof WSScript) {
            configure(tree, (WSScript) value, sel, expanded, leaf, row, hasFocus);
        }

        // Returning the renderer itself is the DefaultTreeCellRenderer contract; its properties
        // now describe only the current row.
        return this;
    }

    private void configure(JTree tree, WSRoot wsroot, boolean sel, boolean expanded,
                           boolean leaf, int row, boolean hasFocus) {
        // Root name only
        setText(wsroot.getName());
    }

    private void configure(JTree tree, WSOrganization wso, boolean sel, boolean expanded,
                           boolean leaf, int row, boolean hasFocus) {
        // Org name only
        setText(wso.getName());
    }

    private static final String separator = "";
    /**
     * The text is the name, separator, the type's toString and a closing ")". For example, name
     * "core" with type text "T" yields "core" + separator + "T" + ")".
     */
    private void configure(JTree tree, WSScriptPackage wssp, boolean sel, boolean expanded,
                           boolean leaf, int row, boolean hasFocus) {
        // Package name followed by its type
        setText(wssp.getName() + separator + wssp.getType().toString() + ")");
    }

    private void configure(JTree tree, WSPackageVersion wspv, boolean sel, boolean expanded,
                           boolean leaf, int row, boolean hasFocus) {
        // Package version name only
        setText(wspv.getName());
    }

    private void configure(JTree tree, WSScriptType wss, boolean sel, boolean expanded,
                           boolean leaf, int row, boolean hasFocus) {
        // Script type name only
        setText(wss.getType().toString());
    }

    /**
     * The contains check guards find, so find is called only for scripts the desktop holds; an
     * open outdated script named "main" renders as "main*", anything else as its plain name.
     */
    private void configure(JTree tree, WSScript wss, boolean sel, boolean expanded,
                           boolean leaf, int row, boolean hasFocus) {
        // Script name only if it isn't outdated
        if (dt.contains(wss) && dt.find(wss).isOutdated()) {
            // If it is outdated then append a mark
            setText(wss.getName() + "*");
            return;
        }
        // Not currently open or it's not outdated.
        setText(wss.getName());
    }

    /**
     * Validation state comes from the workspace model per item, so siblings can differ in colour.
     */
    private void setColor(WSItem item) {
        if (ws.isValidated(item)) {
            setForeground(Settings.getValidatedColor());
        } else {
            setForeground(Settings.getUnvalidatedColor());
        }
    }

    /**
     * If any script returned for this item is outdated on the desktop, the outdated font is used,
     * which lets a parent node flag outdated scripts beneath it.
     */
    private void setFont(WSItem item) {
        if (dt.containsOutdated(ws.getScripts(item))) {
            setFont(Settings.getWorkspaceTreeOutdatedFont());
        } else {
            setFont(Settings.getWorkspaceTreeFont());
        }
    }
}
