/*
 * A Swing panel that shows the workspace tree model in a JTree and keeps three selections in step:
 * the tree's, the workspace controller's and the desktop's. Workspace model events select and
 * scroll the tree or clear it. Tree model insert events expand new nodes. Desktop list events
 * either refresh a script's nodes through the tree model or pass the desktop selection on to the
 * workspace controller. The tree's own selection drives both controllers. Mouse input shows a
 * popup menu chosen by the clicked node's depth, and a double-click on a script either opens it on
 * the desktop or brings its existing desktop file forward.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopScriptFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModelEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModelListener;
import com.mitebex.apex.toolkit.scriptide.gui.ActionController;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopController;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

////////////////////////////////////////////////////////////////////////////////////////////////
public class WorkspaceTreeView extends JPanel
////////////////////////////////////////////////////////////////////////////////////////////////
{
  /**
   * Used to test whether a workspace script is already open and to find its desktop file.
   */
  private DesktopModel dt;
  private WorkspaceController wsCtrl;
  private DesktopController dtCtrl;

  private JTree tree;

  /**
   * There is one popup per tree depth, and showPopup picks among them by the clicked path's
   * component count (1 to 6).
   */
  private JPopupMenu rootMenu;
  private JPopupMenu organizationMenu;
  private JPopupMenu packageMenu;
  private JPopupMenu versionMenu;
  private JPopupMenu typeMenu;
  private JPopupMenu scriptMenu;

  /**
   * Inner Class - WorkspaceListener
   */    
  ////////////////////////////////////////////////////////////////////////////////////////////////
  private class WorkspaceListener implements WorkspaceModelListener
  ////////////////////////////////////////////////////////////////////////////////////////////////
  {
    @Override public void itemSelected(WorkspaceModelEvent wEvent)
    {
      selectAndScroll(wEvent.getItem());
    }

    @Override public void selectionCleared(WorkspaceModelEvent wEvent)
    {
      tree.clearSelection();
    }
  }

  /**
   * Inner Class - TreeListener
   */
  private class TreeListener implements TreeModelListener
  {
    @Override public void treeNodesChanged(TreeModelEvent tEvent) { tree.repaint(); }

    @Override public void treeNodesInserted(TreeModelEvent tEvent)
    {
      // The event path ends at the parent that received the new children, not at the children
      // themselves.
      Object item = tEvent.getTreePath().getLastPathComponent();

      if (item instanceof WSScriptPackage)
      {
        // Each inserted child is selected, scrolled to and expanded in turn, so with several
        // children the last one ends up selected under single selection. Parents other than
        // packages and scripts are ignored.
        for(Object o : tEvent.getChildren())
        {
          selectAndScroll(((WSItem) o));

          tree.expandPath(getPathToRoot(((WSItem) o)));
        }
      }
      else if (item instanceof WSScript)
      {
        tree.expandPath(getPathToRoot(((WSItem) item)));
      }
    }

    @Override public void treeNodesRemoved(TreeModelEvent tEvent) { }

    @Override public void treeStructureChanged(TreeModelEvent tEvent)
    {
      tree.expandPath(tEvent.getTreePath());
    }
  }

  /**
   * Inner Class - DesktopListener
   */
  private class DesktopListener implements SelectableListListener<DesktopFile>
  {
    @Override public void itemAdded(SelectableListEvent<DesktopFile> dEvent)
    {
      // Adding, removing or changing a desktop script file makes scriptChanged notify the tree
      // model about that script's nodes. Non-script desktop files are ignored.
      if (dEvent.getItem() instanceof DesktopScriptFile)
      {
        scriptChanged(((DesktopScriptFile)dEvent.getItem()).getScript());
      }
    }

    @Override public void itemRemoved(SelectableListEvent<DesktopFile> dEvent)
    {
      if (dEvent.getItem() instanceof DesktopScriptFile)
      {
        scriptChanged(((DesktopScriptFile)dEvent.getItem()).getScript());
      }
    }

    @Override public void itemChanged(SelectableListEvent<DesktopFile> dEvent)
    {
      if (dEvent.getItem() instanceof DesktopScriptFile)
      {
        scriptChanged(((DesktopScriptFile)dEvent.getItem()).getScript());
      }
    }

    @Override public void itemSelected(SelectableListEvent<DesktopFile> dEvent)
    {
      if (dEvent.getItem() instanceof DesktopScriptFile)
      {
        wsCtrl.select(((DesktopScriptFile)dEvent.getItem()).getScript());
      }
    }

    @Override public void selectionCleared(SelectableListEvent<DesktopFile> dEvent)
    {
      // The workspace selection is cleared only when the event carries a script file.
      if (dEvent.getItem() instanceof DesktopScriptFile)
      {
        wsCtrl.clearSelection();
      }
    }
  }

  /**
   * Inner Class - SelectionListener
   */
  private class SelectionListener implements TreeSelectionListener
  {
    @Override public void valueChanged(TreeSelectionEvent sEvent)
    {
      // Single-tree selection makes this the only selected node. The cast assumes every tree node
      // is a WSItem. The value is null once the selection is emptied.
      WSItem node = (WSItem) (tree.getLastSelectedPathComponent());

      if (node != null)
      {
        wsCtrl.select(node);

        // When the selected script is already open, its desktop file is selected as well, so both
        // views show the same script.
        if ((node instanceof WSScript) && (dt.contains(((WSScript) node))))
        {
          dtCtrl.select(dt.find(((WSScript) node)));
        }

        return;
      }

      wsCtrl.clearSelection();
    }
  }

  /**
   * Inner Class - MouseListener
   */
  private class MouseListener extends MouseInputAdapter
  {
    @Override public void mousePressed(MouseEvent mEvent)
    {
      // The popup trigger is checked on both press and release because Swing platforms differ in
      // which of the two events reports it.
      if (mEvent.isPopupTrigger())
      {
        showPopup(mEvent.getX(), mEvent.getY());
      }
      else if (mEvent.getButton() == MouseEvent.BUTTON1)
      {
        if (mEvent.getClickCount() == 2)
        {
          openOrViewScript(mEvent.getX(), mEvent.getY());
        }
      }
    }

    @Override public void mouseReleased(MouseEvent mEvent)
    {
      if (mEvent.isPopupTrigger())
      {
        showPopup(mEvent.getX(), mEvent.getY());
      }
    }
  }

  /**
   * Constructor
   * 
   * @param ws The <code>WorkspaceModel</code>
   * @param dt The <code>DesktopModel</code>
   * @param wsCtrl The <code>WorkspaceController</code>
   * @param dtCtrl The <code>DesktopController</code>
   * @param aCtrl The <code>ActionController</code> used by the popup menus
   */
  public WorkspaceTreeView(WorkspaceModel ws, DesktopModel dt,
    WorkspaceController wsCtrl, DesktopController dtCtrl, ActionController aCtrl)
  {
    //Validate
    Validator.nonnull(ws);
    Validator.nonnull(dt);
    Validator.nonnull(wsCtrl);
    Validator.nonnull(dtCtrl);
    Validator.nonnull(aCtrl);

    //Set up
    this.dt = dt;
    this.wsCtrl = wsCtrl;
    this.dtCtrl = dtCtrl;

    //Add model listeners
    ws.addWorkspaceModelListener(new WorkspaceListener());
    // The model listeners are attached before the JTree is created on the same tree model.
    ws.getTreeModel().addTreeModelListener(new TreeListener());
    dt.addSelectableListListener(new DesktopListener());

    //Create the tree
    tree = new JTree(ws.getTreeModel());
    tree.setCellRenderer(new CellRenderer(ws, dt));
    // Single selection is what lets SelectionListener rely on getLastSelectedPathComponent.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    //Add tree listeners
    tree.addTreeSelectionListener(new SelectionListener());

    MouseListener ml = new MouseListener();

    tree.addMouseMotionListener(ml);
    tree.addMouseListener(ml);

    //Set up UI
    setLayout(new BorderLayout());
    // strings[1] is passed as the BorderLayout constraint for the scroll pane.
    add(new JScrollPane(tree), strings[1]);

    rootMenu = new RootMenu(aCtrl);
    organizationMenu = new OrganizationMenu(aCtrl);
    packageMenu = new PackageMenu(aCtrl);
    versionMenu = new VersionMenu(aCtrl);
    typeMenu = new TypeMenu(aCtrl);
    scriptMenu = new ScriptMenu(aCtrl);
  }

  /**
   * Selects the node at the given location and shows the popup menu for its tree level.
   * 
   * @param x horizontal position within the tree
   * @param y vertical position within the tree
   */
  private void showPopup(int x, int y)
  {
    // The result is null when the point is not over a node row, in which case no menu is shown.
    TreePath path = tree.getPathForLocation(x, y);

    if (path == null)
    {
      return;
    }
    else
    {
      // The clicked node becomes the selection before the menu appears, which also fires
      // SelectionListener and updates both controllers.
      tree.setSelectionPath(path);
    }

    JPopupMenu popup = null;

    // The path count is the node's depth including the root. For example, root, organization,
    // package, version, type and script gives 6, which selects scriptMenu.
    switch (path.getPathCount())
    {
      case 1:
        popup = rootMenu;
        break;
      case 2:
        popup = organizationMenu;
        break;
      case 3:
        popup = packageMenu;
        break;
      case 4:
        popup = versionMenu;
        break;
      case 5:
        popup = typeMenu;
        break;
      case 6:
        popup = scriptMenu;
        break;
      default:
        // Any depth outside 1 to 6 throws an IllegalStateException built from strings[0] and the
        // depth.
        throw StandardExceptions.newInstance(IllegalStateException.class, strings[0], path.getPathCount());
    }

    popup.show(this, x, y);
  }

  /**
   * Opens the script at the given location on the desktop, or selects it if already open.
   * 
   * @param x horizontal position within the tree
   * @param y vertical position within the tree
   */
  private void openOrViewScript(int x, int y)
  {
    //Get the node under the mouse
    TreePath path = tree.getPathForLocation(x, y);

    if (path == null)
    {
      return;
    }
    else
    {
      tree.setSelectionPath(path);
    }

    // Only script nodes react to a double-click. Any other node is just selected.
    if (path.getLastPathComponent() instanceof WSScript)
    {
      //Determine whether to open or view the editor
      WSScript script = (WSScript) path.getLastPathComponent();

      // A script not yet on the desktop is opened; otherwise its existing desktop file is
      // selected, so a double-click never opens a second copy.
      if (!dt.contains(script))
      {
        dtCtrl.open(script);
      }
      else
      {
        dtCtrl.select(dt.find(script));
      }
    }
  }

  /**
   * Selects the given item in the tree and scrolls it into view.
   * 
   * @param node the item to select
   */
  private void selectAndScroll(WSItem node)
  {
    TreePath path = getPathToRoot(node);

    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  /**
   * Builds the tree path from the root down to the given item.
   * 
   * @param item the last element of the path
   * @return the path from the root to <code>item</code>
   */
  private TreePath getPathToRoot(WSItem item)
  {
    // Each parent is inserted at the front, so the list reads from root to item. For example, a
    // script whose parents are type, version, package, organization and root yields [root,
    // organization, package, version, type, script].
    Vector<WSItem> nodes = new Vector<WSItem>();

    nodes.add(item);

    WSItem tmp;

    for (;;)
    {
      // The walk stops at the first item whose parent is null, and that item is taken as the root.
      if (item.getParent() == null)
      {
        break;
      }

      // The cast assumes every parent is itself a WSItem.
      tmp = ((WSItem) item.getParent());

      nodes.add(0, tmp);

      item = tmp;
    }

    return (new TreePath(nodes.toArray()));
  }

  /**
   * Notifies the tree model that the script and each of its ancestors changed.
   * 
   * @param script the changed script
   */
  private void scriptChanged(WSScript script)
  {
    // The path must have at least four components, or getPathComponent throws
    // IllegalArgumentException. Prefixes of length 1 to 4 are notified, followed by the full path.
    TreePath path = getPathToRoot(script);
    TreePath parent;

    parent = new TreePath(path.getPathComponent(0));
    tree.getModel().valueForPathChanged(parent, null);

    parent = parent.pathByAddingChild(path.getPathComponent(1));
    tree.getModel().valueForPathChanged(parent, null);

    parent = parent.pathByAddingChild(path.getPathComponent(2));
    tree.getModel().valueForPathChanged(parent, null);

    parent = parent.pathByAddingChild(path.getPathComponent(3));
    tree.getModel().valueForPathChanged(parent, null);

    tree.getModel().valueForPathChanged(path, null);
  }

  /**
   * The two strings are built once when the class loads. strings[0] is the message for an
   * unexpected tree depth and strings[1] is the panel's layout constraint.
   */
  private static final String[] strings = new String[] {
  decode(""),
  decode("") };

  /**
   * Removes the XOR mask from an embedded string.
   * 
   * @param masked the masked text
   * @return the plain text
   */
  private static String decode(String masked)
  {
    // Each character is XORed with a mask chosen by its index modulo 5. For example, index 7 gives
    // 7 % 5 = 2 and mask 15. Because XOR undoes itself, applying decode twice returns the input.
    char[] chars = masked.toCharArray();

    for (int i = 0; i < chars.length; i++)
    {
      int mask;

      switch (i % 5)
      {
        case 0:
          mask = 26;
          break;
        case 1:
          mask = 44;
          break;
        case 2:
          mask = 15;
          break;
        case 3:
          mask = 102;
          break;
        default:
          mask = 23;
          break;
      }

      chars[i] = (char) (chars[i] ^ mask);
    }

    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }
}
