/*
 * Shows the workspace model as a single-selection JTree in a scroll pane and keeps it in step with
 * the desktop of open scripts. Tree selections are reported to WorkspaceController. A right-click
 * picks a pop-up menu by the depth of the clicked path, and a left double-click on a script opens
 * it through DesktopController or selects its existing tab. Listeners on the workspace, its tree
 * model and the desktop swap in a new model when an organization restarts, select newly inserted
 * items, refresh a script's ancestors when its dirty flag changes, and follow the desktop's
 * selected script. Tree paths are rebuilt by walking WSItem parents up to the root.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModelAdapter;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModelEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModelAdapter;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModelEvent;
import com.mitebex.apex.toolkit.scriptide.gui.ActionController;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopController;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class WorkspaceTreeView extends JPanel {

    private static final String[] decoded;

    /**
     * The desktop model is kept to check whether a script is already open and to find its tab; the
     * workspace model itself is not stored, only reached through the tree's model.
     */
    private DesktopModel dt;
    private WorkspaceController wsCtrl;
    private DesktopController dtCtrl;
    private JTree tree;
    /*
     ** Right-click pop-up menus for each workspace-item type.
     */
    private JPopupMenu rootMenu;
    private JPopupMenu organizationMenu;
    private JPopupMenu packageMenu;
    private JPopupMenu versionMenu;
    private JPopupMenu typeMenu;
    private JPopupMenu scriptMenu;


    /**
     * Every argument is checked before any listener is registered, so a rejected call attaches
     * nothing to the models.
     */
    public WorkspaceTreeView(WorkspaceModel ws, DesktopModel dt, WorkspaceController wsCtrl, DesktopController dtCtrl, ActionController actions) {
        super();

        Validator.nonnull(ws);
        Validator.nonnull(dt);
        Validator.nonnull(wsCtrl);
        Validator.nonnull(dtCtrl);
        Validator.nonnull(actions);

        this.dt     = dt;
        this.wsCtrl = wsCtrl;
        this.dtCtrl = dtCtrl;

        /*
         ** Models.
         */
        ws.addWorkspaceModelListener(new WorkspaceListener());
        ws.getTreeModel().addTreeModelListener(new TreeListener());
        dt.addSelectableListListener(new DesktopListener());

        /*
         ** Tree view of workspace.
         */
        tree = new JTree(ws.getTreeModel());
        tree.setCellRenderer(new CellRenderer(ws, dt));
        // Single selection means SelectionListener sees at most one lead path, which it passes
        // straight to the controller.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new SelectionListener());
        MouseListener ml = new MouseListener();
        tree.addMouseMotionListener(ml);
        tree.addMouseListener(ml);

        /*
         ** GUI.
         */
        setLayout(new BorderLayout());
        // The scroll pane goes into the BorderLayout region named by the string table.
        add(new JScrollPane(tree), decoded[1]);

        /*
         ** Pop-up menus.
         */
        //   Root
        rootMenu = new RootMenu(actions);
        //   Organization
        organizationMenu = new OrganizationMenu(actions);
        //   Package
        packageMenu = new PackageMenu(actions);
        //   Version
        versionMenu = new VersionMenu(actions);
        //   Type
        typeMenu = new TypeMenu(actions);
        //   Script
        scriptMenu = new ScriptMenu(actions);

        return;
    }


    /**
     * On an organization restart the tree is pointed at the tree model carried by the event. When
     * a script's dirty flag changes, its rows are refreshed through scriptChanged.
     */
    private class WorkspaceListener extends WorkspaceModelAdapter {
        public void restartOfOrganization(WorkspaceModelEvent wme) {
            super.restartOfOrganization(wme);

            tree.setModel(wme.getWSTreeModel());

            return;
        }

        public void scriptDirtyChanged(WorkspaceModelEvent wme) {
            super.scriptDirtyChanged(wme);

            scriptChanged(wme.getScript());

            return;
        }
    }


    private class TreeListener implements TreeModelListener {
        public void treeNodesChanged(TreeModelEvent tme) {
            return;
        }

        /**
         * Only the first inserted child is selected, and only if it is a WSItem; selecting it also
         * fires SelectionListener, so the controller learns of the new item too.
         */
        public void treeNodesInserted(TreeModelEvent tme) {
            // bring a newly added item into view
            Object[] kids = tme.getChildren();
            if (kids != null && kids.length > 0 && kids[0] instanceof WSItem) {
                selectAndScroll((WSItem)kids[0]);
            }

            return;
        }

        public void treeNodesRemoved(TreeModelEvent tme) {
            return;
        }

        public void treeStructureChanged(TreeModelEvent tme) {
            return;
        }
    }


    private class SelectionListener implements TreeSelectionListener {
        /**
         * A null lead path means the selection was cleared, for example by DesktopListener when
         * the desktop has no selected item, and this is reported separately from a change.
         */
        public void valueChanged(TreeSelectionEvent tse) {
            TreePath treePath = tse.getNewLeadSelectionPath();
            if (treePath == null) {
                wsCtrl.selectionCleared();
                return;
            }

            wsCtrl.selectionChanged(treePath.getLastPathComponent());

            return;
        }
    }


    private class DesktopListener extends DesktopModelAdapter {
        /**
         * Mirrors the desktop selection in the tree. Scripts that are not WSScript are ignored.
         * The path comparison skips re-selecting a path the tree already shows, so no extra
         * selection event or scroll is fired.
         */
        public void selectedItemChanged(DesktopModelEvent e) {
            if (e.getSelectedItem() == null) {
                tree.setSelectionPath(null);
                return;
            }

            // if we're displaying a workspace script, make sure the workspace tree selects it
            Object script = e.getSelectedItem().getScript();
            if (!(script instanceof WSScript)) {
                return;
            }

            if (getPathToRoot((WSScript)script).equals(tree.getSelectionPath())) {
                return;
            }

            selectAndScroll((WSScript)script);

            return;
        }
    }


    private class MouseListener extends MouseAdapter {
        /**
         * Pop-ups open on press of button 3. The double-click test needs exactly two clicks of
         * button 1, so a third quick click does nothing.
         */
        public void mousePressed(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON3) {
                showPopup(e.getX(), e.getY());
                return;
            }

            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                openOrViewScript(e.getX(), e.getY());
                return;
            }

            return;
        }
    }


    /**
     * Clicks on empty space are ignored. The clicked node is selected before the menu shows, so
     * WorkspaceController sees it as the selection. Depth picks the menu: a script path root,
     * organization, package, version, type, script has 6 components; any other count throws
     * IllegalStateException with the count.
     */
    private void showPopup(int x, int y) {
        TreePath treePath = tree.getPathForLocation(x, y);
        if (treePath == null) {
            return;
        }
        tree.setSelectionPath(treePath);

        JPopupMenu popup = null;
        switch (treePath.getPathCount()) {
        case 1:
            // root
            popup = rootMenu;
            break;

        case 2:
            // organization
            popup = organizationMenu;
            break;

        case 3:
            // package
            popup = packageMenu;
            break;

        case 4:
            // version
            popup = versionMenu;
            break;

        case 5:
            // type
            popup = typeMenu;
            break;

        case 6:
            // script
            popup = scriptMenu;
            break;

        default:
            throw StandardExceptions.newInstance(IllegalStateException.class, decoded[0], treePath.getPathCount());
        }

        popup.show(this, x, y);

        return;
    }

    /**
     * Selects the double-clicked node, then acts only on WSScript leaves: an unopened script is
     * opened, and an open one has its existing desktop entry selected instead of being opened a
     * second time.
     */
    private void openOrViewScript(int x, int y) {
        TreePath treePath = tree.getPathForLocation(x, y);
        if (treePath == null) {
            return;
        }
        tree.setSelectionPath(treePath);

        // make sure a script is selected
        if (!(treePath.getLastPathComponent() instanceof WSScript)) {
            return;
        }
        WSScript script = (WSScript)treePath.getLastPathComponent();

        // if the script isn't already opened, open it
        if (!dt.contains(script)) {
            dtCtrl.open(script);
            return;
        }

        // select the script tab
        dtCtrl.select(dt.find(script));

        return;
    }


    /**
     * scrollPathToVisible expands collapsed ancestors as needed and scrolls the enclosing
     * JScrollPane so the selected row shows.
     */
    private void selectAndScroll(WSItem item) {
        // select the item
        TreePath treePath = getPathToRoot(item);
        tree.setSelectionPath(treePath);

        // make sure the item is visible
        tree.scrollPathToVisible(treePath);

        return;
    }


    /**
     * Builds the path leaf-first by inserting each parent at the front. For a script under type,
     * version, package and organization this gives the six-element path root to script. Every
     * ancestor must be a WSItem, or the cast fails.
     */
    private TreePath getPathToRoot(WSItem item) {
        Vector path = new Vector();
        path.add(item);

        while (item.getParent() != null) {
            item = (WSItem)item.getParent();
            path.add(0, item);
        }

        return new TreePath(path.toArray());
    }


    /**
     * Calls valueForPathChanged for each prefix of depths 1 to 5 and then the full path, so every
     * row from the root down to the script is notified. This expects the script at depth 6, as
     * showPopup's table does; a shorter path makes getPathComponent throw.
     */
    private void scriptChanged(WSScript script) {
        // path from the root down to the script
        TreePath fullPath = getPathToRoot(script);

        // send a path changed event for each containing element
        TreePath nodePath = new TreePath(fullPath.getPathComponent(0));
        tree.getModel().valueForPathChanged(nodePath, null);

        nodePath = nodePath.pathByAddingChild(fullPath.getPathComponent(1));
        tree.getModel().valueForPathChanged(nodePath, null);

        nodePath = nodePath.pathByAddingChild(fullPath.getPathComponent(2));
        tree.getModel().valueForPathChanged(nodePath, null);

        nodePath = nodePath.pathByAddingChild(fullPath.getPathComponent(3));
        tree.getModel().valueForPathChanged(nodePath, null);

        tree.getModel().valueForPathChanged(fullPath, null);

        return;
    }

    static {
        // Two-entry string table: index 0 is the pop-up depth error message, and index 1 is the
        // layout region for the scroll pane.
        String[] strings = new String[2];
        strings[0] = decode("");
        strings[1] = decode("");
        decoded = strings;
    }

    /**
     * Same position-keyed XOR scheme as the dialog, with its own five keys chosen by index modulo
     * 5; the result is interned.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
