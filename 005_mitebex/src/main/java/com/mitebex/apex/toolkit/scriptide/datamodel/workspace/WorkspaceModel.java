package com.mitebex.apex.toolkit.scriptide.datamodel.workspace;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Node;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.PackageVersion;
import com.mitebex.apex.toolkit.scriptide.util.FilePersister;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.PersistableTree;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;
import com.mitebex.foundation.utility.Resources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The data model of a ScriptIDE workspace.  The model is exposed as a Swing tree model
 * and is persisted to XML files.
 */
public class WorkspaceModel {
    
    private static final String[] messages = new String[] {
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask(""),
        unmask("")};

    private static final Resources resources = new Resources(new String[] {messages[6]});

  /** Key for the workspace root name.  */
  private static String KEY_ROOTNAME = unmask("");
  /** Key for the workspace root version.  */
  private static String KEY_ROOTVERSION = unmask("");
  /** Key for the workspace export root name.  */
  private static String KEY_EXPORTROOTNAME = unmask("");
  /** Key for the workspace export root version.  */
  private static String KEY_EXPORTROOTVERSION = unmask("");


	private DefaultTreeModel tree;// the workspace tree
  private WSItem selItem; // the selection

  private SavePersister savePersister = new SavePersister(this);
  private ExportPersister exportPersister = new ExportPersister(this);

  private EventListenerList listenerList = new EventListenerList();

  /** Constructor.
   *
   * @param file The file from which to construct a new Workspace model.
   * @param type one of <CODE>FileType.save</CODE> for a saved workspace or <CODE>FileType.export</CODE>
   * for an export file.
   * @throws IOException if there is a problem reading the <CODE>file</CODE>.
   */
  public WorkspaceModel(File file, FileType type) throws IOException {
		// call the default constructor
		this();
		this.tree.setRoot(null); // so that the tree doesn't have a meaningless, empty node
		switch (type) {
			case save:
				FilePersister.load(savePersister, file);
				break;

			case export:
				FilePersister.load(exportPersister, file);
				break;
		}
	}

	/**
	 * Default constructor.
	 */
  public WorkspaceModel() {
		this.tree = new DefaultTreeModel(new WSRootNode(Localization.getLabel(messages[4])), true);
	}

  /** Saves the workspace model to a file.
   *
   * @param file the file to which to save the workspace.
   * @param encoding The encoding type for the file contents.
   * @throws IOException if there is a problem writing the <CODE>file</CODE>.
   */
  public void save(File file, String encoding) throws IOException {
    FilePersister.save(savePersister, file, encoding,
											 resources.getString(KEY_ROOTNAME), resources.getString(KEY_ROOTVERSION));
  }

	/** Exports the workspace model to a file.
	 *
	 * @param file the file to which to save the export.
	 * @param encoding The encoding type for the export file contents.
	 * @throws IOException if there is a problem writing the <CODE>file</CODE>.
	 */
	public void export(File file, String encoding) throws IOException {
		FilePersister.save(exportPersister, file, encoding,
											 resources.getString(KEY_EXPORTROOTNAME),
											 resources.getString(KEY_EXPORTROOTVERSION));
	}

	/** Deletes all orphaned script files, ie. code files that aren't defined anywhere in the workspace.
	 *
	 * @throws IOException if there is an error during the cleanup.
	 */
	public void cleanup() throws IOException {
		HashSet codefiles = new HashSet();
		for (Enumeration children = getScripts(getRoot());
				 children.hasMoreElements() ;
				 ) {
			WSScriptNode child = (WSScriptNode) children.nextElement();
			codefiles.add(child.getCodePath().getAbsolutePath());
		}

		StringBuffer buf = new StringBuffer();
		buf.append(Settings.getScriptPrefix());
		buf.append(messages[5]);
		buf.append(Settings.getScriptSuffix());
		File[] allcodefiles = FileUtilities.listFiles(Settings.getWorkspaceDir(), buf.toString());
		for (int i = 0 ; i < allcodefiles.length ; i ++) {
			if (!codefiles.contains(allcodefiles[i].getAbsolutePath())) {
				FileUtilities.delete(allcodefiles[i]);
			}
		}
	}

  // ---------------------------------------------------------------------
  // Workspace events management
  // ---------------------------------------------------------------------

  /** Adds a listener for workspace tree selection events.
   *
   * @param listener the listener for selection events.
   */
  public void addWorkspaceModelListener(WorkspaceModelListener listener) {
    Validator.nonnull(listener);
    listenerList.add(WorkspaceModelListener.class, listener);
  }

  /** Removes a listener for workspace tree selection events.
   *
   * @param listener the listener for selection events.
   */
  public void removeWorkspaceModelListener(WorkspaceModelListener listener) {
    Validator.nonnull(listener);
    listenerList.remove(WorkspaceModelListener.class, listener);
  }

  /** Indicates whether any item in the workspace tree is currently selected.
   *
   * @return <CODE>true</CODE> if an item in the tree is currently selected, <CODE>false</CODE> otherwise.
   */
  public boolean hasSelection() {
    return (selItem != null);
  }

  /** Returns the currently selected item in a workspace tree.
   *
   * @return the selected item.
   * @throws IllegalStateException if no item is currently selected.
   */
  public WSItem getSelection() {
    if (selItem == null) {
      throw StandardExceptions.newInstance(IllegalStateException.class, messages[3]);
    }
    return selItem;
  }

  /** Deselects a previously selected item of the workspace tree.
   *
   * @return <CODE>true</CODE> if a selection existed and was cleared, <CODE>false</CODE> otherwise.
   */
  public boolean clearSelection() {
    if (selItem != null) {
      WorkspaceModelEvent e = new WorkspaceModelEvent(this, selItem);
      selItem = null;
      fireSelectionCleared(e);
      return true;
    } else {
      return false;
    }
  }

  /** Selects an item in the workspace.
   *
   * @param selItem the item to select.
   */
  public void select(WSItem selItem) {
    Validator.nonnull(selItem);
    this.selItem = selItem;
    fireItemSelected(new WorkspaceModelEvent((this), selItem));
  }

  // ---------------------------------------------------------------------
  // Accessors into the workspace
  // ---------------------------------------------------------------------

  /** Returns the data source for a <CODE>JTree</CODE>.
   *
   * @return the data source.
   */
  public TreeModel getTreeModel() {
    return tree;
  }

  /** Returns a clone of the branch of the model rooted at a given node.
   *
   * @param wsi the node to clone.
   * @return the branch rooted at <CODE>wsi</CODE>.
   */
  public WSRoot getBranch(WSItem wsi) {
    Validator.nonnull(wsi);
    return (WSRoot) ((Node) wsi).cloneBranch(); 
  }

  /** Returns the root of the workspace.
   *
   * @return the root node.
   */
  public WSRoot getRoot() {
    return (WSRoot) tree.getRoot();
  }

  /** Indicates whether a given organization exists by name.
   *
   * @param organization the name of the organization.
   * @return <CODE>true</CODE> if <CODE>organization</CODE> exists, <CODE>false</CODE> otherwise.
   */
  public boolean hasOrganization(String organization) {
    return ((WSRootNode) getRoot()).hasChildByName(organization, null);
  }

  /** Indicates whether a given script package exists by name.
   *
   * @param organization the name of the organization.
   * @param scriptPackage the name of the script package.
   * @return <CODE>true</CODE> if <CODE>organization</CODE> and <CODE>scriptPackage</CODE>
   * exist, <CODE>false</CODE> otherwise.
   */
  public boolean hasScriptPackage(String organization, String scriptPackage) {
    Node n = ((WSRootNode) getRoot()).getChildByName(organization);
    if (n != null) {
      return n.hasChildByName(scriptPackage, null);
    } else {
      return false;
    }
  }

  /** Indicates whether a given package version exists by name.
   *
   * @param wssp the script package.
   * @param packageVersion the name of the package version.
   * @return <CODE>true</CODE> if <CODE>packageVersion</CODE> of <CODE>wssp</CODE>
   * exist, <CODE>false</CODE> otherwise.
   */
  public boolean hasPackageVersion(WSScriptPackage wssp, String packageVersion) {
    Validator.nonnull(wssp);
    return ((WSScriptPackageNode) wssp).hasChildByName(packageVersion, null);
  }

  /** Indicates whether a package version has a node for a given script type.
   *
   * @param wspv the package version.
   * @param type The script type.
   * @return <CODE>true</CODE> if there are <CODE>type</CODE>-typed scripts in <CODE>wspv</CODE>,
	 * <CODE>false</CODE> otherwise.
   */
  public boolean hasScriptType(WSPackageVersion wspv, ScriptType type) {
    Validator.nonnull(wspv);
    return ((WSPackageVersionNode) wspv).hasChildByName(type.toString(), null);
  }

  /** Retrieves the organization node identified by name.
   *
   * @param organization the name of the organization.
   * @return the matching organization node, or <CODE>null</CODE> if there is no match.
   */
  public WSOrganization getOrganization(String organization) {
    return (WSOrganization) ((WSRootNode) getRoot()).getChildByName(organization);
  }

  /** Retrieves the script package node identified by name
   * that is a child of <CODE>org</CODE>.
   *
   * @param org the parent organization.
   * @param scriptPackage the name of the script package.
   * @return the matching script package node, or <CODE>null</CODE> if there is no match.
   */
  public WSScriptPackage getScriptPackage(WSOrganization org, String scriptPackage) {
    Validator.nonnull(org);
    return (WSScriptPackage) ((WSOrganizationNode) org).getChildByName(scriptPackage);
  }

  /** Retrieves the package version node identified by name
   * that is a child of <CODE>wssp</CODE>.
   *
   * @param wssp the parent script package.
   * @param version the name of the script version.
   * @return the matching version node, or <CODE>null</CODE> if there is no match.
   */
  public WSPackageVersion getPackageVersion(WSScriptPackage wssp, String version) {
    Validator.nonnull(wssp);
    return (WSPackageVersion) ((WSScriptPackageNode) wssp).getChildByName(version);
  }

  /** Retrieves the script type node identified by name from a 
   * package version node.
   *
   * @param wspv the parent package version.
   * @param type the script type.
   * @return the matching script type node, or <CODE>null</CODE> if there is no match.
   */
  public WSScriptType getScriptType(WSPackageVersion wspv, ScriptType type) {
    Validator.nonnull(wspv);
    return (WSScriptType) ((WSPackageVersionNode) wspv).getChildByName(type.toString());
  }

	/** Fetches all child <CODE>WSScriptNode</CODE>s of a selected <CODE>WSItem</CODE>.  For a script node,
	 * only the script itself is returned.
	 *
	 * @param wsi the selected item (organization, package, version or script type).
	 * @return an <CODE>Enumeration</CODE> of child WSScriptNodes.
	 */
	public Enumeration<WSScript> getScripts(WSItem wsi) {
		Validator.nonnull(wsi);
		Vector vect = new Vector();
	  getScripts(wsi, vect);
		return vect.elements();
	}

	/** Indicates whether a portion of the workspace has been validated.  A branch of the workspace
	 * is considered validated if every child script node has been validated more recently than
	 * the last script modification date.
	 *
	 * @param wsi the branch to check.
	 * @return <CODE>true</CODE> if <CODE>wsi</CODE> has been validated, <CODE>false</CODE> otherwise.
	 */
	public boolean isValidated(WSItem wsi) {
		for (Enumeration children = getScripts(wsi) ;
				 children.hasMoreElements() ;
				 ) {
			WSScript node = (WSScript) children.nextElement();
			Date lastVal = new Date(node.getLastValidated().getTime());
			// a validation date in the future counts as never validated
			if (lastVal.after(new Date())) {
				lastVal = new Date(0L);
			}
			if (lastVal.getTime() < node.getCodePath().lastModified()) {
				return false;
			}
		}
		return true;
	}

  // ---------------------------------------------------------------------
  // Modifiers of the workspace model
  // ---------------------------------------------------------------------

  /** Creates a new organization node.
   *
   * @param index the position in the tree under which to add the node.
   * @param id the unique identifier to assign to the new <CODE>Organization</CODE>.
	 * @param organization the name of the organization.
   * @param dp indicates how <CODE>WorkspaceModel</CODE> should react upon a request to create a new node
   * that would result in a name clash.
   * @return the newly-created organization node.
	 *
   * @throws IllegalArgumentException if a new organization cannot be added to the workspace
   * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
   */
  public WSOrganization createOrganization(int index, int id, String organization, DuplicatePolicy dp) {
		Validator.inRange(index, 0, getRoot().getChildCount());
		Validator.nonempty(organization);
		Validator.nonnull(dp);
    WSOrganizationNode wson = new WSOrganizationNode(id, organization);
    linkNode((WSRootNode) getRoot(), index, wson, dp);
    return wson;
  }

  /** Creates a new script package node.
   *
   * @param wso The parent organization.
   * @param index the position in the tree under which to add the node.
   * @param scriptPackage The name of the package to create.
   * @param type The script package type.
   * @param description a description of the script package.
   * @param dp indicates how <CODE>WorkspaceModel</CODE> should react upon a request to create a new node
   * that would result in a name clash.
   * @return the newly-created script package node.
   * @throws IllegalArgumentException if a new script package cannot be added to the workspace
   * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
   */
  public WSScriptPackage createScriptPackage(WSOrganization wso, int index, String scriptPackage, ScriptPackageType type,
                                        String description, DuplicatePolicy dp) {
		Validator.inRange(index, 0, wso.getChildCount());
		Validator.nonempty(scriptPackage);
		Validator.nonnull(type);
		Validator.nonnull(description);
		Validator.nonnull(dp);
    WSScriptPackageNode wspn = new WSScriptPackageNode(scriptPackage, type, description);
    linkNode((WSOrganizationNode) wso, index, wspn, dp);
    return wspn;
  }

  /** Creates a new package version node.
   *
   * @param wssp The parent script package.
   * @param index the position in the tree under which to add the node.
   * @param revision The revision number.
   * @param version The package version.
   * @param status The status of the package version.
   * @param notes User-supplied notes for the version.
   * @param dp indicates how <CODE>WorkspaceModel</CODE> should react upon a request to create a new node
   * that would result in a name clash.
   * @return the newly-created package version node.
   * @throws IllegalArgumentException if a new package version cannot be added to the workspace
   * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
   */
  public WSPackageVersion createPackageVersion(WSScriptPackage wssp, int index, long revision, String version,
                                          ScriptPackageVersionStatus status,
                                          String notes, DuplicatePolicy dp) {
		Validator.nonnull(wssp);
		Validator.inRange(index, 0, wssp.getChildCount());
		Validator.nonnull(dp);
    WSPackageVersionNode wspn = new WSPackageVersionNode(Long.valueOf(revision), version, status, notes, 
                                                         wssp.getType());
    
    // an unlabelled package version is always renamed to a unique label
    if (wspn.isUnlabelled()) {
      linkNode((WSScriptPackageNode) wssp, index, wspn, DuplicatePolicy.rename);
      return wspn;
    }

    linkNode((WSScriptPackageNode) wssp, index, wspn, dp);
    return wspn;
  }

  /** Creates a new script node.
   *
   * @param wspvn The parent script type.
   * @param index the position in the tree under which to add the node.
   * @param name The name of the script.
   * @param notes User-supplied notes for the script.
	 * @param f The file holding the code, or <CODE>null</CODE> to create a new temporary code file.
	 * @param encoding The encoding of the code file.
   * @param dp indicates how <CODE>WorkspaceModel</CODE> should react upon a request to create a new node
   * that would result in a name clash.
   * @return the newly-created script node.
   * @throws IllegalArgumentException if a new script cannot be added to the workspace
   * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
   * @throws IOException if a new temporary code file cannot be created.
   */
  public WSScript createScript(WSScriptType wspvn, int index, String name, String notes, File f, String encoding,
                               DuplicatePolicy dp) throws IOException {
		Validator.nonnull(wspvn);
		Validator.inRange(index, 0, wspvn.getChildCount());
		Validator.nonempty(name);
		Validator.nonnull(notes);
		if (f != null) {
			Validator.filePath(f);
		}
		Validator.nonnull(dp);
		if (wspvn.getType() == ScriptType.PROCESS && wspvn.getChildCount() > 0) {
			throw StandardExceptions.newInstance(IllegalArgumentException.class, messages[2]); // only one process script allowed
		}
		if (f == null) {
			f = File.createTempFile(Settings.getScriptPrefix(), Settings.getScriptSuffix(), Settings.getWorkspaceDir());
			Validator.filePath(f);
		}
    WSScriptNode wsn = new WSScriptNode(name, notes, f, encoding, new Date(0));
    linkNode((WSScriptTypeNode) wspvn, index, wsn, dp);
    return wsn;
  }

  /** Modifies a script package node.
   *
   * @param wssp The node being updated.
   * @param scriptPackage The name for the package.
   * @param type The script package type.
   * @param description a description of the script package.
   * @param dp Indicates how <CODE>WorkspaceModel</CODE> should react upon a request to update a new node
   * that would result in a name clash.
   * @throws IllegalArgumentException if a script package cannot be modified
   * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
   */
  public void update(WSScriptPackage wssp, String scriptPackage, ScriptPackageType type, String description,
                     DuplicatePolicy dp) {
		Validator.nonnull(wssp);
		Validator.nonempty(scriptPackage);
		Validator.nonnull(type);

    // can't modify a package type if it has children
    if (wssp.getType() != type) {
      if (wssp.getChildCount() > 0) {
        throw StandardExceptions.newInstance(IllegalArgumentException.class, messages[0]);
      }
    }
		Validator.nonnull(description);
		Validator.nonnull(dp);

    WSScriptPackageNode wspn = (WSScriptPackageNode) wssp;
    boolean isEmpty = (wspn.getChildCount() == 0);
    updateName(wspn, scriptPackage, dp);
    wspn.setType(type);
    wspn.setDescription(description);

    // we must notify the tree that it should rearrange its nodes
    // however, the model doesn't track what hasn't been modified
    // if no nodes have actually changed, we must simulate this ...
    Node parent = (Node) wspn.getParent();
    if (parent != null && isEmpty) {
      int index = parent.findIndex(wspn);
      wspn.removeFromParent();
      tree.insertNodeInto(wspn, parent, index);
    }
    tree.nodeChanged(wspn);
  }

  /** Modifies a package version node.
   *
   * @param wspv The node being updated.
   * @param version The name for the package version.
   * @param status The version status.
   * @param notes a note for the script version.
   * @param dp Indicates how <CODE>WorkspaceModel</CODE> should react upon a request to update a new node
   * that would result in a name clash.
   * @throws IllegalArgumentException if a package version cannot be modified
   * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
   */
  public void update(WSPackageVersion wspv, String version, ScriptPackageVersionStatus status, String notes,
                     DuplicatePolicy dp) {
		Validator.nonnull(wspv);

    // if the version is the null version, then it is automatically renamed
    if (WSPackageVersionNode.isNullLabel(version)) {
      version = PackageVersion.NULLLABEL_PREFIX;
      dp = DuplicatePolicy.rename;
    }
		Validator.nonnull(dp);

    WSPackageVersionNode wspn = (WSPackageVersionNode) wspv;

    // an unlabelled node is reinserted below so that the tree picks up its new position
    boolean isEmpty = wspn.isUnlabelled();
    updateName(wspn, version, dp);
    wspn.setStatus(status);
    wspn.setNotes(notes);

    // we must notify the tree that it should rearrange its nodes
    // however, the model doesn't track what hasn't been modified
    // if no nodes have actually changed, we must simulate this ...
    Node parent = (Node) wspn.getParent();
    if (parent != null && isEmpty) {
      int index = parent.findIndex(wspn);
      wspn.removeFromParent();
      tree.insertNodeInto(wspn, parent, index);
    }
    tree.nodeChanged(wspn);
  }

  /** Modifies the version, revision and notes of a package version node.
   *
   * @param wspv The node being updated.
   * @param version The package version.
   * @param revision The revision number.
   * @param notes a note for the script version.
   */
  public void update(WSPackageVersion wspv, String version, Long revision, String notes) {
    WSPackageVersionNode wspn = (WSPackageVersionNode) wspv;

    wspn.setVersion(version);
    wspn.setRevision(revision);
    wspn.setNotes(notes);
    Node parent = (Node) wspn.getParent();
    if (parent != null) {        
        int index = parent.getIndex(wspn);        
        if (index == -1 ) {
          index = parent.findIndex(wspn);
          tree.insertNodeInto(wspn, parent, index); // redefine node            
          tree.reload(parent);
        } else {
          tree.nodeChanged(parent);  
        }            
    }
    tree.nodeChanged(wspn);
  }
  
  
  /** Modifies a script node.
   *
   * @param wss The node being updated.
   * @param name The name for the script.
   * @param notes a note for the script version.
	 * @param lastVal The last compile date.
   * @param dp Indicates how <CODE>WorkspaceModel</CODE> should react upon a request to update a new node
   * that would result in a name clash.
   * @throws IllegalArgumentException if a script cannot be modified
   * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
   */
  public void update(WSScript wss, String name, String notes, Date lastVal, DuplicatePolicy dp) {
		Validator.nonnull(wss);
		Validator.nonempty(name);
		Validator.nonnull(notes);
		Validator.nonnull(lastVal);
		Validator.nonnull(dp);

    WSScriptNode wsn = (WSScriptNode) wss;
    updateName(wsn, name, dp);
    wsn.setNotes(notes);
		wsn.setLastValidated(lastVal);

    Node parent = (Node) wsn.getParent();
    if (parent != null) {
      // after the rename, the node's position is likely wrong in the tree.  we must reorder them.
      // but if the nodes themselves can't detect a change, we must simulate one.
      int index = parent.findIndex(wsn);
      wsn.removeFromParent();
      tree.insertNodeInto(wsn, parent, index);
      tree.reload(parent);
    }
    tree.nodeChanged(wsn);
  }

  /** Deletes a node.
   *
   * @param wsi The node being deleted.  If the node is an intermediate node, then all branches
   * below it will be deleted too.
   */
  public void delete(WSItem wsi) {
		Validator.nonnull(wsi);
    unlinkNode((Node) wsi);
  }

  /** Detaches a <CODE>Node</CODE> from its parent.
   *
   * @param wsi The node to be removed.
   */
  public void removeFromParent(WSItem wsi) {
		Validator.nonnull(wsi);
    ((Node) wsi).removeFromParent();
  }

  /** Deletes all children of a node.
   *
   * @param wsi The node whose children are deleted, together with all branches below them.
   */
  public void deleteChildren(WSItem wsi) {
		Validator.nonnull(wsi);
    unlinkChildren((Node) wsi);
  }

	/** Merges a branch into the model.
	 *
	 * @param index the position under the root at which to add the new branch.
	 * @param wso the branch to add.
	 * @param dp Indicates how <CODE>WorkspaceModel</CODE> should react upon a request to update a new node
	 * that would result in a name clash.
	 * @throws IllegalArgumentException if the branch cannot be added
	 * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
	 */
	public void graft(int index, WSOrganization wso, DuplicatePolicy dp) {
		Validator.inRange(index, 0, getRoot().getChildCount());
		Validator.nonnull(wso);
		Validator.nonnull(dp);
    linkNode((WSRootNode) getRoot(), index, (WSOrganizationNode) wso, dp, true);
	}

	/** Merges a branch into the model.
	 *
	 * @param wso the parent organization.
	 * @param index the position under the organization at which to add the new branch.
	 * @param wssp the branch to add.
	 * @param dp Indicates how <CODE>WorkspaceModel</CODE> should react upon a request to update a new node
	 * that would result in a name clash.
	 * @throws IllegalArgumentException if the branch cannot be added
	 * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
	 */
	public void graft(WSOrganization wso, int index, WSScriptPackage wssp, DuplicatePolicy dp) {
		Validator.nonnull(wso);
		Validator.inRange(index, 0, getOrganization(wso.getName()).getChildCount());
		Validator.nonnull(wssp);
		Validator.nonnull(dp);
    linkNode((WSOrganizationNode) wso, index, (WSScriptPackageNode) wssp, dp);
	}

	/** Merges a branch into the model.
	 *
	 * @param wssp the parent script package.
	 * @param index the position under the script package at which to add the new branch.
	 * @param wspv the branch to add.
	 * @param dp Indicates how <CODE>WorkspaceModel</CODE> should react upon a request to update a new node
	 * that would result in a name clash.
	 * @throws IllegalArgumentException if the branch cannot be added
	 * and <CODE>dp</CODE> specifies <CODE>DuplicatePolicy.error</CODE>.
	 */
	public void graft(WSScriptPackage wssp, int index, WSPackageVersion wspv, DuplicatePolicy dp) {
		Validator.nonnull(wssp);
		Validator.inRange(index, 0, wssp.getChildCount());
		Validator.nonnull(wspv);
		Validator.nonnull(dp);
    linkNode((WSScriptPackageNode) wssp, index, (WSPackageVersionNode) wspv, dp);
	}

  // ---------------------------------------------------------------------
  // internal methods
  // ---------------------------------------------------------------------

	private void getScripts(WSItem wsi, Vector<WSScript> vect) {
		if (wsi instanceof WSScript) {
			vect.add((WSScript) wsi);
			return;
		}

		for (Enumeration children = wsi.children() ; children.hasMoreElements() ; ) {
			getScripts((WSItem) children.nextElement(), vect);
		}
	}

	private void linkNode(Node parent, int index, Node wsi, DuplicatePolicy dp) {
    linkNode(parent, index, wsi, dp, true);
  }

	private void linkNode(Node parent, int index, Node wsi, DuplicatePolicy dp, boolean update) {
    Node grandParent = (Node) parent.getParent();
    if ((wsi instanceof WSScriptNode && (grandParent == null || !grandParent.hasGrandchildByName(wsi.getName(), null)))
        || (!(wsi instanceof WSScriptNode) && !parent.hasChildByName(wsi.getName(), null))) {

      if (update) {
        int i = parent.findIndex(wsi);
        tree.insertNodeInto(wsi, parent, i);
        return;
      }
      parent.add(wsi);
      tree.nodeChanged(parent);
      return;
    }
    switch (dp) {
      case error:
        throw StandardExceptions.newInstance(IllegalArgumentException.class, messages[1], wsi.getName());

      case ignore:
        break;

      case rename:
				// Need to be careful here ... if these are script nodes, you must make sure
				// the new name is unique at the grandparent level, not at the parent level!
				if (wsi instanceof WSScriptNode && grandParent != null) {
					wsi.setName(grandParent.getUniqueGrandchildName(wsi.getName(), null));
				} else {
					wsi.setName(parent.getUniqueChildName(wsi.getName(), null));
				}
        if (update) {
          int i = parent.findIndex(wsi);
          tree.insertNodeInto(wsi, parent, i);
          return;
        }
        parent.add(wsi);
        tree.nodeChanged(parent);
        return;

      default:
        return;
    }

    // ignored duplicate - link the node under its clashing name
    if (update) {
      int i = parent.findIndex(wsi);
      tree.insertNodeInto(wsi, parent, i);
      return;
    }
    parent.add(wsi);
    tree.nodeStructureChanged(parent);
  }

  private void updateName(Node wsi, String name, DuplicatePolicy dp) {
    Node parent = (Node) wsi.getParent();
		Node grandParent = parent != null ? (Node) parent.getParent() : null;

    if ((wsi instanceof WSScriptNode && (grandParent == null || !grandParent.hasGrandchildByName(name, wsi)))
				|| (!(wsi instanceof WSScriptNode) && (parent == null || !parent.hasChildByName(name, wsi)))) {
      wsi.setName(name);
      return;
    }

    switch (dp) {
      case rename:
        // Need to be careful here ... if these are script nodes, you must make sure
        // the new name is unique at the grandparent level, not at the parent level!
				if (wsi instanceof WSScriptNode) {
					wsi.setName(grandParent.getUniqueGrandchildName(name, wsi));
					return;
				}
        wsi.setName(parent.getUniqueChildName(name, wsi));
        return;

      case ignore:
        // keep the clashing name
        wsi.setName(name);
        return;

      case error:
        throw StandardExceptions.newInstance(IllegalArgumentException.class, messages[1], name);

      default:
        ;
    }
  }

  private void unlinkNode(Node wsi) {
    tree.removeNodeFromParent(wsi);
  }

  private void unlinkChildren(Node wsi) {
    while (wsi.getChildCount() > 0) {
      unlinkNode((Node) wsi.getChildAt(0));
    }
  }

  private void fireItemSelected(WorkspaceModelEvent e) {
    Object[] lists = listenerList.getListeners(WorkspaceModelListener.class);
    for (int i = 0, j = lists.length ; i < j ; i ++) {
      ((WorkspaceModelListener) lists[i]).itemSelected(e);
    }
  }

  private void fireSelectionCleared(WorkspaceModelEvent e) {
    Object[] lists = listenerList.getListeners(WorkspaceModelListener.class);
    for (int i = 0, j = lists.length ; i < j ; i ++) {
      ((WorkspaceModelListener) lists[i]).selectionCleared(e);
    }
  }

  /** Decodes a masked string constant. */
  private static String unmask(String masked) {
    char[] chars = masked.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x45;
    }
    int i = 0;
    do {
      int key;
      switch (i % 5) {
        case 0:
          key = 100;
          break;
        case 1:
          key = 84;
          break;
        case 2:
          key = 70;
          break;
        case 3:
          key = 122;
          break;
        default:
          key = 69;
          break;
      }
      chars[i] ^= key;
      i++;
    } while (i < chars.length);
    return new String(chars).intern();
  }

  // persister for export files, which embed the script code in the XML
  private static class ExportPersister extends SavePersister {

		private static final String[] strings = new String[] {
			unmask(""),
			unmask(""),
			unmask("")};

		private ExportPersister(WorkspaceModel owner) {
			super(owner);
		}

		public XMLable newInstance(String elementName, String uri, Element elem) throws IOException {
			if (elementName.equals(Localization.getXMLTag(strings[1]))) {
				org.w3c.dom.Node code = elem.getLastChild();
				if (code == null) {
					throw StandardExceptions.newInstance(IllegalStateException.class, strings[2]);
				}
				File f = File.createTempFile(Settings.getScriptPrefix(), Settings.getScriptSuffix(),
																		 Settings.getWorkspaceDir());
				FileOutputStream stream = new FileOutputStream(f);
				try {
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, Settings.getExportEncoding()));
					writer.write(code.getTextContent());
					writer.flush();
				} finally {
					stream.close();
				}
				// replace the embedded code with a reference to the extracted code file
				Document doc = elem.getOwnerDocument();
				Element replacement = doc.createElement(Localization.getXMLTag(strings[0]));
				replacement.appendChild(doc.createCDATASection(f.getAbsolutePath()));
				elem.replaceChild(replacement, code);
				return new WSScriptNode(elem);
			}

			return super.newInstance(elementName, uri, elem);
		}

		public Enumeration<? extends XMLable> getChildren(XMLable node) {
			if (node instanceof WSScriptTypeNode) {
				Vector vect = new Vector();
				for (Enumeration children = ((Node) node).children() ; children.hasMoreElements() ; ) {
					vect.add(new WSExportScriptNode((WSScriptNode) children.nextElement()));
				}
				return vect.elements();
			} else {
				// all other nodes are persisted as in a saved workspace
				return super.getChildren(node);
			}
		}

		/** Decodes a masked string constant. */
		private static String unmask(String masked) {
			char[] chars = masked.toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 5) {
					case 0:
						key = 26;
						break;
					case 1:
						key = 75;
						break;
					case 2:
						key = 115;
						break;
					case 3:
						key = 48;
						break;
					default:
						key = 15;
						break;
				}
				chars[i] ^= key;
				i++;
			} while (i < chars.length);
			return new String(chars).intern();
		}
	}

	private static class SavePersister implements PersistableTree {

		private static final String[] strings = new String[] {
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask(""),
			unmask("")};

		private final WorkspaceModel owner;

		private SavePersister(WorkspaceModel owner) {
			this.owner = owner;
		}

		public String getTag(XMLable node) {
			String name = null;
			if (node instanceof WSRootNode) {
				name = strings[2];
			} else if (node instanceof WSOrganizationNode) {
				name = strings[0];
			} else if (node instanceof WSScriptPackageNode) {
				name = strings[1];
			} else if (node instanceof WSPackageVersionNode) {
				name = strings[6];
			} else if (node instanceof WSScriptTypeNode) {
				name = strings[4];
			} else if (node instanceof WSScriptNode) {
				name = strings[3];
		}

			if (name == null) {
				throw StandardExceptions.newInstance(IllegalArgumentException.class, strings[8],
						node.getClass().toString());
		}
			return Localization.getXMLTag(name);
	}

		public String getAttributes(XMLable node) {
			return "";
		}

		public XMLable newInstance(String elementName, String uri, Element elem) throws IOException {
			if (elementName.equals(Localization.getXMLTag(strings[2]))) {
				return new WSRootNode(elem);
			} else if (elementName.equals(Localization.getXMLTag(strings[0]))) {
				return new WSOrganizationNode(elem);
			} else if (elementName.equals(Localization.getXMLTag(strings[1]))) {
				return new WSScriptPackageNode(elem);
			} else if (elementName.equals(Localization.getXMLTag(strings[6]))) {
				return new WSPackageVersionNode(elem);
			} else if (elementName.equals(Localization.getXMLTag(strings[4]))) {
				return new WSScriptTypeNode(elem);
			} else if (elementName.equals(Localization.getXMLTag(strings[3]))) {
				return new WSScriptNode(elem);
			}
			throw StandardExceptions.newInstance(IllegalArgumentException.class,
																					 strings[5], elementName);
		}

		public String getPropertiesTag() {
			return Localization.getXMLTag(strings[9]);
		}

		public String getChildrenTag() {
			return Localization.getXMLTag(strings[7]);
		}

		public XMLable getRoot() {
			return (WSRootNode) owner.tree.getRoot();
		}

		public boolean allowsChildren(XMLable node) {
			return ((Node) node).getAllowsChildren();
		}

		public Enumeration<? extends XMLable> getChildren(XMLable node) {
			return ((Node) node).children();
		}

		public void setRoot(XMLable root) {
			owner.tree.setRoot((WSRootNode) root);
		}

		public void addChild(XMLable parent, XMLable child) {
			// a package version takes its type from the parent script package
			if (child instanceof WSPackageVersionNode) {
				WSScriptPackageNode wspn = (WSScriptPackageNode) parent;
				((WSPackageVersionNode) child).setType(wspn.getType());
			}
			((Node) parent).add((Node) child);
		}

		/** Decodes a masked string constant. */
		private static String unmask(String masked) {
			char[] chars = masked.toCharArray();
			int i = 0;
			do {
				int key;
				switch (i % 5) {
					case 0:
						key = 23;
						break;
					case 1:
						key = 93;
						break;
					case 2:
						key = 34;
						break;
					case 3:
						key = 18;
						break;
					default:
						key = 120;
						break;
				}
				chars[i] ^= key;
				i++;
			} while (i < chars.length);
			return new String(chars).intern();
		}
	}

}
