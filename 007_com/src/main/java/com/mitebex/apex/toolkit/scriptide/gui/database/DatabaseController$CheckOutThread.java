/*
 * Copies a database subtree into the workspace on a worker thread. checkOut fetches the branch for
 * item from the _access$4 object and walks it in nested loops, organization to package to version
 * to script type to script. It creates matching nodes in a fresh WorkspaceModel and writes each
 * script's code to its file with _access$4's getCode over one shared connection. Only a walk that
 * finishes uncanceled merges the model root into the _access$8 object and hides the _access$2
 * object. Each of the five loops also stops once _access$2 reports canceled, the connection is
 * closed in a finally block, and run logs and reports any exception.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.DuplicatePolicy;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The thread that checks out the data to the workspace.
 * 
 */
class DatabaseController$CheckOutThread implements Runnable {
    /**
     * The database node whose branch is checked out; it is set once by the constructor.
     */
    private DBItem item;
    final DatabaseController controller;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Filled by decode at class load: index 0 is the note message key, index 1 the version label
     * key, index 2 the class name given to Class.forName, and index 3 the Factory's first
     * argument.
     */
    private static final String[] STRINGS;

    static {
        try {
            STRINGS = new String[] { decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")) };
            Factory factory = new Factory(STRINGS[3], Class.forName(STRINGS[2]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[2], "", "", "", decode(toChars(""))),
                    982);
        } catch (Throwable thrown) {
            // Any failure escapes the static initializer through rethrow, so class initialization
            // fails with ExceptionInInitializerError for non-Error throwables.
            throw rethrow(thrown);
        }
    }

    /**
     * Create the check out thread.
     *
     */
    public DatabaseController$CheckOutThread(DatabaseController controller, DBItem item) {
        this.controller = controller;
        this.item = item;
    }

    /**
     * Run the thread.
     *
     */
    @Override
    public void run() {
        try {
            this.checkOut();
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            // The finally in checkOut hides the _access$2 object only on cancel, so a failed
            // checkout is hidden here.
            ErrorHandler.nonfatalInform(DatabaseController._access$1(this.controller), e);
            DatabaseController._access$2(this.controller).setVisible(false);
        }

    }

    /**
     * Check out the data to the workspace.
     *
     */
    private void checkOut() throws SQLException, IOException {
        // The connection comes from _access$3 before the try and is shared by every nested
        // checkOut call and every getCode call until the finally closes it.
        Connection connection = DatabaseController._access$3(this.controller);

        try {
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            DBRoot branch = DatabaseController._access$4(this.controller).getBranch(this.item);
            // The model is local until merge, so a canceled or failed walk merges nothing,
            // although script files already written stay on disk.
            WorkspaceModel model = new WorkspaceModel();
            Enumeration organizations = branch.children();

            // While DatabaseController.z is set, the first element is taken without checking.
            boolean forceFirst = DatabaseController.z;
            while (forceFirst || (organizations.hasMoreElements()
                    && !DatabaseController._access$2(this.controller).isCanceled())) {
                forceFirst = false;
                // Passing the root's current child count appends each organization in order: 0 for
                // the first, 1 for the next, and so on.
                this.checkOut((DBOrganization) organizations.nextElement(), model.getRoot().getChildCount(), model, connection);
            }

            // The loop may have ended because of a cancel, leaving a partial model that must not
            // be merged.
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            DatabaseController._access$8(this.controller).merge(model.getRoot());
            DatabaseController._access$2(this.controller).setVisible(false);
        } finally {
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                DatabaseController._access$2(this.controller).setVisible(false);
            }

            connection.close();
        }

    }

    /**
     * Check out an organization.
     *
     */
    private void checkOut(DBOrganization organization, int index, WorkspaceModel model, Connection connection) throws SQLException, IOException {
        // Organizations, packages and scripts use DuplicatePolicy.error, while package versions
        // use DuplicatePolicy.rename.
        WSOrganization wsOrganization = model.createOrganization(index, organization.getOrgId(), organization.getName(), DuplicatePolicy.error);
        // This counter gives the same append positions 0, 1, 2 that the child-count index gives
        // elsewhere, because this method creates every package of the new organization.
        int packageIndex = 0;
        Enumeration packages = organization.children();

        boolean forceFirst = DatabaseController.z;
        while (forceFirst || (packages.hasMoreElements()
                && !DatabaseController._access$2(this.controller).isCanceled())) {
            forceFirst = false;
            this.checkOut((DBScriptPackage) packages.nextElement(), packageIndex, model, wsOrganization, connection);
            packageIndex++;
        }

    }

    /**
     * Check out a script package.
     *
     */
    private void checkOut(DBScriptPackage dbPackage, int index, WorkspaceModel model, WSOrganization organization, Connection connection) throws SQLException, IOException {
        WSScriptPackage wsPackage = model.createScriptPackage(organization, index, dbPackage.getName(), dbPackage.getType(), dbPackage.getDescription(), DuplicatePolicy.error);
        Enumeration versions = dbPackage.children();

        boolean forceFirst = DatabaseController.z;
        while (forceFirst || (versions.hasMoreElements()
                && !DatabaseController._access$2(this.controller).isCanceled())) {
            forceFirst = false;
            this.checkOut((DBPackageVersion) versions.nextElement(), model, wsPackage, connection);
        }

    }

    /**
     * Check out a package version.
     *
     */
    private void checkOut(DBPackageVersion version, WorkspaceModel model, WSScriptPackage wsPackage, Connection connection) throws SQLException, IOException {
        // The label formats the localized STRINGS[1] pattern with the revision as a Long;
        // MessageFormat applies locale grouping, so revision 1234 shows as "1,234" in an English
        // locale.
        WSPackageVersion wsVersion = model.createPackageVersion(wsPackage, wsPackage.getChildCount(), version.getRevision(), version.getVersion(), version.getStatus(), MessageFormat.format(Localization.getMessage(STRINGS[1]), Long.valueOf(version.getRevision().longValue())), DuplicatePolicy.rename);
        Enumeration types = version.children();

        boolean forceFirstType = DatabaseController.z;
        while (forceFirstType || (types.hasMoreElements()
                && !DatabaseController._access$2(this.controller).isCanceled())) {
            forceFirstType = false;
            DBScriptType type = (DBScriptType) types.nextElement();
            // Scripts of this database type are added under the workspace script type that the
            // model returns for type.getType().
            WSScriptType scriptType = model.getScriptType(wsVersion, type.getType());
            Enumeration scripts = type.children();

            boolean forceFirstScript = DatabaseController.z;
            while (forceFirstScript || (scripts.hasMoreElements()
                    && !DatabaseController._access$2(this.controller).isCanceled())) {
                forceFirstScript = false;
                DBScript script = (DBScript) scripts.nextElement();
                // The progress note shows the script's name before its code is fetched, so a slow
                // fetch can be traced to that script.
                DatabaseController._access$2(this.controller).setNote(StandardMessages.newInstance(STRINGS[0], script.getName()));
                WSScript wsScript = model.createScript(scriptType, scriptType.getChildCount(), script.getName(), script.getNotes(), null, Settings.getWorkspaceEncoding(), DuplicatePolicy.error);
                // The writer uses the script's own encoding, which was set from
                // Settings.getWorkspaceEncoding just above.
                BufferedWriter fileWriter = FileUtilities.getFileWriter(wsScript.getCodePath(), wsScript.getEncoding());

                try {
                    DatabaseController._access$4(this.controller).getCode(script, fileWriter, connection);
                } finally {
                    // Closing in finally releases the file even when getCode throws; that
                    // exception then ends the whole checkout through run.
                    fileWriter.close();
                }

                // Runs only after the writer is closed, so the Date from lastModified records when
                // the just-written code file was last changed.
                model.update(wsScript, wsScript.getName(), wsScript.getNotes(), new Date(wsScript.getCodePath().lastModified()), DuplicatePolicy.error);
            }
        }

    }

    // A single-character string carries an extra mask on its only character.
    private static char[] toChars(String s) {
        // Only a one-character string has its character XORed with 2; that value equals the
        // position-4 mask in decode.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }

    // Removes the repeating five-step mask from a stored string.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles by position i % 5 through 60, 106, 32, 35, 2; for example i = 9
            // gives 9 % 5 = 4 and mask 2.
            switch (i % 5) {
                case 0:
                    mask = 60;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 32;
                    break;
                case 3:
                    mask = 35;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // The array is modified in place, and intern makes equal results share one String object.
        return new String(chars).intern();
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets callers write "throw rethrow(t)" without declaring T; the
        // original throwable is thrown and nothing is returned.
        throw (T) thrown;
    }
}
