/*
 * Creates every Swing Action of the script IDE, hands them out through typed getters, and keeps
 * their enabled state in step with three models: the workspace tree, the desktop of open files and
 * the connection list. The constructor stores the models and controllers, builds each action with
 * a reference back to this controller, and then registers listeners. Each model event, and each
 * call to setActionResourcesAndUpdateActions, runs updateActions, which recomputes every action's
 * enabled flag from the current selections, counts and outdated state. A static block fills the
 * action-name array, and the name constants read from it when the class initialises. The static
 * counter and Validator.z are read and changed by the constructor, by
 * setActionResourcesAndUpdateActions and by updateNewScriptAction.
 */
package com.mitebex.apex.toolkit.scriptide.gui;

import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModelEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModelListener;
import com.mitebex.apex.toolkit.scriptide.gui.connection.ConnectionController;
import com.mitebex.apex.toolkit.scriptide.gui.database.DatabaseController;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopController;
import com.mitebex.apex.toolkit.scriptide.gui.desktop.DesktopView;
import com.mitebex.apex.toolkit.scriptide.gui.editor.Editor;
import com.mitebex.apex.toolkit.scriptide.gui.findreplace.FindReplaceController;
import com.mitebex.apex.toolkit.scriptide.gui.help.HelpController;
import com.mitebex.apex.toolkit.scriptide.gui.workspace.WorkspaceController;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import javax.swing.Action;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * This class represents the Action Controller.
 *
 */
public class ActionController {
    /**
     * The workspace tree model. Its selection and node kinds decide the new, delete, validate,
     * check-in, properties and file-open rules below.
     */
    private WorkspaceModel ws;
    /**
     * The desktop model of open files. Its selection, file count and outdated checks gate the
     * file, edit, export and window actions.
     */
    private DesktopModel dt;
    /**
     * The connection model. A selected connection is required for check-out, check-in, and editing
     * or deleting a connection.
     */
    private ConnectionModel cn;

    // Controllers and views
    private WorkspaceController wsCtrl;
    private DesktopController dtCtrl;
    private ConnectionController cnCtrl;
    private DatabaseController dbCtrl;
    private FindReplaceController frCtrl;
    private HelpController hpCtrl;
    /**
     * This is the only reference the constructor does not set. It stays null until setView is
     * called.
     */
    private DesktopView dtView;
    private MainFrame frame;

    // Workspace Actions

    private NewItemAction newItemAction;

    /**
     * The five NewItemAction fields share one class and differ only in the name string passed to
     * the constructor. The strings come from the static name constants at the end of the class.
     */
    private NewItemAction newOrganizationAction;

    private NewItemAction newScriptPackageAction;

    private NewItemAction newPackageVersionAction;

    private NewItemAction newScriptAction;

    private DeleteItemAction deleteItemAction;

    /**
     * The three DeleteItemAction fields are built the same way, each with its own name constant.
     */
    private DeleteItemAction deleteScriptPackagesAction;

    private DeleteItemAction deleteScriptsAction;

    private ValidateAction validateAction;

    private CheckInAction checkInAction;

    private PropertiesAction propertiesAction;

    // File Actions

    private FileOpenAction fileOpenAction;

    private FileSaveAction fileSaveAction;

    private FileSaveAllAction fileSaveAllAction;

    private FileCloseAction fileCloseAction;

    private FileCloseAllAction fileCloseAllAction;

    private FileRevertAction fileRevertAction;

    private FilePrintAction filePrintAction;

    private ExitAction exitAction;

    // Database Actions
    private CheckOutAction checkOutAction;

    private ExportAction exportAction;

    private ImportAction importAction;

    // Edit Actions
    private EditCutAction editCutAction;
    private EditCopyAction editCopyAction;
    private EditPasteAction editPasteAction;
    private EditUndoAction editUndoAction;
    private EditRedoAction editRedoAction;
    private EditFindReplaceAction editFindReplaceAction;
    private EditFindNextAction editFindNextAction;
    private EditFindPreviousAction editFindPreviousAction;

    // Help Actions

    private HelpAction helpAction;

    private AboutAction aboutAction;

    // Window Actions

    private TileAction tileAction;

    private TileHorizontallyAction tileHorizontallyAction;

    private TileVerticallyAction tileVerticallyAction;

    // Connection Actions
    private NewConnectionAction newConnectionAction;
    private NewSQLServerConnectionAction newSQLServerConnectionAction;
    private NewOracleConnectionAction newOracleConnectionAction;
    private NewDB2ConnectionAction newDB2ConnectionAction;
    private EditConnectionAction editConnectionAction;
    private DeleteConnectionAction deleteConnectionAction;

    /** Creates a new instance of ActionController */
    public ActionController(WorkspaceModel ws, DesktopModel dt,
                            ConnectionModel cn, WorkspaceController wsCtrl, DesktopController dtCtrl,
                            ConnectionController cnCtrl, DatabaseController dbCtrl,
                            FindReplaceController frCtrl, HelpController hpCtrl, MainFrame frame) {
        // Takes a snapshot of the static counter before any other work. This local flag shadows
        // the static field flag, and its value decides at the end whether Validator.z is flipped.
        int flag = counter;

        // Check if the input is not null
        Validator.nonnull(ws);
        Validator.nonnull(dt);
        Validator.nonnull(cn);
        Validator.nonnull(wsCtrl);
        Validator.nonnull(dtCtrl);
        Validator.nonnull(cnCtrl);
        Validator.nonnull(dbCtrl);
        Validator.nonnull(hpCtrl);
        Validator.nonnull(frCtrl);
        Validator.nonnull(frame);

        // All fields are assigned before any action is built. Each action receives this
        // controller, so the package-private getters already return the stored references while
        // the actions are being constructed.
        this.ws = ws;
        this.dt = dt;
        this.cn = cn;
        this.wsCtrl = wsCtrl;
        this.dtCtrl = dtCtrl;
        this.cnCtrl = cnCtrl;
        this.dbCtrl = dbCtrl;
        this.frCtrl = frCtrl;
        this.hpCtrl = hpCtrl;
        this.frame = frame;

        // Initialize workspace actions
        newItemAction = new NewItemAction(this, newItemActionName);
        // The name constants are static finals filled during class initialisation, so they already
        // hold their values whenever an instance is constructed.
        newOrganizationAction = new NewItemAction(this,
            newOrganizationActionName);
        newScriptPackageAction = new NewItemAction(this,
            newScriptPackageActionName);
        newPackageVersionAction = new NewItemAction(this,
            newPackageVersionActionName);
        newScriptAction = new NewItemAction(this, newScriptActionName);
        deleteItemAction = new DeleteItemAction(this, deleteItemActionName);
        deleteScriptPackagesAction = new DeleteItemAction(this,
            deleteScriptPackagesActionName);
        deleteScriptsAction = new DeleteItemAction(this,
            deleteScriptsActionName);
        // From here on each action takes only the controller. Only the New and Delete item actions
        // are told apart by a name argument.
        validateAction = new ValidateAction(this);
        checkInAction = new CheckInAction(this);
        propertiesAction = new PropertiesAction(this);

        // Initialize file actions
        fileOpenAction = new FileOpenAction(this);
        fileSaveAction = new FileSaveAction(this);
        fileSaveAllAction = new FileSaveAllAction(this);
        fileCloseAction = new FileCloseAction(this);
        fileCloseAllAction = new FileCloseAllAction(this);
        fileRevertAction = new FileRevertAction(this);
        filePrintAction = new FilePrintAction(this);
        exitAction = new ExitAction(this);

        // Initialize Database Actions
        checkOutAction = new CheckOutAction(this);
        exportAction = new ExportAction(this);
        importAction = new ImportAction(this);

        // Initialize Edit Actions
        editCutAction = new EditCutAction(this);
        editCopyAction = new EditCopyAction(this);
        editPasteAction = new EditPasteAction(this);
        editUndoAction = new EditUndoAction(this);
        editRedoAction = new EditRedoAction(this);
        editFindReplaceAction = new EditFindReplaceAction(this);
        editFindNextAction = new EditFindNextAction(this);
        editFindPreviousAction = new EditFindPreviousAction(this);

        // Initialize help actions
        helpAction = new HelpAction(this);
        aboutAction = new AboutAction(this);

        // Initialize window actions
        tileAction = new TileAction(this);
        tileHorizontallyAction = new TileHorizontallyAction(this);
        tileVerticallyAction = new TileVerticallyAction(this);

        // Initialize connection actions
        newConnectionAction = new NewConnectionAction(this);
        newSQLServerConnectionAction = new NewSQLServerConnectionAction(this);
        newOracleConnectionAction = new NewOracleConnectionAction(this);
        newDB2ConnectionAction = new NewDB2ConnectionAction(this);
        editConnectionAction = new EditConnectionAction(this);
        deleteConnectionAction = new DeleteConnectionAction(this);

        // Add listeners
        ws.addWorkspaceModelListener(new WorkspaceListener());
        // Changes to the tree content are watched separately from the selection events. Child
        // counts, used by the new, delete and check-in rules, can change without any change of
        // selection.
        ws.getTreeModel().addTreeModelListener(new WorkspaceTreeListener());
        // Any desktop list event triggers a full recompute.
        dt.addSelectableListListener(new DesktopListener());
        // Any connection list event triggers a full recompute. This is how check-out, check-in,
        // edit and delete connection follow the connection selection.
        cn.addSelectableListListener(new ConnectionListener());

        // Toggle the flag shared with Validator
        if (flag != 0) {
            // When the counter snapshot is nonzero, every constructed controller inverts the
            // static Validator.z. Two such constructions therefore return it to its earlier value,
            // while a snapshot of zero leaves it untouched.
            Validator.z = !Validator.z;
        }
    }

    /** Sets the action names and updates all of the actions */
    public void setActionResourcesAndUpdateActions() {
        // Another local snapshot of counter that shadows the static field flag. It is incremented
        // and written back at the end only when Validator.z is true.
        int flag = counter;

        // Set action resources for workspace actions
        newItemAction.setActionResource();
        // Every action gets its resources before the single recompute below. Names and enabled
        // states are therefore refreshed together in one call.
        newOrganizationAction.setActionResource();
        newScriptPackageAction.setActionResource();
        newPackageVersionAction.setActionResource();
        newScriptAction.setActionResource();
        deleteItemAction.setActionResource();
        deleteScriptPackagesAction.setActionResource();
        deleteScriptsAction.setActionResource();
        validateAction.setActionResource();
        checkInAction.setActionResource();
        propertiesAction.setActionResource();

        // Set action resources for file actions
        fileOpenAction.setActionResource();
        fileSaveAction.setActionResource();
        fileSaveAllAction.setActionResource();
        fileCloseAction.setActionResource();
        fileCloseAllAction.setActionResource();
        fileRevertAction.setActionResource();
        filePrintAction.setActionResource();
        exitAction.setActionResource();

        // Set action resources for Database Actions
        checkOutAction.setActionResource();
        exportAction.setActionResource();
        importAction.setActionResource();

        // Set action resources for Edit Actions
        editCutAction.setActionResource();
        editCopyAction.setActionResource();
        editPasteAction.setActionResource();
        editUndoAction.setActionResource();
        editRedoAction.setActionResource();
        editFindReplaceAction.setActionResource();
        editFindNextAction.setActionResource();
        editFindPreviousAction.setActionResource();

        // Set action resources for help actions
        helpAction.setActionResource();
        aboutAction.setActionResource();

        // Set action resources for window actions
        tileAction.setActionResource();
        tileHorizontallyAction.setActionResource();
        tileVerticallyAction.setActionResource();

        // Set action resources for connection actions
        newConnectionAction.setActionResource();
        newSQLServerConnectionAction.setActionResource();
        newOracleConnectionAction.setActionResource();
        newDB2ConnectionAction.setActionResource();
        editConnectionAction.setActionResource();
        deleteConnectionAction.setActionResource();

        // Update the actions
        updateActions();

        // Only when Validator.z is set does counter move forward, by exactly one per call: a
        // counter of 3 becomes 4. Once the counter is no longer zero, updateNewScriptAction no
        // longer returns early.
        if (Validator.z) {
            flag++;
            counter = flag;
        }
    }

    /**
     * This is called separately from the constructor. Until then getDesktopView returns null and
     * getSelectedEditor cannot resolve a frame.
     */
    public void setView(DesktopView dtView) {
        this.dtView = dtView;
    }

    // Models, controllers and views the actions work on
    WorkspaceModel getWorkspaceModel() {
        return ws;
    }

    DesktopModel getDesktopModel() {
        return dt;
    }

    WorkspaceController getWorkspaceController() {
        return wsCtrl;
    }

    DesktopController getDesktopController() {
        return dtCtrl;
    }

    ConnectionController getConnectionController() {
        return cnCtrl;
    }

    DatabaseController getDatabaseController() {
        return dbCtrl;
    }

    FindReplaceController getFindReplaceController() {
        return frCtrl;
    }

    HelpController getHelpController() {
        return hpCtrl;
    }

    /**
     * This returns null until setView has been called.
     */
    DesktopView getDesktopView() {
        return dtView;
    }

    MainFrame getFrame() {
        return frame;
    }

    /** Returns the editor of the selected open file. */
    Editor getSelectedEditor() {
        // The editor is resolved in two steps. The view maps the desktop model's selected file to
        // its internal frame, and that frame's editor is returned. This relies on setView having
        // run and on the desktop having a selection.
        return dtView.getInternalFrame(dt.getSelection()).getEditor();
    }

    /**
     * The public getters expose each field only as the Swing Action interface. Callers outside
     * this class see the enable state and properties, but not the concrete action classes.
     */
    public Action getNewItemAction() {
        return newItemAction;
    }

    public Action getNewOrganizationAction() {
        return newOrganizationAction;
    }

    public Action getNewScriptPackageAction() {
        return newScriptPackageAction;
    }

    public Action getNewPackageVersionAction() {
        return newPackageVersionAction;
    }

    public Action getNewScriptAction() {
        return newScriptAction;
    }

    public Action getDeleteItemAction() {
        return deleteItemAction;
    }

    public Action getDeleteScriptPackagesAction() {
        return deleteScriptPackagesAction;
    }

    public Action getDeleteScriptsAction() {
        return deleteScriptsAction;
    }

    public Action getValidateAction() {
        return validateAction;
    }

    public Action getCheckInAction() {
        return checkInAction;
    }

    public Action getPropertiesAction() {
        return propertiesAction;
    }

    public Action getFileOpenAction() {
        return fileOpenAction;
    }

    public Action getFileSaveAction() {
        return fileSaveAction;
    }

    public Action getFileSaveAllAction() {
        return fileSaveAllAction;
    }

    public Action getFileCloseAction() {
        return fileCloseAction;
    }

    public Action getFileCloseAllAction() {
        return fileCloseAllAction;
    }

    public Action getFileRevertAction() {
        return fileRevertAction;
    }

    public Action getFilePrintAction() {
        return filePrintAction;
    }

    public Action getExitAction() {
        return exitAction;
    }

    public Action getCheckOutAction() {
        return checkOutAction;
    }

    public Action getExportAction() {
        return exportAction;
    }

    public Action getImportAction() {
        return importAction;
    }

    public Action getEditCutAction() {
        return editCutAction;
    }

    public Action getEditCopyAction() {
        return editCopyAction;
    }

    public Action getEditPasteAction() {
        return editPasteAction;
    }

    public Action getEditUndoAction() {
        return editUndoAction;
    }

    public Action getEditRedoAction() {
        return editRedoAction;
    }

    public Action getEditFindReplaceAction() {
        return editFindReplaceAction;
    }

    public Action getEditFindNextAction() {
        return editFindNextAction;
    }

    public Action getEditFindPreviousAction() {
        return editFindPreviousAction;
    }

    public Action getHelpAction() {
        return helpAction;
    }

    public Action getAboutAction() {
        return aboutAction;
    }

    public Action getTileAction() {
        return tileAction;
    }

    public Action getTileHorizontallyAction() {
        return tileHorizontallyAction;
    }

    public Action getTileVerticallyAction() {
        return tileVerticallyAction;
    }

    public Action getNewConnectionAction() {
        return newConnectionAction;
    }

    public Action getNewSQLServerConnectionAction() {
        return newSQLServerConnectionAction;
    }

    public Action getNewOracleConnectionAction() {
        return newOracleConnectionAction;
    }

    public Action getNewDB2ConnectionAction() {
        return newDB2ConnectionAction;
    }

    public Action getEditConnectionAction() {
        return editConnectionAction;
    }

    public Action getDeleteConnectionAction() {
        return deleteConnectionAction;
    }

    /**
     * Recomputes every action's enabled state from the current models, whatever event caused the
     * call. Each update reads only the models and writes only its own action, so the order of the
     * calls does not change the result.
     */
    private void updateActions() {
        // Update Workspace Actions
        updateNewItemAction();
        updateNewOrganizationAction();
        updateNewScriptPackageAction();
        updateNewPackageVersionAction();
        updateNewScriptAction();
        updateDeleteItemAction();
        updateDeleteScriptPackagesAction();
        updateDeleteScriptsAction();
        updateValidateAction();
        updateCheckInAction();
        updatePropertiesAction();

        // Update File Actions
        updateFileOpenAction();
        updateFileSaveAction();
        updateFileSaveAllAction();
        updateFileCloseAction();
        updateFileCloseAllAction();
        updateFileRevertAction();
        updateFilePrintAction();
        updateExitAction();

        // Update Database Actions
        updateCheckOutAction();
        updateExportAction();
        updateImportAction();

        // Update Edit Actions
        updateEditCutAction();
        updateEditCopyAction();
        updateEditPasteAction();
        updateEditUndoAction();
        updateEditRedoAction();
        updateEditFindReplaceAction();
        updateEditFindNextAction();
        updateEditFindPreviousAction();

        // Update Help Actions
        updateHelpAction();
        updateAboutAction();

        // Update Window Actions
        updateTileAction();
        updateTileHorizontallyAction();
        updateTileVerticallyAction();

        // Update Connection Actions
        updateNewConnectionAction();
        updateNewSQLServerConnectionAction();
        updateNewOracleConnectionAction();
        updateNewDB2ConnectionAction();
        updateEditConnectionAction();
        updateDeleteConnectionAction();
    }

    private void updateNewItemAction() {
        // The action is offered for any selected node except the root, a package version or a
        // script. Organizations, script packages and script types pass this first test.
        boolean enabled = ws.hasSelection() && !(ws.getSelection() instanceof WSRoot)
            && !(ws.getSelection() instanceof WSPackageVersion)
            && !(ws.getSelection() instanceof WSScript);
        // stype is non-null only when the first test passed and the selected node is a script
        // type, so the PROCESS rule below never re-enables a node that was already excluded.
        WSScriptType stype = enabled && ws.getSelection() instanceof WSScriptType
            ? (WSScriptType) ws.getSelection() : null;
        if (stype != null)
            enabled = !(stype.getType() == ScriptType.PROCESS && stype.getChildCount() > 0);
        newItemAction.setEnabled(enabled);
    }

    private void updateNewOrganizationAction() {
        // Always disabled, whatever is selected.
        newOrganizationAction.setEnabled(false);
    }

    private void updateNewScriptPackageAction() {
        // Only an organization can hold a new script package.
        boolean enabled = ws.hasSelection() && ws.getSelection() instanceof WSOrganization;

        newScriptPackageAction.setEnabled(enabled);
    }

    private void updateNewPackageVersionAction() {
        // Only a script package can hold a new package version.
        boolean enabled = ws.hasSelection() && ws.getSelection() instanceof WSScriptPackage;

        newPackageVersionAction.setEnabled(enabled);
    }

    private void updateNewScriptAction() {
        // With no selection, or with a selection that is not a script type, the action is disabled
        // first.
        if (!ws.hasSelection() || !(ws.getSelection() instanceof WSScriptType)) {
            newScriptAction.setEnabled(false);
            // While counter is zero, the method ends here after disabling. The cast below is then
            // reached only for a selected script type.
            if (counter == 0)
                return;
        }
        WSScriptType stype = (WSScriptType) ws.getSelection();
        // This is the same PROCESS rule as in updateNewItemAction, but it tests whether
        // ws.getScripts yields any element instead of reading the child count. A PROCESS type with
        // no scripts gives true, and every type other than PROCESS gives true.
        boolean enabled = stype.getType() != ScriptType.PROCESS
            || !ws.getScripts(stype).hasMoreElements();

        newScriptAction.setEnabled(enabled);
    }

    private void updateDeleteItemAction() {
        // Any selected node except a script type can be deleted, including the root and individual
        // scripts.
        boolean enabled = ws.hasSelection() && !(ws.getSelection() instanceof WSScriptType);

        deleteItemAction.setEnabled(enabled);
    }

    private void updateDeleteScriptPackagesAction() {
        // The organization must have at least one child, so an empty organization leaves this
        // disabled.
        boolean enabled = ws.hasSelection() && ws.getSelection() instanceof WSOrganization &&
            ws.getSelection().getChildCount() > 0;

        deleteScriptPackagesAction.setEnabled(enabled);
    }

    private void updateDeleteScriptsAction() {
        // The script type must have at least one child script, so an empty type leaves this
        // disabled.
        boolean enabled = ws.hasSelection() && ws.getSelection() instanceof WSScriptType &&
            ws.getSelection().getChildCount() > 0;

        deleteScriptsAction.setEnabled(enabled);
    }

    private void updateValidateAction() {
        // Validation needs a selection that is not yet validated and has no outdated open file
        // among its scripts, as reported by dt.containsOutdated for the scripts of the selection.
        boolean enabled = ws.hasSelection() && !ws.isValidated(ws.getSelection()) &&
            !dt.containsOutdated(ws.getScripts(ws.getSelection()));

        validateAction.setEnabled(enabled);
    }

    private void updateCheckInAction() {
        // Four conditions must all hold: a connection is selected, the workspace selection is of
        // an eligible kind, it is validated, and none of its scripts is outdated on the desktop.
        // The root and organizations count only with at least one child, while script packages and
        // package versions count even when empty. Script types and scripts never qualify.
        boolean enabled = cn.hasSelection() && ws.hasSelection() &&
            ((ws.getSelection() instanceof WSRoot && ws.getSelection().getChildCount() > 0) ||
                (ws.getSelection() instanceof WSOrganization &&
                    ws.getSelection().getChildCount() > 0) ||
                ws.getSelection() instanceof WSScriptPackage ||
                ws.getSelection() instanceof WSPackageVersion) &&
            ws.isValidated(ws.getSelection()) &&
            !dt.containsOutdated(ws.getScripts(ws.getSelection()));

        checkInAction.setEnabled(enabled);
    }

    private void updatePropertiesAction() {
        // Properties exist only for script packages, package versions and scripts. The root,
        // organizations and script types disable it.
        boolean enabled = ws.hasSelection() && (ws.getSelection() instanceof WSScriptPackage ||
            ws.getSelection() instanceof WSPackageVersion ||
            ws.getSelection() instanceof WSScript);

        propertiesAction.setEnabled(enabled);
    }

    private void updateFileOpenAction() {
        // Only a selected script that the desktop does not already contain can be opened.
        // Selecting an open script disables the action.
        boolean enabled = ws.hasSelection() && ws.getSelection() instanceof WSScript &&
            !dt.contains((WSScript) ws.getSelection());

        fileOpenAction.setEnabled(enabled);
    }

    private void updateFileSaveAction() {
        // Save and revert use the same rule: a desktop selection whose file reports isOutdated.
        boolean enabled = dt.hasSelection() && dt.getSelection().isOutdated();

        fileSaveAction.setEnabled(enabled);
    }

    private void updateFileSaveAllAction() {
        // Unlike Save, this checks every open file, so it stays enabled when an outdated file is
        // open but not selected.
        boolean enabled = dt.containsOutdated();

        fileSaveAllAction.setEnabled(enabled);
    }

    private void updateFileCloseAction() {
        // Close needs a desktop selection, while Close All below needs only one open file.
        boolean enabled = dt.hasSelection();

        fileCloseAction.setEnabled(enabled);
    }

    private void updateFileCloseAllAction() {
        // With zero open files this is disabled. One open file, even an unselected one, enables
        // it.
        boolean enabled = dt.getNumFiles() > 0;

        fileCloseAllAction.setEnabled(enabled);
    }

    private void updateFileRevertAction() {
        boolean enabled = dt.hasSelection() && dt.getSelection().isOutdated();

        fileRevertAction.setEnabled(enabled);
    }

    private void updateFilePrintAction() {
        boolean enabled = dt.hasSelection();

        filePrintAction.setEnabled(enabled);
    }

    private void updateExitAction() {
        // Exit is always enabled. Import, help, about and the new-connection actions follow the
        // same fixed rule.
        boolean enabled = true;

        exitAction.setEnabled(enabled);
    }

    private void updateCheckOutAction() {
        // Check-out depends only on a connection being selected, not on the workspace.
        boolean enabled = cn.hasSelection();

        checkOutAction.setEnabled(enabled);
    }

    private void updateExportAction() {
        // Export is disabled while any open file is outdated. With zero open files,
        // containsOutdated gives false and export is enabled.
        boolean enabled = !dt.containsOutdated();

        exportAction.setEnabled(enabled);
    }

    private void updateImportAction() {
        boolean enabled = true;

        importAction.setEnabled(enabled);
    }

    private void updateEditCutAction() {
        // Cut, copy, paste, undo and redo are enabled by any open file, even with no desktop
        // selection. The find actions below also need a selection.
        boolean enabled = dt.getNumFiles() > 0;

        editCutAction.setEnabled(enabled);
    }

    private void updateEditCopyAction() {
        boolean enabled = dt.getNumFiles() > 0;

        editCopyAction.setEnabled(enabled);
    }

    private void updateEditPasteAction() {
        boolean enabled = dt.getNumFiles() > 0;

        editPasteAction.setEnabled(enabled);
    }

    private void updateEditUndoAction() {
        boolean enabled = dt.getNumFiles() > 0;

        editUndoAction.setEnabled(enabled);
    }

    private void updateEditRedoAction() {
        boolean enabled = dt.getNumFiles() > 0;

        editRedoAction.setEnabled(enabled);
    }

    private void updateEditFindReplaceAction() {
        // Find/replace and find next or previous need at least one open file and a desktop
        // selection.
        boolean enabled = dt.getNumFiles() > 0 && dt.hasSelection();

        editFindReplaceAction.setEnabled(enabled);
    }

    private void updateEditFindNextAction() {
        boolean enabled = dt.getNumFiles() > 0 && dt.hasSelection();

        editFindNextAction.setEnabled(enabled);
    }

    private void updateEditFindPreviousAction() {
        boolean enabled = dt.getNumFiles() > 0 && dt.hasSelection();

        editFindPreviousAction.setEnabled(enabled);
    }

    private void updateHelpAction() {
        boolean enabled = true;

        helpAction.setEnabled(enabled);
    }

    private void updateAboutAction() {
        boolean enabled = true;

        aboutAction.setEnabled(enabled);
    }

    private void updateTileAction() {
        // The three tile actions share one rule: at least one open file.
        boolean enabled = dt.getNumFiles() > 0;

        tileAction.setEnabled(enabled);
    }

    private void updateTileVerticallyAction() {
        boolean enabled = dt.getNumFiles() > 0;

        tileVerticallyAction.setEnabled(enabled);
    }

    private void updateTileHorizontallyAction() {
        boolean enabled = dt.getNumFiles() > 0;

        tileHorizontallyAction.setEnabled(enabled);
    }

    private void updateNewConnectionAction() {
        // A new generic connection can be created at any time.
        boolean enabled = true;

        newConnectionAction.setEnabled(enabled);
    }

    private void updateNewSQLServerConnectionAction() {
        boolean enabled = true;

        newSQLServerConnectionAction.setEnabled(enabled);
    }

    private void updateNewOracleConnectionAction() {
        boolean enabled = true;

        newOracleConnectionAction.setEnabled(enabled);
    }

    private void updateNewDB2ConnectionAction() {
        boolean enabled = true;

        newDB2ConnectionAction.setEnabled(enabled);
    }

    private void updateEditConnectionAction() {
        // Editing and deleting a connection both need a selected connection.
        boolean enabled = cn.hasSelection();

        editConnectionAction.setEnabled(enabled);
    }

    private void updateDeleteConnectionAction() {
        boolean enabled = cn.hasSelection();

        deleteConnectionAction.setEnabled(enabled);
    }

    /** This class represents a Workspace Model Listener. */
    private class WorkspaceListener implements WorkspaceModelListener {
        /**
         * All three workspace events lead into this one recompute, and the event argument is not
         * read.
         */
        public void selectionChanged(WorkspaceModelEvent e) {
            // Update Actions
            updateActions();
        }

        public void itemSelected(WorkspaceModelEvent e) {
            selectionChanged(e);
        }

        public void selectionCleared(WorkspaceModelEvent e) {
            selectionChanged(e);
        }
    }

    /** The class for a workspace tree listener. */
    private class WorkspaceTreeListener implements TreeModelListener {
        /**
         * Every kind of tree change recomputes all actions, since child counts and node sets used
         * by the new, delete and check-in rules may have changed.
         */
        public void treeStructureChanged(TreeModelEvent e) {
            // Update Actions
            updateActions();
        }

        public void treeNodesChanged(TreeModelEvent e) {
            // Update Actions
            updateActions();
        }

        public void treeNodesInserted(TreeModelEvent e) {
            // Update Actions
            updateActions();
        }

        public void treeNodesRemoved(TreeModelEvent e) {
            // Update Actions
            updateActions();
        }
    }

    /** The class for a desktop listener. */
    private class DesktopListener implements SelectableListListener {
        /**
         * Each desktop list event is routed to one recompute, so the file count, selection and
         * outdated checks are read fresh after each event.
         */
        public void selectionChanged(SelectableListEvent e) {
            // Update Actions
            updateActions();
        }

        public void itemAdded(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void itemRemoved(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void itemChanged(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void itemSelected(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void selectionCleared(SelectableListEvent e) {
            selectionChanged(e);
        }
    }

    /** The class for a connection listener. */
    private class ConnectionListener implements SelectableListListener {
        /**
         * Connection list events recompute everything, so adding, removing or selecting a
         * connection refreshes the actions that depend on cn.hasSelection.
         */
        public void selectionChanged(SelectableListEvent e) {
            // Update actions
            updateActions();
        }

        public void itemAdded(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void itemRemoved(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void itemChanged(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void itemSelected(SelectableListEvent e) {
            selectionChanged(e);
        }

        public void selectionCleared(SelectableListEvent e) {
            selectionChanged(e);
        }
    }

    /** Action names array. */
    private static final String[] actionNames;

    // Action names, decoded from the encoded strings in order
    static {
        // Holds eight entries, one per name slot. The loop below walks bstrs by length and indexes
        // this array with the same index, so both arrays must have the same size.
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] bstrs = new String[8];

        for (int index = 0; index < bstrs.length; index++) {
            char[] lchars = encoded[index].toCharArray();
            int llen = lchars.length;
            int lchar = 0;
            // The first character is always decoded, the rest while characters remain
            do {
                // The key depends on the character position modulo 5 and cycles through five
                // constants. Position 7, for example, gives 7 % 5 = 2 and uses the case 2 key.
                int key;
                switch (lchar % 5) {
                    case 0:
                        key = 71;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 78;
                        break;
                    case 3:
                        key = 13;
                        break;
                    default:
                        key = 119;
                }
                // Each character is combined with its key by exclusive or. The result is cast back
                // to char in place in the same array.
                lchars[lchar] = (char) (lchars[lchar] ^ key);
                lchar++;
            } while (llen > lchar);
            // Interning makes equal decoded names share a single String instance.
            bstrs[index] = new String(lchars).intern();
        }

        // The array is published only after all eight slots have been filled.
        actionNames = bstrs;
    }

    // Workspace action names
    private static final String newItemActionName = actionNames[5];
    private static final String newOrganizationActionName = actionNames[4];
    private static final String newScriptPackageActionName = actionNames[3];
    private static final String newPackageVersionActionName = actionNames[7];
    private static final String newScriptActionName = actionNames[6];
    private static final String deleteItemActionName = actionNames[2];
    private static final String deleteScriptPackagesActionName = actionNames[1];
    private static final String deleteScriptsActionName = actionNames[0];

    /** State flag shared with {@link Validator}. */
    public static int counter;

    /** State flag shared with {@link ErrorHandler}. */
    public static int flag;
}
