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
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.Resources;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.event.EventListenerList;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Maintains the contents of a workspace. Loads, saves and exports workspaces.
 * <p>
 * Script names are checked for duplicates among all the scripts beneath
 * their grandparent; other names among the children of their parent.
 */
public class WorkspaceModel {

    /** State flag shared with the workspace nodes. */
    static int z;

    private static final String[] STRINGS = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode("")
    };

    private static final Resources resources =
        new Resources(new String[] { STRINGS[8] });

    private static String KEY_ROOTNAME;
    private static String KEY_ROOTVERSION;
    private static String KEY_EXPORTROOTNAME;
    private static String KEY_EXPORTROOTVERSION;
    static {
        KEY_ROOTNAME = decode("");
        KEY_ROOTVERSION = decode("");
        KEY_EXPORTROOTNAME = decode("");
        KEY_EXPORTROOTVERSION = decode("");
    }

    DefaultTreeModel tree; // do not expose
    private WSItem selItem;
    private SavePersister savePersister = new SavePersister(this);
    private ExportPersister exportPersister = new ExportPersister(this);
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Creates a new instance.
     * @param file the file to load
     * @param type the type of file
     * @throws IOException if an I/O error occurs
     */
    public WorkspaceModel(File file, FileType type) throws IOException {

        this();
        tree.setRoot(null);
        switch (type) {
            case save: FilePersister.load(savePersister, file); break;
            case export: FilePersister.load(exportPersister, file); break;
        }
    }

    /**
     * Creates a new instance with a root <code>WSRoot</code>.
     */
    public WorkspaceModel() {

        // required root
        tree =
            new DefaultTreeModel(new WSRootNode(Localization
                .getLabel(STRINGS[5])), true);
    }

    /**
     * @param file the file save to
     * @param encoding the XML document encoding
     * @throws IOException if an I/O error occurs
     */
    public void save(File file, String encoding) throws IOException {

        FilePersister.save(savePersister, file, encoding, resources
            .getString(KEY_ROOTNAME), resources.getString(KEY_ROOTVERSION));
    }

    /**
     * @param file the file export to
     * @param encoding the XML document encoding
     * @throws IOException if an I/O error occurs
     */
    public void export(File file, String encoding) throws IOException {

        FilePersister.save(exportPersister, file, encoding, resources
            .getString(KEY_EXPORTROOTNAME), resources
            .getString(KEY_EXPORTROOTVERSION));
    }

    /**
     * Removes all scripts files which are no longer referenced by the model.
     * @throws IOException if an I/O error occurs
     */
    public void cleanup() throws IOException {

        // get all scripts
        HashSet keepers = new HashSet();
        for (Enumeration e = getScripts(getRoot()); e.hasMoreElements();) {
            WSScriptNode next = (WSScriptNode) e.nextElement();
            keepers.add(next.getCodePath().getAbsolutePath());
        }

        // remove all unkept code files
        StringBuffer buff = new StringBuffer();
        buff.append(Settings.getScriptPrefix());
        buff.append(STRINGS[0]);
        buff.append(Settings.getScriptSuffix());
        File[] files =
            FileUtilities
                .listFiles(Settings.getWorkspaceDir(), buff.toString());
        for (int ndx = 0; ndx < files.length; ++ndx) {
            if (!keepers.contains(files[ndx].getAbsolutePath())) {
                FileUtilities.delete(files[ndx]);
            }
        }
    }

    /**
     * @param listener the listener to add
     */
    public void addWorkspaceModelListener(WorkspaceModelListener listener) {

        Validator.nonnull(listener);
        listenerList.add(WorkspaceModelListener.class, listener);
    }

    /**
     * @param listener the listener to remove
     */
    public void removeWorkspaceModelListener(WorkspaceModelListener listener) {

        Validator.nonnull(listener);
        listenerList.remove(WorkspaceModelListener.class, listener);
    }

    /**
     * @return <code>true</code> if an item has been selected and the selection
     * has not been cleared
     */
    public boolean hasSelection() {
        return selItem != null;
    }

    /**
     * @return the selected item
     */
    public WSItem getSelection() {

        if (selItem != null) {
            return selItem;
        } else {
            throw StandardExceptions.newInstance(
                IllegalStateException.class, STRINGS[3]);
        }
    }

    /**
     * Clears the selection, if one has been set.
     * @return <code>true</code> if a selection was cleared
     */
    public boolean clearSelection() {

        if (selItem != null) {
            WorkspaceModelEvent event = new WorkspaceModelEvent(this, selItem);
            selItem = null;
            fireSelectionCleared(event);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the selection.
     * <p>
     * Listeners will be notified of the change.
     * @param item the item to select
     */
    public void select(WSItem item) {

        Validator.nonnull(item);
        selItem = item;
        fireItemSelected(new WorkspaceModelEvent(this, selItem));
    }

    /**
     * @return the tree model
     */
    public TreeModel getTreeModel() {
        return tree;
    }

    /**
     * @param item the item at the root of the desired branch
     * @return a copy of the specific branch
     */
    public WSRoot getBranch(WSItem item) {

        Validator.nonnull(item);
        return (WSRoot) ((Node) item).cloneBranch();
    }

    /**
     * @return the root
     */
    public WSRoot getRoot() {
        return (WSRoot) tree.getRoot();
    }

    /**
     * @param organization the name of the organization to search for
     * @return <code>true</code> if the organization exists
     */
    public boolean hasOrganization(String organization) {

        return ((WSRootNode) getRoot()).hasChildByName(organization, null);
    }

    /**
     * @param organization the name of the organization to search for
     * @param scriptPackage the name of the script package to search for
     * @return <code>true</code> if the script package exists
     */
    public boolean hasScriptPackage(String organization, String scriptPackage) {

        Node node = ((WSRootNode) getRoot()).getChildByName(organization);
        if (node != null) {
            return node.hasChildByName(scriptPackage, null);
        } else {
            return false;
        }
    }

    /**
     * @param scriptPackage the script package to search in
     * @param packageVersion the name of the package version to search for
     * @return <code>true</code> if the package version exists
     */
    public boolean hasPackageVersion(WSScriptPackage scriptPackage,
        String packageVersion) {

        Validator.nonnull(scriptPackage);
        return ((WSScriptPackageNode) scriptPackage).hasChildByName(
            packageVersion, null);
    }

    /**
     * @param packageVersion the package version to search in
     * @param type the script type to search for
     * @return <code>true</code> if the script type exists
     */
    public boolean hasScriptType(WSPackageVersion packageVersion, ScriptType type) {

        Validator.nonnull(packageVersion);
        return ((WSPackageVersionNode) packageVersion).hasChildByName(type
            .toString(), null);
    }

    /**
     * @param organization the name of the organization
     * @return the named organization
     */
    public WSOrganization getOrganization(String organization) {

        return (WSOrganization) ((WSRootNode) getRoot())
            .getChildByName(organization);
    }

    /**
     * @param organization the organization to search in
     * @param scriptPackage the name of the script package to search for
     * @return the named script package
     */
    public WSScriptPackage getScriptPackage(WSOrganization organization,
        String scriptPackage) {

        Validator.nonnull(organization);
        return (WSScriptPackage) ((WSOrganizationNode) organization)
            .getChildByName(scriptPackage);
    }

    /**
     * @param scriptPackage the script package to search in
     * @param packageVersion the name of the package version to search for
     * @return the named package version
     */
    public WSPackageVersion getPackageVersion(WSScriptPackage scriptPackage,
        String packageVersion) {

        Validator.nonnull(scriptPackage);
        return (WSPackageVersion) ((WSScriptPackageNode) scriptPackage)
            .getChildByName(packageVersion);
    }

    /**
     * @param packageVersion the package version to search in
     * @param type the script type to look for
     * @return the named script type
     */
    public WSScriptType getScriptType(WSPackageVersion packageVersion,
        ScriptType type) {

        Validator.nonnull(packageVersion);
        return (WSScriptType) ((WSPackageVersionNode) packageVersion)
            .getChildByName(type.toString());
    }

    /**
     * @param item starting point for retrieved scripts
     * @return the {@link WSScriptNode}s below the {@link WSItem}
     */
    public Enumeration<WSScript> getScripts(WSItem item) {

        Validator.nonnull(item);
        Vector scripts = new Vector();
        getScripts(item, scripts);
        return scripts.elements();
    }

    /**
     * A script is considered out of sync with its file if its last validation
     * time is earlier than the file's last modification time. A validation
     * time in the future is treated as never validated.
     * @param item the item to verify
     * @return <code>true</code> if all scripts are in synchronization
     */
    public boolean isValidated(WSItem item) {

        for (Enumeration e = getScripts(item); e.hasMoreElements();) {
            WSScript node = (WSScript) e.nextElement();
            Date lastValidated = new Date(node.getLastValidated().getTime());
            Date now = new Date();
            if (lastValidated.after(now)) {
                lastValidated = new Date(0L);
            }
            if (lastValidated.getTime() < node.getCodePath().lastModified()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts an organization into the tree model at a specific index and location.
     * @param index (&gt;= 0)
     * @param childCount (&gt;= 0)
     * @param name the name of the organization
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     * @return the stored organization
     */
    public WSOrganization createOrganization(int index, int childCount,
        String name, DuplicatePolicy policy) {

        Validator.inRange(index, 0, getRoot().getChildCount());
        Validator.nonempty(name);
        Validator.nonnull(policy);
        WSOrganizationNode node = new WSOrganizationNode(childCount, name);
        linkNode((WSRootNode) getRoot(), index, node, policy);
        return node;
    }

    /**
     * Adds a script package to an organization at a specific index.
     * @param organization the script package's organization
     * @param index (&gt;= 0)
     * @param name the name of the script package
     * @param type the type of script names within the package
     * @param description the description of the package
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     * @return the stored script package
     */
    public WSScriptPackage createScriptPackage(WSOrganization organization,
        int index, String name, ScriptPackageType type, String description,
        DuplicatePolicy policy) {

        Validator.inRange(index, 0, organization.getChildCount());
        Validator.nonempty(name);
        Validator.nonnull(type);
        Validator.nonnull(description);
        Validator.nonnull(policy);
        WSScriptPackageNode node = new WSScriptPackageNode(name, type,
            description);
        linkNode((WSOrganizationNode) organization, index, node, policy);
        return node;
    }

    /**
     * Adds a package version to a script package at a specific index.
     * @param scriptPackage the package version's script package
     * @param index (&gt;= 0)
     * @param minorRevision the version's minor revision number ID
     * @param label the script package version
     * @param status the version's status
     * @param notes notes about the version (may be empty)
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     * @return the stored package version
     */
    public WSPackageVersion createPackageVersion(WSScriptPackage scriptPackage,
        int index, long minorRevision, String label,
        ScriptPackageVersionStatus status, String notes, DuplicatePolicy policy) {

        Validator.nonnull(scriptPackage);
        Validator.inRange(index, 0, scriptPackage.getChildCount());
        Validator.nonnull(policy);

        WSPackageVersionNode node = new WSPackageVersionNode(Long.valueOf(
            minorRevision), label, status, notes, scriptPackage.getType());
        if (node.isUnlabelled()) {
            // always rename unlabelled version
            linkNode((WSScriptPackageNode) scriptPackage, index, node,
                DuplicatePolicy.rename);
        } else {
            linkNode((WSScriptPackageNode) scriptPackage, index, node, policy);
        }
        return node;
    }

    /**
     * Adds a script to a specific type. If the script has no file at the time of
     * creation, a temporary file is created within the workspace.
     * <p>
     * Attempting to add a script to a process script type that already has a
     * script will result in a thrown exception.
     * @param type the script's type
     * @param index (&gt;= 0)
     * @param name the name of the script
     * @param notes notes to associate with the script (may be empty)
     * @param file the path to the file to attach the script to (if
     *            <code>null</code>, a new, temporary file will be created on
     *            disk)
     * @param salesforceServerId the last Salesforce instance the script was
     *            validated against
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     * @return the stored script
     * @throws IOException if an error occurs creating a temporary file
     */
    public WSScript createScript(WSScriptType type, int index, String name,
        String notes, File file, String salesforceServerId,
        DuplicatePolicy policy) throws IOException {

        Validator.nonnull(type);
        Validator.inRange(index, 0, type.getChildCount());
        Validator.nonempty(name);
        Validator.nonnull(notes);
        if (file != null) {
            Validator.filePath(file);
        }
        Validator.nonnull(policy);

        if (type.getType() == ScriptType.PROCESS && type.getChildCount() > 0) {
            throw StandardExceptions.newInstance(
                IllegalArgumentException.class, STRINGS[4]);
        }
        if (file == null) {
            file = File.createTempFile(Settings.getScriptPrefix(), Settings
                .getScriptSuffix(), Settings.getWorkspaceDir());
            Validator.filePath(file);
        }

        WSScriptNode node = new WSScriptNode(name, notes, file,
            salesforceServerId, new Date(0L));
        linkNode((WSScriptTypeNode) type, index, node, policy);
        return node;
    }

    /**
     * Updates the member data of a script package. Note that the script package
     * type cannot be changed if the script package has any children.
     * @param scriptPackage the script package to maintain
     * @param name the new script package name
     * @param type the new script package type
     * @param description the new script package description
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     */
    public void update(WSScriptPackage scriptPackage, String name,
        ScriptPackageType type, String description, DuplicatePolicy policy) {

        Validator.nonnull(scriptPackage);
        Validator.nonempty(name);
        Validator.nonnull(type);
        if (scriptPackage.getType() != type
            && scriptPackage.getChildCount() > 0) {
            throw StandardExceptions.newInstance(
                IllegalArgumentException.class, STRINGS[2]);
        }
        Validator.nonnull(description);
        Validator.nonnull(policy);

        WSScriptPackageNode scriptPackageNode = (WSScriptPackageNode) scriptPackage;

        boolean addedEmpty = scriptPackageNode.getChildCount() == 0;

        updateName(scriptPackageNode, name, policy);
        scriptPackageNode.setType(type);
        scriptPackageNode.setDescription(description);

        Node parentNode = (Node) scriptPackageNode.getParent();
        if (parentNode != null) {

            // reinsert at its sorted position
            if (addedEmpty) {
                int index = parentNode.findIndex(scriptPackageNode);
                scriptPackageNode.removeFromParent();
                tree.insertNodeInto(scriptPackageNode, parentNode, index);
            }
        }
        tree.nodeChanged(scriptPackageNode);
    }

    /**
     * Updates the member data of a package version. A null label is replaced
     * by the unlabelled prefix and always renamed.
     * @param packageVersion the package version to update
     * @param version the package version
     * @param status the package version's status
     * @param notes notes about the package version
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     */
    public void update(WSPackageVersion packageVersion, String version,
        ScriptPackageVersionStatus status, String notes, DuplicatePolicy policy) {

        Validator.nonnull(packageVersion);
        if (WSPackageVersionNode.isNullLabel(version)) {
            version = PackageVersion.NULLLABEL_PREFIX;
            policy = DuplicatePolicy.rename;
        }
        Validator.nonnull(policy);
        WSPackageVersionNode packageVersionNode = (WSPackageVersionNode) packageVersion;

        boolean wasUntitled = packageVersionNode.isUnlabelled();

        updateName(packageVersionNode, version, policy);
        packageVersionNode.setStatus(status);
        packageVersionNode.setNotes(notes);

        Node parentNode = (Node) packageVersionNode.getParent();
        if (parentNode != null && wasUntitled) {

            // reinsert at its sorted position
            int index = parentNode.findIndex(packageVersionNode);
            packageVersionNode.removeFromParent();
            tree.insertNodeInto(packageVersionNode, parentNode, index);
        }
        tree.nodeChanged(packageVersionNode);
    }

    /**
     * Updates the member data of a package version.
     * <p>
     * If the <code>PackageVersionNode</code> is not in the parents children,
     * it is added there.
     * @param packageVersion the package version to update
     * @param majorRevision the major revision number
     * @param minorRevision the minor revision number
     * @param notes notes about the package version
     */
    public void update(WSPackageVersion packageVersion, String majorRevision,
        Long minorRevision, String notes) {

        WSPackageVersionNode packageVersionNode = (WSPackageVersionNode) packageVersion;

        packageVersionNode.setVersion(majorRevision);
        packageVersionNode.setRevision(minorRevision);
        packageVersionNode.setNotes(notes);

        Node parentNode = (Node) packageVersionNode.getParent();
        if (parentNode != null) {
            if (parentNode.getIndex(packageVersionNode) == -1) {
                // add to the parent at its sorted position
                int index = parentNode.findIndex(packageVersionNode);
                tree.insertNodeInto(packageVersionNode, parentNode, index);
                tree.reload(parentNode);
            } else {
                tree.nodeChanged(parentNode);
            }
        }
        tree.nodeChanged(packageVersionNode);
    }

    /**
     * Updates the member data of a script.
     * @param script the script to update
     * @param name the new name of the script
     * @param notes the new notes of the script
     * @param lastValidated the new last validation time
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     */
    public void update(WSScript script, String name, String notes,
        Date lastValidated, DuplicatePolicy policy) {

        Validator.nonnull(script);
        Validator.nonempty(name);
        Validator.nonnull(notes);
        Validator.nonnull(lastValidated);
        Validator.nonnull(policy);

        WSScriptNode scriptNode = (WSScriptNode) script;

        updateName(scriptNode, name, policy);
        scriptNode.setNotes(notes);
        scriptNode.setLastValidated(lastValidated);

        Node parentNode = (Node) scriptNode.getParent();
        if (parentNode != null) {
            int index = parentNode.findIndex(scriptNode);
            // move script to new sorted location if needed
            scriptNode.removeFromParent();
            tree.insertNodeInto(scriptNode, parentNode, index);
            tree.reload(parentNode);
        }
        tree.nodeChanged(scriptNode);
    }

    /**
     * Deletes any item.
     * @param item the item to delete
     */
    public void delete(WSItem item) {

        Validator.nonnull(item);
        unlinkNode((Node) item);
    }

    /**
     * Removes any item but does not delete it.
     * @param item the item to remove
     */
    public void removeFromParent(WSItem item) {

        Validator.nonnull(item);
        ((Node) item).removeFromParent();
    }

    /**
     * Deletes all children within any item but does not delete the item itself.
     * @param item the item to recursively delete the children of
     */
    public void deleteChildren(WSItem item) {

        Validator.nonnull(item);
        unlinkChildren((Node) item);
    }

    /**
     * Adds the organization to the workspace.
     * @param index (&gt;= 0 and &le; workspace.childCount)
     * @param organization the organization to add to the workspace
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     */
    public void graft(int index, WSOrganization organization,
        DuplicatePolicy policy) {

        Validator.inRange(index, 0, getRoot().getChildCount());
        Validator.nonnull(organization);
        Validator.nonnull(policy);
        linkNode((WSRootNode) getRoot(), index, (WSOrganizationNode) organization, policy,
            true);
    }

    /**
     * Adds the script package to an organization in the workspace.
     * @param containingOrganization the organization to parent the package into
     * @param index (&gt;= 0 and &le; parent.childCount)
     * @param scriptPackage the script package to add to the workspace
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     */
    public void graft(WSOrganization containingOrganization, int index,
        WSScriptPackage scriptPackage, DuplicatePolicy policy) {

        Validator.nonnull(containingOrganization);
        Validator.inRange(index, 0, getOrganization(containingOrganization
            .getName()).getChildCount());
        Validator.nonnull(scriptPackage);
        Validator.nonnull(policy);
        linkNode((WSOrganizationNode) containingOrganization, index,
            (WSScriptPackageNode) scriptPackage, policy);
    }

    /**
     * Adds the package version to a script package in the workspace.
     * @param containingScriptPackage the package version's containing script
     *            package
     * @param index (&gt;= 0 and &le; parent.childCount)
     * @param packageVersion the package version to add to the workspace
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     */
    public void graft(WSScriptPackage containingScriptPackage, int index,
        WSPackageVersion packageVersion, DuplicatePolicy policy) {

        Validator.nonnull(containingScriptPackage);
        Validator.inRange(index, 0, containingScriptPackage.getChildCount());
        Validator.nonnull(packageVersion);
        Validator.nonnull(policy);

        linkNode((WSScriptPackageNode) containingScriptPackage, index,
            (WSPackageVersionNode) packageVersion, policy);
    }

    /**
     * Gets scripts from a parent item. If the item is a script, it is
     * automatically included.
     */
    private void getScripts(WSItem item, Vector<WSScript> scripts) {

        if (item instanceof WSScript) {
            scripts.add((WSScript) item);
            return;
        }
        for (Enumeration e = item.children(); e.hasMoreElements();) {
            WSItem next = (WSItem) e.nextElement();
            getScripts(next, scripts);
        }
    }

    /**
     * Links a <code>WSItem</code> into place within a parent.
     * @param parent the item's parent
     * @param index the index within the parent
     * @param child the new child
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     */
    private void linkNode(Node parent, int index, Node child,
        DuplicatePolicy policy) {

        linkNode(parent, index, child, policy, true);
    }

    /**
     * Links a <code>WSItem</code> into place within a parent.
     * @param parent the item's parent
     * @param index the index within the parent
     * @param child the new child
     * @param policy the policy to apply if there is a name conflict...<br>
     *            <b>rename</b> - the name is made unique<br>
     *            <b>ignore</b> - the duplicate name is kept<br>
     *            <b>error</b> - an <code>IllegalArgumentException</code> is
     *            thrown
     * @param isAppend <code>true</code> to insert the child at its sorted
     *            index through the tree model, <code>false</code> to add it
     *            to the parent directly
     */
    private void linkNode(Node parent, int index, Node child,
        DuplicatePolicy policy, boolean isAppend) {

        Node grandparent = (Node) parent.getParent();
        if ((child instanceof WSScriptNode && (grandparent == null || !grandparent
            .hasGrandchildByName(child.getName(), null)))
            || (!(child instanceof WSScriptNode) && !parent.hasChildByName(child
                .getName(), null))) {

            if (isAppend) {
                index = parent.findIndex(child);
                tree.insertNodeInto(child, parent, index);
            } else {
                parent.add(child);
                tree.nodeChanged(parent);
            }
            return;
        }

        switch (policy) {

            // always rename
            case rename:

            if (child instanceof WSScriptNode && grandparent != null) {
                // parent's child names are reserved
                child.setName(grandparent
                    .getUniqueGrandchildName(child.getName(), null));
            } else {
                child.setName(parent.getUniqueChildName(child.getName(), null));
            }

            if (isAppend) {
                index = parent.findIndex(child);
                tree.insertNodeInto(child, parent, index);
            } else {
                parent.add(child);
                tree.nodeChanged(parent);
            }
            break;

            case error:

            throw StandardExceptions.newInstance(
                IllegalArgumentException.class, STRINGS[1], child.getName());

            // add with the duplicate name
            case ignore:

            if (isAppend) {
                index = parent.findIndex(child);
                tree.insertNodeInto(child, parent, index);
            } else {
                parent.add(child);
                tree.nodeStructureChanged(parent);
            }
            break;
        }
    }

    /**
     * Sets a node's name, applying the duplicate policy on a name conflict.
     */
    private void updateName(Node node, String name, DuplicatePolicy policy) {

        Node parentNode = (Node) node.getParent();
        Node grandparentNode =
            parentNode == null ? null : (Node) parentNode.getParent();
        if ((node instanceof WSScriptNode && (grandparentNode == null || !grandparentNode
            .hasGrandchildByName(name, node)))
            || (!(node instanceof WSScriptNode) && (parentNode == null || !parentNode
                .hasChildByName(name, node)))) {
            node.setName(name);
            return;
        }

        switch (policy) {

            // always rename
            case rename:

            if (node instanceof WSScriptNode) {
                node.setName(grandparentNode.getUniqueGrandchildName(name, node));
            } else {
                node.setName(parentNode.getUniqueChildName(name, node));
            }
            break;

            // adds duplicate
            case ignore:

            node.setName(name);
            break;

            // cannot change
            case error:

            throw StandardExceptions.newInstance(
                IllegalArgumentException.class, STRINGS[1], name);
        }
    }

    /**
     * Just like a <code>Node.removeFromParent</code> pretty much, except it
     * fires an event.
     */
    private void unlinkNode(Node child) {

        tree.removeNodeFromParent(child);
    }

    /**
     * Unlinks all children beneath a node.
     */
    private void unlinkChildren(Node parent) {

        // remove the first child until none are left
        while (parent.getChildCount() > 0) {
            Node child = (Node) parent.getChildAt(0);
            unlinkNode(child);
        }
    }

    /**
     * Fires item selected event to listeners.
     */
    private void fireItemSelected(WorkspaceModelEvent event) {

        Object[] listeners = listenerList
            .getListeners(WorkspaceModelListener.class);
        for (int ndx = 0; ndx < listeners.length; ++ndx) {
            ((WorkspaceModelListener) listeners[ndx]).itemSelected(event);
        }
    }

    /**
     * Fires selection cleared event to listeners.
     */
    private void fireSelectionCleared(WorkspaceModelEvent event) {

        Object[] listeners = listenerList
            .getListeners(WorkspaceModelListener.class);
        for (int ndx = 0; ndx < listeners.length; ++ndx) {
            ((WorkspaceModelListener) listeners[ndx]).selectionCleared(event);
        }
    }

    /**
     * Restores an obfuscated string constant.
     */
    private static String decode(String encoded) {

        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x19;
        }
        for (int ndx = 0; ndx < chars.length; ++ndx) {
            int mask;
            switch (ndx % 5) {
                case 0: mask = 82; break;
                case 1: mask = 6; break;
                case 2: mask = 38; break;
                case 3: mask = 84; break;
                default: mask = 25; break;
            }
            chars[ndx] = (char) (chars[ndx] ^ mask);
        }
        return new String(chars).intern();
    }
}
