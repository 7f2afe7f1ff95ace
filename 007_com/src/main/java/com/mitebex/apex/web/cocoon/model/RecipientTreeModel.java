package com.mitebex.apex.web.cocoon.model;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.web.cocoon.actions.WebUIUtility;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cocoon.environment.Request;
import org.apache.cocoon.forms.formmodel.tree.Tree;
import org.apache.cocoon.forms.formmodel.tree.TreeModel;
import org.apache.cocoon.forms.formmodel.tree.TreeModelHelper;
import org.apache.cocoon.forms.formmodel.tree.TreeModelListener;
import org.apache.cocoon.forms.formmodel.tree.TreePath;

/**
 * Cocoon tree model for choosing notification recipients. Nodes load their children lazily through
 * initialize(). Selection and expansion are kept as TreePath sets built from node keys: "Root",
 * then recipient ids.
 */
public class RecipientTreeModel implements TreeModel {


  
  private final Set<TreePath> expandedPaths = new HashSet<TreePath>();
  private final Set<TreePath> selectedPaths = new HashSet<TreePath>();
  private TreeModelHelper helper = new TreeModelHelper(this);
  private final String widgetId;
  private final TreeNode root;
  
  // Used to restrict what a model can target. When this is true, a selected group
  // is not targeted if any member of one of its teams is selected.
  private boolean restrictedGroupTargeting = false;

  // Used to make sure the root node is only expanded on the first load.
  private boolean expandRootNodeOnLoad = true;
  
  // Filter string used to constrain which groups display within the recipient tree model
  private String groupNameFilter;
  
  /**
   * A node that wraps one Recipient. Children stay null until they are added or loaded by
   * initialize(), and they are keyed by recipient id in insertion order. A child whose id is
   * already present replaces the earlier one in its original position.
   */
  public static class RecipientTreeNode implements TreeNode {
    
    /**
     * Recipient represented by this node.
     */
    protected Recipient parent;
    protected Map children;
    protected WebUIUtility webuiUtility;
    protected boolean isMembersEmpty;
    
    public RecipientTreeNode() {
      parent = new TeamImpl();
      parent.setTargetName("Root");
      // parent is a placeholder team rather than null, so isRoot() is false here and getKey() uses
      // its id.
      isMembersEmpty = isMembersEmpty();
    }
    
    /**
     * parent stays null, so this node reports itself as root with key "Root" and the groups become
     * its direct children. With no groups, children stays null and the node is a leaf.
     */
    public RecipientTreeNode(Collection<Group> groups) {
      for (Group group : groups) {
        add(group);
      }
      isMembersEmpty = isMembersEmpty();
    }
    
    public RecipientTreeNode(Recipient parent) {
      this.parent = parent;
      isMembersEmpty = isMembersEmpty();
    }
    
    public RecipientTreeNode(Recipient parent, WebUIUtility webuiUtility) {
      this.parent = parent;
      this.webuiUtility = webuiUtility;
      isMembersEmpty = isMembersEmpty();
    }
    
    /**
     * This does work only while children is null. If there are no members or no webuiUtility,
     * children remains null and a later call tries again. Each child gets the same webuiUtility,
     * which group children need for isMembersEmpty and getMembers.
     */
    public void initialize() {
      if (children == null) {
        Collection<GroupableRecipient> members = getMembers();
        if (members != null && webuiUtility != null) {
          for (GroupableRecipient recipient : members) {
            // Load the member through its service before adding it
            switch (recipient.getCategory()) {
            case PERSON:
              webuiUtility.getPersonService().getPerson(recipient.getId());
              break;
            case DEVICE:
              webuiUtility.getDeviceService().getDevice(recipient.getId());
              break;
            case TEAM:
              webuiUtility.getTeamService().getTeamById(recipient.getId());
              break;
            case GROUP:
              webuiUtility.getGroupService().getCoverage(recipient.getId());
              break;
            case DYNAMIC_TEAM:
              webuiUtility.getDynamicTeamService().getDynamicTeam(recipient.getId());
              break;
            default:
              break;
            }
            add(recipient, webuiUtility);
          }          
        }
      }
    }
    
    /**
     * Adds a recipient as a child in the recipient tree model
     * @param child
     */
    public void add(Recipient child) {
      if (children == null) {
        children = new LinkedHashMap();
      }
      RecipientTreeNode node = new RecipientTreeNode(child);
      children.put(node.getKey(), node);
    }
    
    /**
     * Adds a recipient as a child in the recipient tree model, passing on the web UI utility
     * @param child
     * @param webuiUtility
     */
    public void add(Recipient child, WebUIUtility webuiUtility) {
      if (children == null) {
        children = new LinkedHashMap();
      }
      RecipientTreeNode node = new RecipientTreeNode(child, webuiUtility);
      children.put(node.getKey(), node);
    }
    
    public Object getRecipient() {
      return parent;
    }
    
    /**
     * Determines if Recipient of this Recipient Node is the root node
     */
    public boolean isRoot() {
      if (parent == null) {
        return true;
      }
      else {
        return false;
      }
    }
    
    /**
     * Determines if a Recipient node is selectable. The root node and 
     * team recipient types are the only node types not valid to select.
     */
    public boolean isSelectable() {
      // Teams only group other recipients; groups, persons and other members can be selected.
      if (!isRoot() && !parent.isTeam()) {
        return true;        
      }
      else {
        return false;
      }
    }
    
    /**
     * Returns the display name for the node.
     */
    public String getName() {
      if (isRoot()) {
        return "Root";
      }
      return parent.getDisplayName();
    }
    
    public String getKey() {
      if (isRoot()) {
        return "Root";
      } else {
        return Long.toString(parent.getId());
      }
    }
    
    /**
     * For groups, the owned teams come from the coverage loaded through the group service, so
     * webuiUtility must be set. For teams, the members are returned. Every other category has none
     * and gets null.
     */
    private Collection<GroupableRecipient> getMembers() {
      if (parent.isGroup()) {
        Collection<GroupableRecipient> groups = new ArrayList<GroupableRecipient>();
        groups.addAll(webuiUtility.getGroupService().getCoverage(parent.getId()).getOwnedTeams());
        return groups;
      } else if (parent.isTeam()) {
        return ((TeamImpl) parent).getMembers();
      }
      return null;
    }
    
    /**
     * Returns the child nodes, or null if none have been added
     */
    public Collection getChildren() {
      if (children == null) {
        return null;
      }
      return children.values();
    }
    
    /**
     * Returns if a node is a leaf node
     */
    public boolean isLeaf() {
      // isMembersEmpty is taken at construction, so later membership changes do not turn a node
      // into a leaf or back. Once children are loaded the node is never a leaf.
      if ((children == null) && isMembersEmpty) {
        return true;
      }
      return false;
    }

    /**
     * Checks if a group contains no teams or if a team has no members.
     * The children are not initialized yet, so this is used to tell leaf nodes apart.
     */
    public boolean isMembersEmpty() {
      if (parent == null) {
        return true;
      }
      if (parent.isGroup() && webuiUtility != null) {
        return webuiUtility.getGroupService().isOwnedTeamsEmpty((GroupImpl) parent);
      }
      if (parent.isTeam()) {
        return ((TeamImpl)parent).getMembers().isEmpty();
      }
      return true;
    }
    
    /**
     * Expects children to be loaded. RecipientTreeNode does not override equals, so the match is
     * by identity. Returns null when the child is not found.
     */
    public String getChildKey(Object child) {
      Iterator iter = children.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry)iter.next();
        if (child.equals(entry.getValue())) {
          return (String)entry.getKey();
        }
      }
      return null;
    }
    
    public Object getChild(String key) {
      return children.get(key);
    }
  }
  
  public RecipientTreeModel(String widgetId, WebUIUtility webuiUtility, Person user){
    this.widgetId = widgetId;
    this.root = new RootRecipientTreeNode(webuiUtility, user);
  }
  
  public RecipientTreeModel(String widgetId, Collection<Group> groups) {
    this.widgetId = widgetId;
    this.root = new RecipientTreeNode(groups);
  }
  
  public RecipientTreeModel(String widgetId, TreeNode root) {
    this.widgetId = widgetId;
    this.root = root;
  }
  
  /**
   * Uses widget id "groups" and a root with no user, so this tree never loads any groups.
   */
  public RecipientTreeModel() {
    this.widgetId = "groups";
    this.root = new RootRecipientTreeNode();
  }
  
  public Object getRoot() {
    return root;
  }

  public Collection getChildren(Object parent) {
    return ((TreeNode) parent).getChildren();
  }

  public boolean isLeaf(Object node) {
    return ((TreeNode)node).isLeaf();
  }

  public String getChildKey(Object parent, Object child) {
    return ((TreeNode)parent).getChildKey(child);
  }

  public Object getChild(Object parent, String key) {
    return ((TreeNode)parent).getChild(key);
  }

  public Object getNode(TreePath path) {
    return helper.getNode(path);
  }

  public void addTreeModelListener(TreeModelListener l) {
    helper.addTreeModelListener(l);
  }

  public void removeTreeModelListener(TreeModelListener l) {
    helper.removeTreeModelListener(l);
  }
  
  public void setModel(Tree widget) {
    if (widget != null) {
      widget.setModel(this);
      // Selection is applied first, then each stored expanded path. A null widget is ignored.
      widget.setSelectionPaths(getSelectionPaths());
      for (TreePath path : expandedPaths) {
        widget.expandPath(path);
      }
    }
  }

  public void readFromRequest(Request request) {
    
    readFromRequest(request, widgetId);
    
  }
  
  public void readFromRequest(Request request, String widgetId) {
    // Get the set of newly selected paths
    String[] selectValues = request.getParameterValues(widgetId + ":select");
    if (selectValues != null) {
      Set<TreePath> newSelection = new HashSet<TreePath>();
      for (int i = 0; i < selectValues.length; i++) {
        newSelection.add(TreePath.valueOf(selectValues[i]));
      }
      
      // Remove old paths from selection (unless they are nested under a collapsed path).
      TreePath[] currentSelection = selectedPaths.toArray(new TreePath[selectedPaths.size()]);
      // The form only posts checkboxes for nodes it rendered, so a selected path is dropped only
      // when its parent is expanded. For example, "Root/12/34" stays selected while "Root/12" is
      // collapsed. A top-level path with no parent is checked against itself. The loop runs over a
      // copy because removeSelectionPath changes selectedPaths.
      for (int i = 0; i < currentSelection.length; i++) {
        TreePath p = currentSelection[i];
        TreePath path = p.getParentPath() != null ? p.getParentPath() : p;
        if (isExpanded(path) && ! newSelection.contains(p)) {
          removeSelectionPath(p);
        }
      }
      
      // Add new paths to selection
      Iterator iter = newSelection.iterator();
      while (iter.hasNext()) {
        addSelectionPath((TreePath)iter.next());
      }
    } else {
      // If nothing is selected in the form, we remove paths that are not
      // nested under a collapsed path.
      TreePath[] currentSelection = selectedPaths.toArray(new TreePath[selectedPaths.size()]);
      // With an empty submission the same rule applies: every visible selected path is dropped and
      // hidden ones are kept.
      for (int i = 0; i < currentSelection.length; i++) {
        TreePath p = currentSelection[i];
        TreePath path = p.getParentPath() != null ? p.getParentPath() : p;
        if (isExpanded(path)) {
          removeSelectionPath(p);
        }
      }
    }
    
    // Read the action to perform, if any
    String action = request.getParameter(widgetId + ":action");
    if (action != null && action.length() != 0) {
      // Read path on which an action was requested
      String pathValue = request.getParameter(widgetId + ":path");
      // When the action has no path, the selection update above has already been applied.
      if (pathValue == null || pathValue.length() == 0)
        return;
      TreePath path = TreePath.valueOf(pathValue);
      
      // Do the action
      if ("expand".equals(action)) {
        expandPath(path);
      } else if ("collapse".equals(action)) {
        collapsePath(path);
      } else if ("toggle-collapse".equals(action)) {
        // Toggle expand or collapse.
        if (isExpanded(path)) {
          collapsePath(path);
        } else {
          expandPath(path);
        }
      } else if ("select".equals(action)) {
        addSelectionPath(path);
      } else if ("unselect".equals(action)) {
        removeSelectionPath(path);
      } else if ("toggle-select".equals(action)) {
        // Toggle select or unselect on a node.
        if (isPathSelected(path)) {
          removeSelectionPath(path);
        } else {
          addSelectionPath(path);
        }
      } else if ("toggle-collapse-and-select".equals(action)) {
        // Expand and select the levels below a selected node, otherwise collapse and unselect them
        if (isPathSelected(path)) {
          // The branch depends on the checkbox state read above. Two levels expand the node and
          // its children. Three levels select the node, its children and their children, such as a
          // group, its teams and their members. Teams are not selectable, so only the group and
          // the members end up selected.
          expandPath(path, 2);
          addSelectionPath(path, 3);
        } else {
          // Collapses and unselects the same depths that the selected branch expands and selects.
          collapsePath(path, 2);
          removeSelectionPath(path, 3);
        }
      }
    }
  }
  
  public int getSelectionCount() {
    return selectedPaths.size();
  }

  /**
   * selectedPaths is a HashSet, so which path is returned is unspecified when several are
   * selected.
   */
  public TreePath getSelectionPath() {
    if (selectedPaths.isEmpty()) {
      return null;
    } else {
      return selectedPaths.iterator().next();
    }
  }

  public TreePath[] getSelectionPaths() {
    return selectedPaths.toArray(new TreePath[selectedPaths.size()]);
  }

  public boolean isPathSelected(TreePath path) {
    return selectedPaths.contains(path);
  }

  public boolean isSelectionEmpty() {
    return selectedPaths.isEmpty();
  }

  public void setSelectionPath(TreePath path) {
    clearSelection();
    addSelectionPath(path);
  }

  public void setSelectionPaths(TreePath[] paths) {
    clearSelection();
    addSelectionPaths(paths);
  }

  public void addSelectionPath(TreePath path) {
    addSelectionPath(path, 1);
  }

  /**
   * Adds a path into the selected paths of the model. The node is initialized
   * and its children are added as well, down to numLevels levels in total.
   * Nodes that are not selectable are not added.
   * 
   * @param path
   * @param numLevels
   */
  public void addSelectionPath(TreePath path, int numLevels) {
    // The helper resolves the node through getChild and yields null when a key on the path is not
    // loaded. In that case nothing is added and numLevels is ignored.
    RecipientTreeNode node = (RecipientTreeNode) helper.getNode(path);
    
    // Add the children to the selected paths as well
    if (numLevels > 1 && node != null) {
      node.initialize();
      if (node.getChildren() != null) {
        for (RecipientTreeNode child : (Collection<RecipientTreeNode>)node.getChildren()) {
          // Children go in before the node itself, and each one is initialized on the way down,
          // which can call services. A numLevels of 1 touches only the given path.
          addSelectionPath(new TreePath(path, child.getKey()), numLevels-1);
        }
      }
    }
    // Only selectable nodes are added
    if (node != null && node.isSelectable()) {
      selectedPaths.add(path);
    }
  }

  public void addSelectionPaths(TreePath[] paths) {
    for (int i = 0; i < paths.length; i++) {
      addSelectionPath(paths[i]);
    }
  }

  public void removeSelectionPath(TreePath path) {
    removeSelectionPath(path, 1);
  }

  /**
   * Unlike addSelectionPath, the path is removed even when no node resolves for it.
   */
  public void removeSelectionPath(TreePath path, int numLevels) {
    // Remove the children from the selected paths as well
    if (numLevels > 1) {
      RecipientTreeNode node = (RecipientTreeNode) helper.getNode(path);
      if (node != null) {
        node.initialize();
        if (node.getChildren() != null) {
          for (RecipientTreeNode child : (Collection<RecipientTreeNode>)node.getChildren()) {
            removeSelectionPath(new TreePath(path, child.getKey()), numLevels-1);
          }
        }
      }
    }
    selectedPaths.remove(path);
  }

  public void removeSelectionPaths(TreePath[] paths) {
    for (int i = 0; i < paths.length; i++) {
      removeSelectionPath(paths[i]);
    }
  }

  public void clearSelection() {
    if (isSelectionEmpty()) {
      return;
    }
    selectedPaths.clear();
  }

  public boolean isCollapsed(TreePath path) {
    return ! isExpanded(path);
  }
  
  /**
   * A path counts as expanded only when it and every ancestor are in expandedPaths. Collapsing one
   * level removes just that path, so the children keep their own entries and show as expanded
   * again when the parent is reopened.
   */
  public boolean isExpanded(TreePath path) {
    if (expandedPaths.contains(path)) {
      TreePath parent = path.getParentPath();
      return (parent == null ? true : isExpanded(parent));
    } else {
      return false;
    }
  }

  public void collapsePath(TreePath path) {
    collapsePath(path, 1);
  }

  /**
   * Collapses a path. The node is initialized and its children are
   * collapsed as well, down to numLevels levels in total.
   * 
   * @param path
   * @param numLevels
   */
  public void collapsePath(TreePath path, int numLevels) {
    // Reaching deeper levels still calls initialize to find the child keys, so collapsing can load
    // members.
    if (path != null) {
      if (numLevels > 1) {
        RecipientTreeNode node = (RecipientTreeNode) helper.getNode(path);
        if (node != null) {
          node.initialize();
          if (node.getChildren() != null) {
            for (RecipientTreeNode child : (Collection<RecipientTreeNode>)node.getChildren()) {
              collapsePath(new TreePath(path, child.getKey()), numLevels-1);
            }
          }
        }
      }

      expandedPaths.remove(path);
    }
  }

  /**
   * Expands a single path, initializing its node.
   * 
   * @param path
   */
  public void expandPath(TreePath path) {
    expandPath(path, 1);
  }

  /**
   * The path is recorded even if no node resolves. The node is initialized first so its children
   * exist when the widget renders it.
   */
  public void expandPath(TreePath path, int numLevels) {
    if (path != null) {
      RecipientTreeNode node = (RecipientTreeNode) helper.getNode(path);
      // Loads the node's children before expanding
      if (node != null) {
        node.initialize();
  
        if (numLevels > 1 && node.getChildren() != null) {
          for (RecipientTreeNode child : (Collection<RecipientTreeNode>)node.getChildren()) {
            expandPath(new TreePath(path, child.getKey()), numLevels-1);
          }
        }
      }
      expandedPaths.add(path);
    }
  }
  
  /**
   * Gets all of the selected recipient target names within the Recipient Tree Model.
   * Uses the shouldRecipientBeTargeted method to skip groups that
   * must not be targeted.
   */
  public Collection<String> getSelectedRecipientTargetNames() {
    // The HashSet drops duplicate target names when the same recipient is selected under several
    // parents.
    Collection<String> targetNames = new HashSet<String>();
    for (TreePath path : getSelectionPaths()) {
      if (shouldRecipientBeTargeted(path)) {
        RecipientTreeNode node = (RecipientTreeNode) path.getObject(this);
        Recipient recipient = (Recipient) node.getRecipient();
        targetNames.add(recipient.getNotificationTargetName());
      }
    }
    return targetNames;
  }
  
  /**
   * Determines whether a recipient should be targeted from the RecipientTreeModel.
   * 
   * These are the rules:
   * 1. Every recipient is targeted if restrictedGroupTargeting is false.
   * 2. Otherwise a group is not targeted if a member of one of its teams is selected.
   * @param path
   * @return whether the recipient should be targeted
   */
  private boolean shouldRecipientBeTargeted(TreePath path) {
    
    // Rule 1. Every recipient is targeted if restrictedGroupTargeting is false
    if (!restrictedGroupTargeting) {      
      return true;
    }
    
    RecipientTreeNode node = (RecipientTreeNode) path.getObject(this);
    Recipient recipient = (Recipient) node.getRecipient();
    boolean containsNone = true;
    
    // Rule 2. A group is not targeted if a member of one of its teams is selected
    if (restrictedGroupTargeting && recipient.isGroup() && node.getChildren() != null) {
      // Only teams already loaded under the group are checked, and each team's members are loaded
      // here. A group whose teams were never loaded is always targeted. The member paths look like
      // group/team/member. The break leaves only the member loop, and containsNone stays false
      // after it.
      for (RecipientTreeNode teamNode : (Collection<RecipientTreeNode>) node.getChildren()) {
        TreePath teamPath = new TreePath(path, teamNode.getKey());
        teamNode.initialize();
        if (teamNode.getChildren() != null) {
          for (RecipientTreeNode child : (Collection<RecipientTreeNode>) teamNode.getChildren()) {
            TreePath childPath = new TreePath(teamPath, child.getKey());
            if (selectedPaths.contains(childPath)) {
              containsNone = false;
              break;
            }
          }
        }
      }
      return containsNone;
    }
    return containsNone;
  }
  
  /**
   *  Expands the root node and sets the model on the widget.
   *  Only done on the first call.
   */
  public void expandRootNode(Tree widget) {
    // Runs once per model. Later calls, even with another widget, neither expand nor set the
    // model.
    if (expandRootNodeOnLoad) {
      expandPath(TreePath.ROOT_PATH);
      setModel(widget);
      expandRootNodeOnLoad = false;
    }
  }
  
  /**
   * Turns on restricted group targeting: a selected group is not targeted
   * when a member of one of its teams is selected.
   */
  public void restrictedGroupTargeting() {
    this.restrictedGroupTargeting = true;
  }
  
  /**
   * An inner class, so initialize can read the model's groupNameFilter. Both constructors first
   * run RecipientTreeNode(), so isMembersEmpty is computed against its placeholder team.
   */
  public class RootRecipientTreeNode extends RecipientTreeNode {
    
    private Person user;
    
    public RootRecipientTreeNode() {
      parent = new GroupImpl();
      parent.setTargetName("Root");
      webuiUtility = null;
      user = null;
    }
    
    public RootRecipientTreeNode(WebUIUtility webuiUtility, Person user) {
      this.user = user;
      this.webuiUtility = webuiUtility;
    }
    
    public boolean isRoot() {
      return true;
    }
    
    public boolean isSelectable() {
      return false;
    }
    
    public String getName() {
      return "Root";        
    } 
    
    public String getKey() {
      return getName();
    }
    
    public void initialize() {
      // The user's groups are loaded once; setting groupNameFilter afterwards does not rebuild the
      // list. Without a user or webuiUtility, as with the no-argument constructor, no children are
      // ever loaded.
      if (children == null && user != null && webuiUtility != null) {
        // Refresh the user so we can get the groups they participate in.
        user = webuiUtility.getPersonService().getPerson(user.getId());
        Collection<Group> groups;
        if (StringUtility.isEmptyString(groupNameFilter)) {
          groups = webuiUtility.getGroupService().getCoveragesForUser(user);
        } else {
          groups = webuiUtility.getGroupService().getCoveragesForUser(user, groupNameFilter);
        }
        for (Group group : groups) {
          webuiUtility.getGroupService().saveOrUpdateGroup(group);
          add(group, webuiUtility);
        }
      }
    }
  }
  
  /**
   * Unlike the TreeModel interface, children are added directly to the parents
   * It is the implementors responsibility to initialize the children.
   * 
   * @see RecipientTreeNode
   * @see RootRecipientTreeNode
   */
  public interface TreeNode {
    
    /**
     * Gets the recipient represented by the node
     * @return recipient
     */
    public Object getRecipient();
    
    /**
     * Adds a recipient as a child into the recipient tree model
     * @param child
     */
    public void add(Recipient child);
    
    /**
     * Adds a recipient as a child into the recipient tree model
     * @param child
     * @param webuiUtility
     */
    public void add(Recipient child, WebUIUtility webuiUtility);
    
    /**
     * Is this node the root?
     */
    public boolean isRoot();
    
    /**
     * Is this node a valid selection?
     */
    public boolean isSelectable();
    
    /**
     * The displayable name of the node.
     */
    public String getName();
    
    /**
     * A unique key, used to identify the node
     */
    public String getKey();
    
    /**
     * Returns a collection of child nodes.
     */
    public Collection getChildren();
    
    /**
     * Is this node a leaf?
     */
    public boolean isLeaf();

    /**
     * Returns the key of a child.
     */
    public String getChildKey(Object child);

    /**
     * Returns uninitialized child.
     */
    public Object getChild(String key);
  }
  public String getGroupNameFilter() {
    return groupNameFilter;
  }

  /**
   * Read by the root node's initialize only while its children are still unloaded.
   */
  public void setGroupNameFilter(String groupNameFilter) {
    this.groupNameFilter = groupNameFilter;
  }
}
