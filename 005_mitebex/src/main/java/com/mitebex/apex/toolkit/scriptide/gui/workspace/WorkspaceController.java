/*
 * Handles user actions on the script workspace tree: creating, editing, deleting, validating,
 * importing, exporting and merging workspace items, each reported as a non-fatal error on failure.
 * Every change goes through the WorkspaceModel, whose tree listener saves the workspace file at
 * once. The DesktopModel of open script files is consulted to save changed files, drop files of
 * deleted scripts, and block validation while files are outdated. Validation runs as a
 * ValidateThread under a ProgressDialog, and the progress field must be set before that runnable
 * reads it. Message keys and literals come from the TEXTS table, filled once when the class loads.
 */
package com.mitebex.apex.toolkit.scriptide.gui.workspace;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopFile;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.ScriptNode;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.VersionStatusEnum;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.DuplicatePolicy;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.FileType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.ProgressDialog;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog;
import com.mitebex.apex.toolkit.scriptide.gui.database.DatabaseController;
import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptFactoryImpl;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptUtility;
import com.mitebex.foundation.interpreter.services.ScriptVerifyService;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WorkspaceController {
    
    /**
     * Workspace tree under edit; every create, delete, graft and validation timestamp goes through
     * it.
     */
    private WorkspaceModel ws;
    /**
     * Open script files; looked up per script to save outdated ones, remove those of deleted
     * scripts, and refuse validation while any are outdated.
     */
    private DesktopModel dt;
    
    private JFrame parent;
    
    /**
     * These dialogs are created lazily on first use and reused afterwards, reloaded with the
     * current item each time they are shown.
     */
    private PackagePropertiesDialog packagePropertiesDialog;
    private VersionPropertiesDialog versionPropertiesDialog;
    private ScriptPropertiesDialog scriptPropertiesDialog;
    private ValidationExceptionDialog validationExceptionDialog;
    
    /**
     * Replaced by each validate() call; the private validate overloads read it for notes, cancel
     * state and hiding, so they assume it is already set.
     */
    private ProgressDialog progress;
    
    // message keys and literals, stored masked
    private static final String[] TEXTS = new String[30];
    
    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        
        // Each entry passes through maskSingle and then unmask; code elsewhere refers to the
        // results only by their index in TEXTS.
        for (int i = 0; i < encoded.length; i++) {
            TEXTS[i] = unmask(maskSingle(encoded[i]));
        }
    }
    
    /**
     * All three arguments are required; the listener added here makes every later model change
     * save the workspace file.
     */
    public WorkspaceController(WorkspaceModel ws, DesktopModel dt, JFrame parent) {
        Validator.nonnull(ws);
        Validator.nonnull(dt);
        Validator.nonnull(parent);
        
        this.ws = ws;
        this.dt = dt;
        this.parent = parent;
        
        // save workspace file on any workspace update:
        ws.getTreeModel().addTreeModelListener(new TreeListener(this));
    }
    
    public void select(WSItem item) {
        ws.select(item);
    }
    
    public void clearSelection() {
        ws.clearSelection();
    }
    
    /**
     * Writes only scripts under the selection that have an open desktop file marked outdated;
     * scripts without an open file, or with a current one, are skipped. The first exception ends
     * the loop and is reported.
     */
    public void saveScripts() {
        WSItem item = ws.getSelection();
        
        try {
            Enumeration enumeration = ws.getScripts(item);
            
            while (enumeration.hasMoreElements()) {
                WSScript script = (WSScript) enumeration.nextElement();

                if (dt.contains(script)) {
                    DesktopFile file = dt.find(script);
                    if (file.isOutdated()) {
                        dt.save(file);
                    }
                }
            }
        }
        catch (Exception e) {  ErrorHandler.nonfatalInform(parent, e);  }
    }

    /**
     * Refuses to start while any script under the selection has an outdated desktop file, then
     * hands the work to ValidateThread inside a progress dialog.
     */
    public void validate() {
        try {
            WSItem item = ws.getSelection();
            
            Enumeration enumeration = ws.getScripts(item);
            if (dt.containsOutdated(enumeration)) {
                throw StandardExceptions.newInstance(IllegalStateException.class, TEXTS[9]);
            }
            
            // progress is assigned before the dialog is shown because the runnable reaches this
            // field through getProgress and validate(WSItem).
            progress = new ProgressDialog(StandardMessages.newInstance(TEXTS[8]), parent, new ValidateThread(this, item));
            progress.setVisible(true);
        }
        catch (Exception e) {  ErrorHandler.nonfatalInform(parent, e);  }
    }

    /**
     * Creates one child of the selection, placed after its existing children (index = child
     * count), and opens its properties; cancelling removes it again. A script selection does
     * nothing; any other type, such as a package version or the root, is reported as an error.
     */
    public void newItem() {
        try {
            WSItem item = ws.getSelection();
            
            if (item instanceof WSOrganization) {
                newScriptPackage((WSOrganization)item, item.getChildCount());
                return;
            }
            if (item instanceof WSScriptPackage) {
                newPackageVersion((WSScriptPackage)item, item.getChildCount());
                return;
            }
            if (item instanceof WSScriptType) {
                newScript((WSScriptType)item, item.getChildCount());
                return;
            }
            if (item instanceof WSScript) {
                // nothing can be created below a script
                return;
            }
            
            throw StandardExceptions.newInstance(IllegalStateException.class, TEXTS[14], item.getClass().toString());
        }
        catch (Exception e) {  ErrorHandler.nonfatalInform(parent, e);  }
    }
    
    public boolean delete() {
        return delete(ws.getSelection());
    }
    
    /**
     * Asks with yes and no buttons, no being the default. Only the first button returns 0, which
     * equals OK_OPTION; no, or closing the dialog (CLOSED_OPTION), falls to default. Returns true
     * only when the deletion finished; an exception is reported and yields false.
     */
    public boolean delete(WSItem item) {
        try {
            String yes = Localization.getLabel(TEXTS[3]);
            String no  = Localization.getLabel(TEXTS[4]);
            
            int response = JOptionPane.showOptionDialog(
                parent,
                StandardMessages.newInstance(TEXTS[5]),
                StandardMessages.newInstance(TEXTS[2]),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                new Object[] { yes, no },
                no
            );
            
            switch (response) {
                case JOptionPane.OK_OPTION:
                    
                    // remove the desktop files of the affected scripts
                    Enumeration enumeration = ws.getScripts(item);
                    // Open files of every script below the item are removed first, so no open file
                    // is left for a script that has just been deleted.
                    while (enumeration.hasMoreElements()) {
                        WSScript script = (WSScript) enumeration.nextElement();

                        if (dt.contains(script)) {
                            dt.remove(dt.find(script));
                        }
                    }
                    
                    // The root and script-type nodes are kept and only emptied; any other item is
                    // removed itself.
                    if (item instanceof WSRoot || item instanceof WSScriptType) {
                        ws.deleteChildren(item);
                    }
                    else {
                        ws.delete(item);
                    }
                    
                    return true;
                    
                default:
                    return false;
            }
        }
        catch (Exception e) {  ErrorHandler.nonfatalInform(parent, e);  }
        
        return false;
    }
    
    /**
     * Shows the properties of a selected package, version or script, ignoring the dialog's
     * response; other item types are reported as errors.
     */
    public void properties() {
        try {
            WSItem item = ws.getSelection();
            
            if (item instanceof WSScriptPackage) {
                showProperties((WSScriptPackage)item);
                return;
            }
            if (item instanceof WSPackageVersion) {
                showProperties((WSPackageVersion)item);
                return;
            }
            if (item instanceof WSScript) {
                showProperties((WSScript)item);
                return;
            }
            
            throw StandardExceptions.newInstance(IllegalStateException.class, TEXTS[21], item.getClass().toString());
        }
        catch (Exception e) {  ErrorHandler.nonfatalInform(parent, e);  }
    }
    
    /**
     * A cancelled file dialog leaves getFile null and nothing happens. The chosen file is read as
     * an export-format workspace and merged; a false from mergeImport becomes an error instead of
     * the success message.
     */
    public void importWorkspace(DatabaseController db) {
        FileDialog dialog = new FileDialog(parent, Localization.getLabel(TEXTS[17]), FileDialog.LOAD);
        dialog.setVisible(true);
        
        if (dialog.getFile() != null) {
            File file = new File(dialog.getDirectory(), dialog.getFile());
            
            try {
                WorkspaceModel workspace = new WorkspaceModel(file, FileType.export);
                
                if (!mergeImport(workspace, db)) {
                    throw StandardExceptions.newInstance(IllegalStateException.class, TEXTS[16]);
                }

                JOptionPane.showMessageDialog(
                    parent,
                    StandardMessages.newInstance(TEXTS[15], file.getAbsolutePath())
                );
            }
            catch (Exception e) {  ErrorHandler.nonfatalInform(parent, e);  }
        }        
    }
    
    /**
     * Exports the workspace in the export encoding from Settings and confirms with the absolute
     * path; a cancelled dialog does nothing.
     */
    public void exportWorkspace() {
        FileDialog dialog = new FileDialog(parent, Localization.getLabel(TEXTS[6]), FileDialog.SAVE);
        dialog.setVisible(true);
        
        if (dialog.getFile() != null) {
            File file = new File(dialog.getDirectory(), dialog.getFile());

            try {
                ws.export(file, Settings.getExportEncoding());

                JOptionPane.showMessageDialog(
                    parent,
                    StandardMessages.newInstance(TEXTS[7], file.getAbsolutePath())
                );
            }
            catch (Exception e) {  ErrorHandler.nonfatalInform(parent, e);  }
        }
    }
    
    public void cleanup() {
        try {
            ws.cleanup();
        }
        catch (IOException e) {  ErrorHandler.nonfatalInform(parent, e);  }
    }
    
    /**
     * Creates a package from localized defaults, renaming on a name clash, then lets the user edit
     * it; cancel removes the node and returns null. The type label is upper-cased to match a
     * ScriptPackageType constant name; a label with no matching constant makes valueOf throw
     * IllegalArgumentException, which newItem reports.
     */
    private WSScriptPackage newScriptPackage(WSOrganization org, int index) {
        WSScriptPackage pkg = ws.createScriptPackage(
            org,
            index,
            Localization.getLabel(TEXTS[18]),
            ScriptPackageType.valueOf(Localization.getLabel(TEXTS[19]).toUpperCase()),
            Localization.getLabel(TEXTS[20]),
            DuplicatePolicy.rename
        );
        
        PropertiesDialog.Response response = showProperties(pkg);
        
        if (response == PropertiesDialog.Response.cancel) {
            ws.removeFromParent(pkg);
            return null;
        }
        
        return pkg;
    }
    
    /**
     * Same create, edit or discard sequence for a package version, given 0L and a status looked up
     * from a localized label.
     */
    private WSPackageVersion newPackageVersion(WSScriptPackage pkg, int index) {
        WSPackageVersion version = ws.createPackageVersion(
            pkg, 
            index, 
            0L, 
            Localization.getLabel(TEXTS[12]),
            VersionStatusEnum.getStatus(Localization.getLabel(TEXTS[11])),
            Localization.getLabel(TEXTS[13]),
            DuplicatePolicy.rename
        );
        
        PropertiesDialog.Response response = showProperties(version);
        
        if (response == PropertiesDialog.Response.cancel) {
            ws.removeFromParent(version);
            return null;
        }
        
        return version;
    }
    
    /**
     * Same sequence for a script, created in the workspace encoding; an IOException propagates to
     * newItem, which reports it.
     */
    private WSScript newScript(WSScriptType type, int index) throws IOException {
        WSScript script = ws.createScript(
            type,
            index, 
            Localization.getLabel(TEXTS[22]), 
            Localization.getLabel(TEXTS[23]), 
            null, 
            Settings.getWorkspaceEncoding(),
            DuplicatePolicy.rename
        );
        
        PropertiesDialog.Response response = showProperties(script);
        
        if (response == PropertiesDialog.Response.cancel) {
            ws.removeFromParent(script);
            return null;
        }
        
        return script;
    }
    
    /**
     * Properties related functions:
     */
    
    private PropertiesDialog.Response showProperties(WSScriptPackage pkg) {
        // Built once per controller; later calls only load the new package and model into it.
        if (packagePropertiesDialog == null) {
            packagePropertiesDialog = new PackagePropertiesDialog(parent);
        }
        
        packagePropertiesDialog.setPackage(pkg, ws);
        
        return showProperties(packagePropertiesDialog);
    }
    
    private PropertiesDialog.Response showProperties(WSPackageVersion version) {
        if (versionPropertiesDialog == null) {
            versionPropertiesDialog = new VersionPropertiesDialog(parent);
        }
        
        versionPropertiesDialog.setVersion(version, ws);
        
        return showProperties(versionPropertiesDialog);
    }
    
    private PropertiesDialog.Response showProperties(WSScript script) {
        if (scriptPropertiesDialog == null) {
            scriptPropertiesDialog = new ScriptPropertiesDialog(parent);
        }
        
        scriptPropertiesDialog.setScript(script, ws);
        
        return showProperties(scriptPropertiesDialog);
    }
    
    /**
     * The response is read right after setVisible, so this depends on the dialog blocking until
     * the user closes it.
     */
    private PropertiesDialog.Response showProperties(PropertiesDialog dialog) {
        DialogUtilities.updateSize(dialog);
        dialog.setVisible(true);
        return dialog.getResponse();
    }
    
    /**
     * Runs on the ValidateThread. Checks each script under the item that is not yet validated,
     * stopping as soon as progress is cancelled, then hides the dialog. A failing script does not
     * end the loop unless the user answers no in the error dialog.
     */
    private void validate(WSItem item) {
        progress.setNote(StandardMessages.newInstance(TEXTS[27]));
        
        ScriptVerifyService service = ScriptFactoryImpl.getVerifyServiceInstance();
        
        Enumeration scripts = ws.getScripts(item);
        while (scripts.hasMoreElements() && !progress.isCanceled()) {
            WSScript script = (WSScript) scripts.nextElement();
            
            // Scripts the model already reports as validated are skipped, so a repeated run checks
            // only the others.
            if (!ws.isValidated(script))  {
                validate(script, service);
            }
            
        }
        
        progress.setVisible(false);
    }
    
    /**
     * Reads the script's code file, runs the interpreter's verifier, then the cross-script call
     * check. Only if both pass is the script updated with its own name and notes and the current
     * time, under DuplicatePolicy.error.
     */
    private void validate(WSScript script, ScriptVerifyService service) {
        try {
            progress.setNote(StandardMessages.newInstance(TEXTS[10], script.getName()));
            
            String script_text = FileUtilities.read(script.getCodePath(), script.getEncoding());
            
            service.verify(script_text);    // 'rule' #1 validation
            
            validateExtendedScriptFunctions(script_text, script);   // 'rule' #2 validation
            
            ws.update(
                script, 
                script.getName(), 
                script.getNotes(), 
                new java.util.Date(),  // timestamp for verification purposes
                DuplicatePolicy.error
            );
        }
        catch (Exception e) {
            // Any failure, whether reading, verifying or the cross-script check, shows the script
            // and the exception. Answering no cancels progress, so the loop in validate(WSItem)
            // stops after this script.
            if (validationExceptionDialog == null) {
                validationExceptionDialog = new ValidationExceptionDialog(parent);
            }
            
            validationExceptionDialog.setScript(script);
            validationExceptionDialog.setException(e);
            
            DialogUtilities.updateSize(validationExceptionDialog);
            validationExceptionDialog.setVisible(true);
            
            if (validationExceptionDialog.getResponse() == ValidationExceptionDialog.Response.no) {
                progress.cancel();
            }
        }
    }
    
    private void validateExtendedScriptFunctions(String script_text, WSScript script) {
        // Validates scripts that contain cross-script reference function calls:
        // rule #2 validation -
        //      any cross-script calls in this fashion must point to a script in the package
        //      version from which the script originates

        ScriptUtility utility = new ScriptUtility();
        // The text is split into lines so that a failure can report the line number where the call
        // appears.
        ArrayList<String> script_lines = utility.scriptStringToArray(script_text);
        
        for (int i = 0; i < script_lines.size(); i++) {
            String line = script_lines.get(i);
            
            // A line is treated as a cross-script call when, trimmed and lower-cased, it starts
            // with TEXTS[25]. The target name is the text after that prefix up to the first match
            // of TEXTS[26], which split takes as a regular expression.
            if (line.trim().toLowerCase().startsWith(TEXTS[25])) {               
                String script_name = line.trim().substring(TEXTS[25].length()).trim().split(TEXTS[26])[0];
                
                // Names starting with $ or @ pass without lookup. The other branch casts the
                // script's grandparent to a package version, so it assumes a script sits under a
                // script type under a version.
                if (script_name.charAt(0) == '$' || script_name.charAt(0) == '@') {
                    // system script; allow, do nothing...
                }
                else if (isScriptPackageScript(script_name, (WSPackageVersion)script.getParent().getParent())) {
                    // valid script within this script package! 
                }
                else {
                    // The reported line number is 1-based (i+1) and comes with the line and the
                    // extracted name.
                    throw StandardExceptions.newInstance(IllegalStateException.class, TEXTS[24], i+1, line, script_name);
                }
            }
        }
    }
    
    /**
     * Searches, ignoring case, each script type of the version and stops at the first match. For
     * example, a call naming Helper is accepted if any script type of the same version holds a
     * script named helper. Children must be WSScriptType and grandchildren ScriptNode, or the
     * casts throw.
     */
    private boolean isScriptPackageScript(String script_name, WSPackageVersion version) {
        // iterates over script package version scripts to determine if this version contains the named script
        
        boolean found = false;
        
        for (int i = 0; i < version.getChildCount(); i++) {
            WSScriptType script_type = (WSScriptType) version.getChildAt(i);
            
            for (int j = 0; j < script_type.getChildCount(); j++) {
                ScriptNode node = (ScriptNode) script_type.getChildAt(j);
                
                if (node.getName().equalsIgnoreCase(script_name)) { found = true; break; }
            }
            
            if (found) { break; }
        }
        
        return found;
    }

    /**
     * Workspace import related functions:
     */
    
    private boolean mergeImport(WorkspaceModel workspace, DatabaseController db) {
        // Set when a top-level organization is seen; only then does the full merge of the imported
        // root run at the end.
        boolean merge = false;
        
        Map<String, DBOrganization> organizations = db.getOrganisations();
        // Without the database organizations nothing can be placed, so the import fails outright.
        if (organizations == null) {
            return false;
        }       

        Enumeration enumeration = workspace.getRoot().children();
        
        while (enumeration.hasMoreElements()) {
            WSItem item = (WSItem) enumeration.nextElement();
            
            // A top-level package has no organization. The user picks one, the package is grafted
            // under a copy of it in a temporary workspace, and that root is merged at once.
            // Declining returns false, but packages merged earlier in the loop remain.
            if (item instanceof WSScriptPackage) {
                // get the organization to set the script package to:
                String dbOrg = showOrganizationDialog(organizations);
                if (dbOrg != null && organizations.containsKey(dbOrg)) {
                    DBOrganization org = (DBOrganization) organizations.get(dbOrg);
                    
                    WorkspaceModel temp = new WorkspaceModel();
                    temp.createOrganization(0, org.getOrgId(), org.getName(), DuplicatePolicy.error);
                    temp.graft(temp.getOrganization(dbOrg), 0, (WSScriptPackage)item, DuplicatePolicy.error);
                    
                    merge(temp.getRoot());
                }
                else {
                    return false;
                }
            }
            
            if (item instanceof WSOrganization) {
                merge = true;
                
                WSOrganization organization = (WSOrganization) item;
                
                // An imported organization whose name is not a database key takes the id and name
                // of the one the user picks before the final merge; declining aborts with false.
                if (!organizations.containsKey(organization.getName())) {
                    String dbOrg = showOrganizationDialog(organizations);
                    if (dbOrg != null && organizations.containsKey(dbOrg)) {                    
                        DBOrganization org = (DBOrganization) organizations.get(dbOrg);

                        organization.setOrgId(org.getOrgId());
                        organization.setName(org.getName());
                    }
                    else {
                        return false;
                    }
                }
            }
        }
        
        if (merge) {
            merge(workspace.getRoot());
        }
        
        return true;
    }
    
    /**
     * A new dialog on every call. The caller treats a null result and a key not in the map alike,
     * as a refusal.
     */
    private String showOrganizationDialog(Map<String, DBOrganization> organizations) {
        OrganizationDialog dialog = new OrganizationDialog(parent);
        dialog.setOrganizations(organizations.keySet(), ws);
        DialogUtilities.updateSize(dialog);
        dialog.setVisible(true);
        
        return dialog.getSelection();
    }

    /**
     * Children are collected into lists before any graft, so no loop iterates an imported node's
     * enumeration while nodes are grafted into the workspace.
     */
    public void merge(WSRoot imported) {
        Validator.nonnull(imported);

        List<WSOrganization> organizations = new ArrayList<WSOrganization>();

        for (Enumeration enumeration = imported.children(); enumeration.hasMoreElements(); ) {
            organizations.add((WSOrganization) enumeration.nextElement());
        }

        for (int i = 0; i < organizations.size(); i++) {
            WSOrganization org = (WSOrganization) organizations.get(i);

            // An organization missing from the workspace is appended at the end of the root;
            // DuplicatePolicy.error suffices since its name was just checked as absent.
            if (!ws.hasOrganization(org.getName())) {
                ws.graft(ws.getRoot().getChildCount(), org, DuplicatePolicy.error);
            }
            else {
                List packages = new ArrayList();

                for (Enumeration enumeration = org.children(); enumeration.hasMoreElements(); ) {
                    packages.add((WSScriptPackage) enumeration.nextElement());
                }

                for (int j = 0; j < packages.size(); j++) {
                    WSScriptPackage pkg = (WSScriptPackage) packages.get(j);

                    if (!ws.hasScriptPackage(org.getName(), pkg.getName())) {
                        // Merge paradigm #1: if the script packages do NOT have the same name, create a new script
                        //                    package as normal and graft it to the branch

                        ws.graft(ws.getOrganization(org.getName()), ws.getOrganization(org.getName()).getChildCount(), pkg, DuplicatePolicy.error);
                    }
                    else {
                        // Merge paradigm #2: if the script packages have the same name, but they are NOT the same
                        //                    type and/or description, graft the imported package to the branch
                        //                    under a new name

                        WSScriptPackage wspkg = ws.getScriptPackage(org, pkg.getName());

                        // Type is compared with equals and description ignoring case. Both
                        // branches graft with DuplicatePolicy.rename and differ only in the
                        // message shown.
                        if (
                                !wspkg.getType().equals(pkg.getType()) ||
                                !wspkg.getDescription().equalsIgnoreCase(pkg.getDescription())
                                ) {
                            JOptionPane.showMessageDialog(parent, StandardMessages.newInstance(
                                    TEXTS[1], pkg.getName()));

                            ws.graft(ws.getOrganization(org.getName()), ws.getOrganization(org.getName()).getChildCount(), pkg, DuplicatePolicy.rename);
                        }
                        else {
                            // Merge paradigm #3: if the script packages have identical Name, Type, and Description
                            //                    values, the imported package is also grafted to the branch
                            //                    under a new name

                            JOptionPane.showMessageDialog(parent, StandardMessages.newInstance(
                                    TEXTS[0], pkg.getName()));

                            ws.graft(ws.getOrganization(org.getName()), ws.getOrganization(org.getName()).getChildCount(), pkg, DuplicatePolicy.rename);
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends each version of the imported package after the target's existing versions, with
     * DuplicatePolicy.ignore on clashes.
     */
    private void merge(WSScriptPackage imported, WSScriptPackage target) {
        List<WSPackageVersion> versions = new ArrayList<WSPackageVersion>();

        for (Enumeration enumeration = imported.children(); enumeration.hasMoreElements(); ) {
            versions.add((WSPackageVersion) enumeration.nextElement());
        }

        for (int i = 0; i < versions.size(); i++) {
            WSPackageVersion version = versions.get(i);

            ws.graft(target, target.getChildCount(), version, DuplicatePolicy.ignore);
        }
    }

    /**
     * Access for the listener and validation helper classes:
     */

    static WorkspaceModel getWorkspace(WorkspaceController controller) {
        // These package-level static accessors let TreeListener and ValidateThread, separate
        // classes in this package, reach the controller's private state.
        return controller.ws;
    }

    static JFrame getParentFrame(WorkspaceController controller) {
        return controller.parent;
    }

    static void validateItem(WorkspaceController controller, WSItem item) {
        controller.validate(item);
    }

    static ProgressDialog getProgress(WorkspaceController controller) {
        return controller.progress;
    }

    /**
     * Strings shorter than two characters have their first character XORed with 0x1f here, before
     * unmask applies its positional key as well.
     */
    private static char[] maskSingle(String text) {
        char[] chars = text.toCharArray();

        // one-character strings carry an extra mask on their only character
        if (chars.length < 2) {
            chars[0] ^= 0x1f;
        }

        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, cycling through
     * five fixed values. For example, position 7 uses the case 2 key since 7 % 5 = 2. The passed
     * array is changed, and the result is returned as an interned String.
     */
    private static String unmask(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 40;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 31;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        return new String(chars).intern();
    }

}
