/*
 * Carries out the user's workspace actions (select, save, validate, create, delete, edit
 * properties, import, export, clean up) on a WorkspaceModel. It keeps the matching DesktopModel of
 * open files in step with it. Most actions start from the model's current selection, run inside a
 * try block, and report failures as nonfatal errors to the parent frame instead of throwing.
 * Validation runs through a ProgressDialog with a ValidateThread; the two nested classes reach the
 * controller's private state only through the static accessors near the end. Import reads an
 * exported file into a separate model and grafts its organizations and packages into the main
 * tree.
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
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

/**
 * Handles the user actions on the workspace.
 *
 */
public class WorkspaceController
{
    /**
     * Workspace model that most actions read their selection from; the TreeListener saves it after
     * each change.
     */
    private WorkspaceModel ws;
    /**
     * Open desktop files: validation is refused while any copy is outdated, saving writes only
     * outdated copies, and deleting closes them.
     */
    private DesktopModel dt;
    /**
     * Frame that owns every dialog and error message this controller shows.
     */
    private JFrame parent;

    /**
     * These four dialogs are created on first use and then reused.
     */
    private PackagePropertiesDialog packagePropertiesDialog;
    private VersionPropertiesDialog versionPropertiesDialog;
    private ScriptPropertiesDialog scriptPropertiesDialog;
    private ValidationExceptionDialog validationExceptionDialog;

    /**
     * Dialog of the validation in progress; validate() sets it and validate(WSItem) and
     * ValidateThread read it, so it is null before the first validation.
     */
    private ProgressDialog progress;

    /**
     * Constructor.
     *
     * @param ws The workspace model.
     * @param dt The desktop model.
     * @param parent The parent frame.
     */
    public WorkspaceController(WorkspaceModel ws, DesktopModel dt, JFrame parent)
    {
        // All three arguments must be non-null, because every action uses them without further
        // checks.
        Validator.nonnull(ws);
        Validator.nonnull(dt);
        Validator.nonnull(parent);

        this.ws = ws;
        this.dt = dt;
        this.parent = parent;

        // From here on every tree change triggers a full workspace save through the listener.
        ws.getTreeModel().addTreeModelListener(new TreeListener(this));
    }

    /**
     * Selects the item in the workspace model.
     *
     * @param item The item that was selected.
     */
    public void select(WSItem item)
    {
        ws.select(item);
    }

    /**
     * Clears the selection in the workspace model.
     */
    public void clearSelection()
    {
        ws.clearSelection();
    }

    /**
     * Saves all the scripts in the workspace that were selected.
     */
    public void saveScripts()
    {
        // The selection may be any level of the tree; getScripts enumerates the scripts under it.
        WSItem item = ws.getSelection();

        try
        {
            // Inside this loop the local named ws is the current script and hides the
            // WorkspaceModel field of the same name.
            for (Enumeration<WSScript> e = ws.getScripts(item); e.hasMoreElements(); )
            {
                WSScript ws = e.nextElement();

                if (dt.contains(ws))
                {
                    DesktopFile dtf = dt.find(ws);

                    // Only scripts that are open and outdated are written; the others are skipped,
                    // and the first failure ends the loop.
                    if (dtf.isOutdated())
                    {
                        dt.save(dtf);
                    }
                }
            }
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(parent, e);
        }
    }

    /**
     * Validates all the scripts in the workspace that are selected.
     */
    public void validate()
    {
        try
        {
            WSItem item = ws.getSelection();

            // Validation is refused while any selected script has an outdated desktop copy; the
            // exception goes to the catch below.
            if (dt.containsOutdated(ws.getScripts(item)))
            {
                throw StandardExceptions.newInstance(IllegalStateException.class, strings[24]);
            }
            else
            {
                // The progress field is assigned before the dialog is shown, because the
                // ValidateThread reaches it through progressOf.
                progress = new ProgressDialog(StandardMessages.newInstance(strings[25]), parent, new ValidateThread(this, item));
                progress.setVisible(true);
            }
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
            ErrorHandler.nonfatalInform(parent, e);
        }
    }

    /**
     * Create a new item. Because of the hierachical structure, the appropriate item has to
     * be created.
     */
    public void newItem()
    {
        try
        {
            WSItem item = ws.getSelection();

            // The new child is added after the selection's existing children (index =
            // getChildCount()), one tree level below it.
            if (item instanceof WSOrganization)
            {
                newScriptPackage((WSOrganization)item, item.getChildCount());
            }

            else if (item instanceof WSScriptPackage)
            {
                newPackageVersion((WSScriptPackage)item, item.getChildCount());
            }

            else if (item instanceof WSScriptType)
            {
                newScript((WSScriptType)item, item.getChildCount());
            }

            else if (!(item instanceof WSScript))
            {
                // A selected script falls through all branches and nothing happens; any other
                // type, or a null selection (which fails on getClass), ends in the catch.
                throw StandardExceptions.newInstance(IllegalStateException.class, strings[6], item.getClass().toString());
            }
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
            ErrorHandler.nonfatalInform(parent, e);
        }
    }

    /**
     * Deletes the selected item from the workspace.
     *
     * @return boolean True if the selected item was deleted. False otherwise.
     */
    public boolean delete()
    {
        return delete(ws.getSelection());
    }

    /**
     * Deletes the item from the workspace.
     *
     * @param item The item to delete.
     * @return boolean True if the selected item was deleted. False otherwise.
     */
    public boolean delete(WSItem item)
    {
        try
        {
            // labels[0] is the button that confirms the delete; labels[1] is preselected as the
            // default.
            String[] labels = { Localization.getLabel(strings[11]), Localization.getLabel(strings[9]) };

            String option = labels[1];

            int select = JOptionPane.showOptionDialog(parent, StandardMessages.newInstance(strings[10]),
                StandardMessages.newInstance(strings[8]), JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, labels, option);

            // Only index 0 proceeds; the other button, or closing the dialog (which
            // showOptionDialog reports as -1), returns false with nothing changed.
            if (select == 0)
            {
                // Open desktop files of all scripts under the item are removed before the tree
                // nodes they belong to.
                for (Enumeration<WSScript> e = ws.getScripts(item); e.hasMoreElements(); )
                {
                    WSScript ws = e.nextElement();

                    if (dt.contains(ws))
                    {
                        DesktopFile dtf = dt.find(ws);
                        dt.remove(dtf);
                    }
                }

                // A root or a script type is only emptied and stays in the tree; any other item is
                // removed together with its subtree.
                if ((item instanceof WSRoot) || (item instanceof WSScriptType))
                {
                    ws.deleteChildren(item);
                }
                else
                {
                    ws.delete(item);
                }

                return true;
            }
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_3);
            ErrorHandler.nonfatalInform(parent, e);
        }

        // Reached after a declined dialog or a caught exception; an exception may come after some
        // desktop files were already removed.
        return false;
    }

    /**
     * Displays the properties view of the specfic type of workspace model item.
     */
    public void properties()
    {
        try
        {
            // Only packages, versions and scripts have a properties dialog; any other selection
            // ends in the IllegalStateException below, reported in the catch.
            WSItem item = ws.getSelection();

            if (item instanceof WSScriptPackage)
            {
                showProperties((WSScriptPackage)item);
            }

            else if (item instanceof WSPackageVersion)
            {
                showProperties((WSPackageVersion)item);
            }

            else if (item instanceof WSScript)
            {
                showProperties((WSScript)item);
            }

            else
            {
                throw StandardExceptions.newInstance(IllegalStateException.class, strings[21], item.getClass().toString());
            }
        }
        catch (Exception e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_4);
            ErrorHandler.nonfatalInform(parent, e);
        }
    }

    /**
     * Imports a workspace into the database.
     *
     * @param db The database controller.
     */
    public void importWorkspace(DatabaseController db)
    {
        // FileDialog.getFile returns null when the user cancels, and then nothing is imported and
        // no message is shown.
        FileDialog fd = new FileDialog(parent, Localization.getLabel(strings[14]), FileDialog.LOAD);
        fd.setVisible(true);

        if (fd.getFile() != null)
        {
            File f = new File(fd.getDirectory(), fd.getFile());

            try
            {
                // The chosen file is read as an export file into a separate model, so the main
                // workspace changes only through mergeImport.
                WorkspaceModel ws = new WorkspaceModel(f, FileType.export);

                if (mergeImport(ws, db))
                {
                    JOptionPane.showMessageDialog(parent, StandardMessages.newInstance(strings[13], f.getAbsolutePath()));
                }
                else
                {
                    // A false result from mergeImport (no organizations from the database, or a
                    // cancelled organization choice) is reported as an error.
                    throw StandardExceptions.newInstance(IllegalStateException.class, strings[12]);
                }
            }
            catch (Exception e)
            {
                ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
                ErrorHandler.nonfatalInform(parent, e);
            }
        }
    }

    /**
     * Exports the workspace to a file.
     */
    public void exportWorkspace()
    {
        // Cancelling the save dialog leaves getFile null and skips the export.
        FileDialog fd = new FileDialog(parent, Localization.getLabel(strings[22]), FileDialog.SAVE);
        fd.setVisible(true);

        if (fd.getFile() != null)
        {
            File f = new File(fd.getDirectory(), fd.getFile());

            try
            {
                // The export uses its own encoding setting, separate from the workspace encoding
                // used for saving.
                ws.export(f, Settings.getExportEncoding());

                JOptionPane.showMessageDialog(parent, StandardMessages.newInstance(strings[23], f.getAbsolutePath()));
            }
            catch (Exception e)
            {
                ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_6);
                ErrorHandler.nonfatalInform(parent, e);
            }
        }
    }

    /**
     * Cleans up the workspace.
     */
    public void cleanup()
    {
        try
        {
            // Only IOException is caught here; any other exception reaches the caller.
            ws.cleanup();
        }
        catch (IOException e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_7);
            ErrorHandler.nonfatalInform(parent, e);
        }
    }

    /**
     * Creates a new script package in an organization.
     *
     * @param parent The organization to add the package to.
     * @param index The position of the new package.
     * @return The new package, or null if the properties dialog was cancelled.
     */
    private WSScriptPackage newScriptPackage(WSOrganization parent, int index)
    {
        // The package is created at once with localized defaults and DuplicatePolicy.rename;
        // valueOf throws if the uppercased label names no ScriptPackageType, and newItem reports
        // that.
        WSScriptPackage pack = ws.createScriptPackage(parent, index,
            Localization.getLabel(strings[18]), ScriptPackageType.valueOf(Localization.getLabel(strings[19]).toUpperCase()),
            Localization.getLabel(strings[20]), DuplicatePolicy.rename);

        // Cancelling the properties dialog removes the package again, so a cancelled creation
        // leaves the tree as it was (the listener still saves each change).
        if (showProperties(pack) == PropertiesDialog.Response.cancel)
        {
            ws.removeFromParent(pack);

            return null;
        }

        return pack;
    }

    /**
     * Creates a new version of a script package.
     *
     * @param parent The script package to add the version to.
     * @param index The position of the new version.
     * @return The new version, or null if the properties dialog was cancelled.
     */
    private WSPackageVersion newPackageVersion(WSScriptPackage parent, int index)
    {
        // The new version gets 0 as its third argument plus localized defaults;
        // DuplicatePolicy.rename resolves name clashes.
        WSPackageVersion ver = ws.createPackageVersion(parent, index, 0,
            Localization.getLabel(strings[17]), VersionStatusEnum.getStatus(Localization.getLabel(strings[15])),
            Localization.getLabel(strings[16]), DuplicatePolicy.rename);

        if (showProperties(ver) == PropertiesDialog.Response.cancel)
        {
            ws.removeFromParent(ver);

            return null;
        }

        return ver;
    }

    /**
     * Creates a new script of a script type.
     *
     * @param parent The script type to add the script to.
     * @param index The position of the new script.
     * @return The new script, or null if the properties dialog was cancelled.
     * @throws IOException
     */
    private WSScript newScript(WSScriptType parent, int index) throws IOException
    {
        // The script gets localized defaults, null as its fifth argument and the workspace
        // encoding; a cancel below removes it again.
        WSScript script = ws.createScript(parent, index, Localization.getLabel(strings[27]),
            Localization.getLabel(strings[26]), null, Settings.getWorkspaceEncoding(), DuplicatePolicy.rename);

        if (showProperties(script) == PropertiesDialog.Response.cancel)
        {
            ws.removeFromParent(script);

            return null;
        }

        return script;
    }

    /**
     * Shows the properties of a script package.
     *
     * @param pack The WSScriptPackage that we are figuring out the properties of.
     * @return PropertiesDialog.Response The response from the properties dialog.
     */
    private PropertiesDialog.Response showProperties(WSScriptPackage pack)
    {
        // The dialog is built once and then reused, so each call must load the current package
        // into it before it is shown.
        if (packagePropertiesDialog == null)
        {
            packagePropertiesDialog = new PackagePropertiesDialog(parent);
        }

        packagePropertiesDialog.setPackage(pack, ws);

        return showProperties(packagePropertiesDialog);
    }

    /**
     * Shows the properties of a version of a script package.
     *
     * @param ver The WSPackageVersion
     * @return PropertiesDialog.Response The response from the properties dialog.
     */
    private PropertiesDialog.Response showProperties(WSPackageVersion ver)
    {
        if (versionPropertiesDialog == null)
        {
            versionPropertiesDialog = new VersionPropertiesDialog(parent);
        }

        versionPropertiesDialog.setVersion(ver, ws);

        return showProperties(versionPropertiesDialog);
    }

    /**
     * Shows the properties of a script.
     *
     * @param script The WSScript
     * @return PropertiesDialog.Response The response from the properties dialog.
     */
    private PropertiesDialog.Response showProperties(WSScript script)
    {
        if (scriptPropertiesDialog == null)
        {
            scriptPropertiesDialog = new ScriptPropertiesDialog(parent);
        }

        scriptPropertiesDialog.setScript(script, ws);

        return showProperties(scriptPropertiesDialog);
    }

    /**
     *
     * @param propertiesDialog The passed-in properties dialog.
     * @return PropertiesDialog.Response The response from the passed-in properties dialog.
     */
    private PropertiesDialog.Response showProperties(PropertiesDialog propertiesDialog)
    {
        // The response is read as soon as setVisible returns, from the same dialog instance that
        // was shown.
        DialogUtilities.updateSize(propertiesDialog);
        propertiesDialog.setVisible(true);

        return propertiesDialog.getResponse();
    }

    /**
     * Validates all scripts of the item that are not validated yet.
     *
     * @param item The WSItem
     */
    private void validate(WSItem item)
    {
        // Only scripts not yet validated are checked, and the loop stops at the next script once
        // progress is cancelled.
        progress.setNote(StandardMessages.newInstance(strings[0]));
        ScriptVerifyService svs = ScriptFactoryImpl.getVerifyServiceInstance();

        for (Enumeration<WSScript> e = ws.getScripts(item); e.hasMoreElements() && !progress.isCanceled(); )
        {
            WSScript script = e.nextElement();

            if (!ws.isValidated(script))
            {
                validate(script, svs);
            }
        }

        // Reached only when the loop ends without an exception; ValidateThread hides the dialog on
        // the exception path.
        progress.setVisible(false);
    }

    /**
     * Validates a script.
     *
     * @param script The script to validate.
     * @param ver2 The service that verifies the script code.
     */
    private void validate(WSScript script, ScriptVerifyService ver2)
    {
        try
        {
            // The steps run in a fixed order: read the code file, verify the code, check extended
            // function references, then record the result. The first failure skips the rest.
            progress.setNote(StandardMessages.newInstance(strings[7], script.getName()));

            String content = FileUtilities.read(script.getCodePath(), script.getEncoding());
            ver2.verify(content);
            validateExtendedScriptFunctions(content, script);
            // Reached only if all checks passed; it stores the current date with the script's
            // unchanged name and notes, using DuplicatePolicy.error.
            ws.update(script, script.getName(), script.getNotes(), new Date(), DuplicatePolicy.error);
        }
        catch (Exception e)
        {
            // A failed script is shown in the reusable exception dialog; answering no cancels
            // progress, which stops the loop in validate(WSItem) before the next script.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_8);
            ValidationExceptionDialog.Response response;

            if (validationExceptionDialog == null)
            {
                validationExceptionDialog = new ValidationExceptionDialog(parent);
            }

            validationExceptionDialog.setScript(script);
            validationExceptionDialog.setException(e);
            DialogUtilities.updateSize(validationExceptionDialog);
            validationExceptionDialog.setVisible(true);
            response = validationExceptionDialog.getResponse();

            if (response == ValidationExceptionDialog.Response.no)
            {
                progress.cancel();
            }
        }
    }

    /**
     * Validates all the extended scripts in the script content.
     *
     * @param content Content to check.
     * @param script WSScript to check.
     */
    private void validateExtendedScriptFunctions(String content, WSScript script)
    {
        final String extendedFunction = strings[5];
        ScriptUtility scriptUtility = new ScriptUtility();
        ArrayList<String> lines = scriptUtility.scriptStringToArray(content);

        for (int i = 0; i < lines.size(); i++)
        {
            String line = lines.get(i);

            // Lines are trimmed and lowercased before the prefix test, but the remainder is cut
            // from the trimmed line with its original case.
            if (line.trim().toLowerCase().startsWith(strings[5]))
            {
                String remainder = line.trim().substring(strings[5].length()).trim();
                // The id is the text after the prefix up to the first match of the strings[4]
                // regex; an empty id makes charAt(0) throw, and validate(script) reports that like
                // any failure.
                String id = remainder.split(strings[4])[0];

                // names starting with '$' or '@' are not looked up in the package
                if (!((id.charAt(0) == '$') || (id.charAt(0) == '@')))
                {
                    // The script's grandparent is taken to be its package version (script under a
                    // script type under a version); any other layout fails the cast.
                    WSPackageVersion version = (WSPackageVersion)script.getParent().getParent();

                    if (!isScriptPackageScript(id, version))
                    {
                        // The message gets the 1-based line number, the full line and the id that
                        // no script in the version matches.
                        throw StandardExceptions.newInstance(IllegalStateException.class,
                            strings[3], i + 1, line, id);
                    }
                }
            }
        }
    }

    /**
     * Returns whether the WSPackageVersion version has a WSScript script by the name of id.
     *
     * @param id The name of the script to have
     * @param pack The package version to search
     * @return boolean True if it contains it, false otherwise.
     */
    private boolean isScriptPackageScript(String id, WSPackageVersion pack)
    {
        // Every child of the version is cast to WSScriptType, and every child of each type to
        // ScriptNode.
        boolean result = false;

        for (int i = 0; i < pack.getChildCount(); i++)
        {
            WSScriptType type = (WSScriptType)pack.getChildAt(i);

            for (int j = 0; j < type.getChildCount(); j++)
            {
                ScriptNode node = (ScriptNode)type.getChildAt(j);

                // Names are compared case-insensitively, so an id written in any letter case
                // matches the same script.
                if (node.getName().equalsIgnoreCase(id))
                {
                    result = true;

                    // break leaves only the inner loop; the outer loop keeps scanning, but result
                    // stays true.
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Imports the script package into the workspace, asking for the organization
     * it belongs to.
     *
     * @param ws The imported workspace.
     * @param db The database controller.
     * @return True if the import succeeded, false otherwise.
     */
    private boolean mergeImport(WorkspaceModel ws, DatabaseController db)
    {
        boolean organization = false;

        // The database organizations are keyed by name, and every organization choice must be one
        // of these keys.
        Map<String, DBOrganization> organizations = db.getOrganisations();

        // Without database organizations nothing can be placed, so the import fails before
        // anything is merged.
        if (organizations == null)
        {
            return false;
        }

        // Top-level packages and organizations are handled in the order they appear; a cancel on a
        // later entry returns false after earlier packages were already merged.
        for (Enumeration<?> e = ws.getRoot().children(); e.hasMoreElements(); )
        {
            WSItem item = (WSItem)e.nextElement();

            if (item instanceof WSScriptPackage)
            {
                // The user picks an organization once for each top-level package, not once per
                // import.
                String name = showOrganizationDialog(organizations);

                if ((name != null) && organizations.containsKey(name))
                {
                    DBOrganization org = organizations.get(name);
                    // A temporary model holds just the chosen organization with the package
                    // grafted under it, so the package can go through merge(WSRoot) like an
                    // imported organization.
                    WorkspaceModel dummyWS = new WorkspaceModel();
                    dummyWS.createOrganization(0, org.getOrgId(), org.getName(), DuplicatePolicy.error);
                    WSOrganization wsorg = dummyWS.getOrganization(name);
                    dummyWS.graft(wsorg, 0, (WSScriptPackage)item, DuplicatePolicy.error);
                    merge(dummyWS.getRoot());
                }
                else
                {
                    return false;
                }
            }

            if (item instanceof WSOrganization)
            {
                organization = true;
                WSOrganization org = (WSOrganization)item;

                // An organization already known to the database keeps its name; an unknown one is
                // re-pointed to the chosen database organization's id and name before the merge.
                if (!organizations.containsKey(org.getName()))
                {
                    String name = showOrganizationDialog(organizations);

                    if ((name != null) && organizations.containsKey(name))
                    {
                        DBOrganization dborg = organizations.get(name);
                        org.setOrgId(dborg.getOrgId());
                        org.setName(dborg.getName());
                    }
                    else
                    {
                        // A null or unknown choice returns false at once and the imported
                        // organizations are not merged.
                        return false;
                    }
                }
            }
        }

        // only if it has an organization in it can it be merged with the normal import
        if (organization)
        {
            // Imported organizations are merged together at the end, after all of them have their
            // database names.
            merge(ws.getRoot());
        }

        return true;
    }

    /**
     * Merges the WSRoot with the workspace tree.
     *
     * @param import_ws The root of the imported tree.
     */
    public void merge(WSRoot import_ws)
    {
        // Every child of the root is cast to WSOrganization, so a root holding other node types
        // fails the cast.
        Validator.nonnull(import_ws);
        List<WSOrganization> organizations = new ArrayList<WSOrganization>();

        // The children are copied into a list first, so the grafts below do not run while the
        // root's children are being enumerated.
        for (Enumeration<?> e = import_ws.children(); e.hasMoreElements(); )
        {
            organizations.add((WSOrganization)e.nextElement());
        }

        for (int i = 0; i < organizations.size(); i++)
        {
            WSOrganization org = organizations.get(i);

            if (!ws.hasOrganization(org.getName()))
            {
                // An organization whose name is not in the workspace is appended as a whole, with
                // its packages, after the root's existing children.
                ws.graft(ws.getRoot().getChildCount(), org, DuplicatePolicy.error);
            }
            else
            {
                // For an organization that is already present, its packages are merged one by one,
                // copied to a list first for the same reason as above.
                List<WSScriptPackage> packages = new ArrayList<WSScriptPackage>();

                for (Enumeration<?> p = org.children(); p.hasMoreElements(); )
                {
                    packages.add((WSScriptPackage)p.nextElement());
                }

                for (int j = 0; j < packages.size(); j++)
                {
                    WSScriptPackage pkg = packages.get(j);

                    if (!ws.hasScriptPackage(org.getName(), pkg.getName()))
                    {
                        // A package whose name is new in that organization is appended after the
                        // organization's existing packages.
                        int index = ws.getOrganization(org.getName()).getChildCount();
                        ws.graft(ws.getOrganization(org.getName()), index, pkg, DuplicatePolicy.error);
                    }
                    else
                    {
                        WSScriptPackage existing = ws.getScriptPackage(org, pkg.getName());

                        // The two message branches differ by whether type and description
                        // (compared ignoring case) match; both graft the package with
                        // DuplicatePolicy.rename.
                        if (existing.getType().equals(pkg.getType()) &&
                            existing.getDescription().equalsIgnoreCase(pkg.getDescription()))
                        {
                            JOptionPane.showMessageDialog(parent, StandardMessages.newInstance(strings[2], pkg.getName()));

                            int index = ws.getOrganization(org.getName()).getChildCount();
                            ws.graft(ws.getOrganization(org.getName()), index, pkg, DuplicatePolicy.rename);
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(parent, StandardMessages.newInstance(strings[1], pkg.getName()));

                            int index = ws.getOrganization(org.getName()).getChildCount();
                            ws.graft(org, index, pkg, DuplicatePolicy.rename);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges the WSScriptPackage with another one in the workspace tree.
     *
     * @param org The package whose versions are merged.
     * @param existing The package that receives the versions.
     */
    private void merge(WSScriptPackage org, WSScriptPackage existing)
    {
        // Collected first so the grafts do not run while org's children are being enumerated;
        // DuplicatePolicy.ignore is used for each version.
        List<WSPackageVersion> versions = new ArrayList<WSPackageVersion>();

        for (Enumeration<?> v = org.children(); v.hasMoreElements(); )
        {
            versions.add((WSPackageVersion)v.nextElement());
        }

        for (int i = 0; i < versions.size(); i++)
        {
            WSPackageVersion ver = versions.get(i);
            ws.graft(existing, existing.getChildCount(), ver, DuplicatePolicy.ignore);
        }

    }

    /**
     * Shows the organization dialog.
     *
     * @param orgMap The Map of Strings to DBOrganization.
     * @return String The organization selected from the Map, null if no organization was selected.
     */
    private String showOrganizationDialog(Map<String, DBOrganization> orgMap)
    {
        // A new dialog is built on every call, and its list is filled from the database
        // organization names together with the workspace model.
        OrganizationDialog dlg = new OrganizationDialog(parent);
        dlg.setOrganizations(orgMap.keySet(), ws);
        DialogUtilities.updateSize(dlg);
        dlg.setVisible(true);

        // Returns null when the user selects nothing; the callers also check that the name is a
        // key of the map.
        return dlg.getSelection();
    }

    // accessors for the tree listener and the validation thread
    static WorkspaceModel workspaceOf(WorkspaceController controller)
    {
        // These package-level static accessors give TreeListener and ValidateThread the private
        // fields they need.
        return controller.ws;
    }

    static JFrame parentOf(WorkspaceController controller)
    {
        return controller.parent;
    }

    /**
     * Runs the private validate(WSItem); the progress field must already be set by validate().
     */
    static void validateItem(WorkspaceController controller, WSItem item)
    {
        controller.validate(item);
    }

    static ProgressDialog progressOf(WorkspaceController controller)
    {
        return controller.progress;
    }

    /**
     * Indexes into this table select the message and label keys used above; the next static block
     * fills all 30 before the join point block reads entries 28 and 29.
     */
    private final static String[] strings = new String[30];

    static
    {
        strings[0] = unscramble(scramble(""));
        strings[1] = unscramble(scramble(""));
        strings[2] = unscramble(scramble(""));
        strings[3] = unscramble(scramble(""));
        strings[4] = unscramble(scramble(""));
        strings[5] = unscramble(scramble(""));
        strings[6] = unscramble(scramble(""));
        strings[7] = unscramble(scramble(""));
        strings[8] = unscramble(scramble(""));
        strings[9] = unscramble(scramble(""));
        strings[10] = unscramble(scramble(""));
        strings[11] = unscramble(scramble(""));
        strings[12] = unscramble(scramble(""));
        strings[13] = unscramble(scramble(""));
        strings[14] = unscramble(scramble(""));
        strings[15] = unscramble(scramble(""));
        strings[16] = unscramble(scramble(""));
        strings[17] = unscramble(scramble(""));
        strings[18] = unscramble(scramble(""));
        strings[19] = unscramble(scramble(""));
        strings[20] = unscramble(scramble(""));
        strings[21] = unscramble(scramble(""));
        strings[22] = unscramble(scramble(""));
        strings[23] = unscramble(scramble(""));
        strings[24] = unscramble(scramble(""));
        strings[25] = unscramble(scramble(""));
        strings[26] = unscramble(scramble(""));
        strings[27] = unscramble(scramble(""));
        strings[28] = unscramble(scramble(""));
        strings[29] = unscramble(scramble(""));
    }

    // AspectJ join points
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Each of the nine descriptors belongs to one catch block: 0 saveScripts, 1 validate, 2
     * newItem, 3 delete, 4 properties, 5 importWorkspace, 6 exportWorkspace, 7 cleanup, 8
     * validate(WSScript).
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_5;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_6;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_7;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_8;

    /**
     * Rethrows any Throwable without a throws clause by an unchecked cast to T; it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }

    static
    {
        try {
            // If the class named by strings[28] cannot be loaded, the exception is rethrown and
            // initialization of WorkspaceController fails, so no controller can be created.
            Factory factory0 = new Factory(strings[29], Class.forName(strings[28]));
            ajc$tjp_0 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], "", "", "", unscramble(scramble(""))), 222);
            ajc$tjp_1 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], "", "", "", unscramble(scramble(""))), 243);
            ajc$tjp_2 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], "", "", "", unscramble(scramble(""))), 268);
            ajc$tjp_3 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], unscramble(scramble("")), unscramble(scramble("")), "", unscramble(scramble(""))), 300);
            ajc$tjp_4 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], "", "", "", unscramble(scramble(""))), 350);
            ajc$tjp_5 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], unscramble(scramble("")), unscramble(scramble("")), "", unscramble(scramble(""))), 372);
            ajc$tjp_6 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], "", "", "", unscramble(scramble(""))), 400);
            ajc$tjp_7 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], "", "", "", unscramble(scramble(""))), 420);
            ajc$tjp_8 = factory0.makeESJP(unscramble(scramble("")), factory0.makeMethodSig("", unscramble(scramble("")), strings[28], unscramble(scramble("")), unscramble(scramble("")), "", unscramble(scramble(""))), 606);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Only a one-character input is changed, by XOR on its character; other lengths come back
     * unchanged.
     */
    private static char[] scramble(final String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2 && dst.length != 0) {
            dst[0] ^= 84;
        }
        return dst;
    }

    /**
     * Each character is XORed in place with the mask for its index modulo 5; the passed array is
     * reused, and the interned result is returned.
     */
    private static String unscramble(final char[] src) {
        char[] dst = src;
        for (int b = 0; b < dst.length; ++b) {
            int mask;
            switch (b % 5) {
                case 0: {
                    mask = 44;
                    break;
                }
                case 1: {
                    mask = 42;
                    break;
                }
                case 2: {
                    mask = 33;
                    break;
                }
                case 3: {
                    mask = 126;
                    break;
                }
                default: {
                    mask = 84;
                    break;
                }
            }
            dst[b] ^= (char)mask;
        }
        return new String(dst).intern();
    }

/**
 * Saves the workspace whenever the tree changes.
 */
static class TreeListener implements TreeModelListener
{
    /**
     * Controller whose workspace is saved and whose frame shows errors; final and set once.
     */
    final WorkspaceController controller;

    TreeListener(WorkspaceController controller)
    {
        this.controller = controller;
    }

    /**
     * All four events lead to the same full save, whatever part of the tree changed.
     */
    public void treeNodesChanged(TreeModelEvent e)
    {
        save();
    }

    public void treeNodesInserted(TreeModelEvent e)
    {
        save();
    }

    public void treeNodesRemoved(TreeModelEvent e)
    {
        save();
    }

    public void treeStructureChanged(TreeModelEvent e)
    {
        save();
    }

    /**
     * Saves the workspace.
     */
    private void save()
    {
        try
        {
            // The file and encoding come from Settings at each call, so every save uses the
            // current settings.
            WorkspaceController.workspaceOf(controller).save(Settings.getWorkspaceFile(), Settings.getWorkspaceEncoding());
        }
        catch (IOException e)
        {
            // Logged with this nested class's own descriptor, then shown as nonfatal; the
            // exception stops here.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(WorkspaceController.parentOf(controller), e);
        }
    }

    /**
     * Filled by the static block that follows; both entries are read by the join point block.
     */
    private final static String[] strings = new String[2];

    static
    {
        strings[0] = unscramble(scramble(""));
        strings[1] = unscramble(scramble(""));
    }

    // AspectJ join point
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    /**
     * Returns the characters unchanged unless there is exactly one, which is XORed.
     */
    private static char[] scramble(final String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2 && dst.length != 0) {
            dst[0] ^= 125;
        }
        return dst;
    }

    /**
     * Mask positions repeat every five characters, and the input array is overwritten.
     */
    private static String unscramble(final char[] src) {
        char[] dst = src;
        for (int b = 0; b < dst.length; ++b) {
            int mask;
            switch (b % 5) {
                case 0: {
                    mask = 51;
                    break;
                }
                case 1: {
                    mask = 82;
                    break;
                }
                case 2: {
                    mask = 21;
                    break;
                }
                case 3: {
                    mask = 104;
                    break;
                }
                default: {
                    mask = 125;
                    break;
                }
            }
            dst[b] ^= (char)mask;
        }
        return new String(dst).intern();
    }

    /**
     * Throws its argument unchanged through an unchecked cast, so callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }

    static
    {
        try {
            // Loading the class named by strings[1] can fail, and the rethrow then makes this
            // class fail to initialize.
            Factory factory = new Factory(strings[0], Class.forName(strings[1]));
            ajc$tjp_0 = factory.makeESJP(unscramble(scramble("")), factory.makeMethodSig("", unscramble(scramble("")), strings[1], "", "", "", unscramble(scramble(""))), 463);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
}

/**
 * Worker thread to validate items.
 */
static class ValidateThread implements Runnable
{
    /**
     * Item whose scripts are validated when run is called.
     */
    private WSItem item;
    /**
     * Provides validateItem, the parent frame and the progress dialog used in run.
     */
    final WorkspaceController controller;

    /**
     * Creates a new worker thread to validate items.
     *
     * @param controller the controller that validates
     * @param item item to validate
     */
    public ValidateThread(WorkspaceController controller, WSItem item)
    {
        this.controller = controller;
        this.item = item;
    }

    /**
     * Validates the item.
     */
    public void run()
    {
        try
        {
            // Needs the controller's progress field set, since validate(WSItem) writes notes to it
            // and checks it for cancel.
            WorkspaceController.validateItem(controller, item);
        }
        catch (Exception e)
        {
            // A failure outside the per-script handling is logged with this class's descriptor and
            // shown as nonfatal.
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(WorkspaceController.parentOf(controller), e);
            // The dialog is hidden here because validate(WSItem) hides it only when its loop
            // finishes normally.
            WorkspaceController.progressOf(controller).setVisible(false);
        }
    }

    /**
     * Both entries are set before the join point block below reads them, by static initializer
     * order.
     */
    private final static String[] strings = new String[2];

    static
    {
        strings[0] = unscramble(scramble(""));
        strings[1] = unscramble(scramble(""));
    }

    // AspectJ join point
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;

    /**
     * Alters only a one-character input, by XOR on that character.
     */
    private static char[] scramble(final String src) {
        char[] dst = src.toCharArray();
        if (dst.length < 2 && dst.length != 0) {
            dst[0] ^= 60;
        }
        return dst;
    }

    /**
     * XORs in place with a five-step repeating mask; the index modulo 5 chooses the mask.
     */
    private static String unscramble(final char[] src) {
        char[] dst = src;
        for (int b = 0; b < dst.length; ++b) {
            int mask;
            switch (b % 5) {
                case 0: {
                    mask = 80;
                    break;
                }
                case 1: {
                    mask = 32;
                    break;
                }
                case 2: {
                    mask = 1;
                    break;
                }
                case 3: {
                    mask = 46;
                    break;
                }
                default: {
                    mask = 60;
                    break;
                }
            }
            dst[b] ^= (char)mask;
        }
        return new String(dst).intern();
    }

    /**
     * Lets any Throwable leave undeclared; it always throws.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
    {
        throw (T)t;
    }

    static
    {
        try {
            // strings[0] names the class to load and strings[1] is the first Factory argument; a
            // load failure stops initialization of this class.
            Factory factory = new Factory(strings[1], Class.forName(strings[0]));
            ajc$tjp_0 = factory.makeESJP(unscramble(scramble("")), factory.makeMethodSig("", unscramble(scramble("")), strings[0], "", "", "", unscramble(scramble(""))), 478);
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
}
}
