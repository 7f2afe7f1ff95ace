/*
 * Runs the database actions of the script IDE: showing the checkout tree, checking workspace items
 * in, checking database items out, and deleting packages or versions. Each public action validates
 * its argument, then replaces the progress field with a new ProgressDialog that carries a worker
 * Runnable, and shows it. The workers reach the controller's private state through the static
 * accessors near the end. Connections come from the connection model's current selection. Message
 * and label keys are kept in a static array filled at class load by two decode steps.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DatabaseModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.ProgressDialog;
import com.mitebex.apex.toolkit.scriptide.gui.workspace.WorkspaceController;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Controller for database actions.
 */
public class DatabaseController {

    /* Database management assets. */

    /** Database interface. */
    private DatabaseModel db;
    /** Connection management. */
    private ConnectionModel cn;
    /** Workspace model. */
    private WorkspaceModel ws;
    /** Desktop model. */
    private DesktopModel dt;
    /** Workspace management. */
    private WorkspaceController wsCtrl;

    /* GUI assets. */

    /** The owning Frame. */
    private JFrame parent;
    /** The checkout dialog. */
    private CheckOutDialog checkOutDialog;
    /** The current progress dialog. */
    private ProgressDialog progress;
    /** The database hierarchy tree builder. */
    private DatabaseController$BuilderThread builderThread;

    /** Encoded message and label keys, decoded once at class load. */
    private static final String[] A;

    static {
        // Each of the 13 entries is read by exactly one index below, so reordering entries changes
        // which key each call uses.
        A = new String[] {
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode("")),
                decode(decode(""))
        };
    }

    public DatabaseController(DatabaseModel db, ConnectionModel cn, WorkspaceModel ws,
            DesktopModel dt, WorkspaceController wsCtrl, JFrame parent) {
        // All six collaborators are required; a null one is rejected before any field is set.
        Validator.nonnull(db);
        Validator.nonnull(cn);
        Validator.nonnull(ws);
        Validator.nonnull(dt);
        Validator.nonnull(wsCtrl);
        Validator.nonnull(parent);
        this.db = db;
        this.cn = cn;
        this.ws = ws;
        this.dt = dt;
        this.wsCtrl = wsCtrl;
        this.parent = parent;
    }

    /**
     * Show the model checkout dialog.
     */
    public void showCheckOutDialog() {
        // The checkout dialog is created once and reused; only the progress dialog and its builder
        // are new on each call.
        if (checkOutDialog == null) {
            checkOutDialog = new CheckOutDialog(this, parent);
        }
        // The field is replaced before showing, so workers reading it through progressOf see this
        // dialog.
        progress = new ProgressDialog(
                StandardMessages.newInstance(A[0]), parent,
                new DatabaseController$BuilderThread(this, null));
        progress.setVisible(true);
    }

    /**
     * Check-in a model item to the database.
     * 
     * @param item root, organization, package or version; non-null
     */
    public void checkIn(WSItem item) {
        Validator.nonnull(item);
        // Only these four workspace item kinds can be checked in; any other subclass is rejected,
        // with its class name in the message.
        if (!(item instanceof WSRoot || item instanceof WSOrganization
                || item instanceof WSScriptPackage || item instanceof WSPackageVersion)) {
            throw StandardExceptions.newInstance(IllegalArgumentException.class,
                    A[6], item.getClass().toString());
        }
        // Checked before validation, so when both fail, the outdated-scripts error is the one
        // raised.
        if (dt.containsOutdated(ws.getScripts(item))) {
            throw StandardExceptions.newInstance(IllegalStateException.class,
                    A[8]);
        }
        if (!ws.isValidated(item)) {
            throw StandardExceptions.newInstance(IllegalStateException.class,
                    A[7]);
        }
        // The progress dialog is created only after all checks pass, so a rejected item opens no
        // dialog.
        progress = new ProgressDialog(
                StandardMessages.newInstance(A[5]), parent,
                new DatabaseController$CheckInThread(this, item));
        progress.setVisible(true);
    }

    /**
     * Check-out a database item.
     * 
     * @param item root, organization, package or version; non-null
     */
    public void checkOut(DBItem item) {
        Validator.nonnull(item);
        // Accepts the database counterparts of the kinds allowed in checkIn.
        if (!(item instanceof DBRoot || item instanceof DBOrganization
                || item instanceof DBScriptPackage || item instanceof DBPackageVersion)) {
            throw StandardExceptions.newInstance(IllegalArgumentException.class,
                    A[3], item.getClass().toString());
        }
        progress = new ProgressDialog(
                StandardMessages.newInstance(A[4]), parent,
                new DatabaseController$CheckOutThread(this, item));
        progress.setVisible(true);
    }

    /**
     * Delete a model item from the database.
     * 
     * @param item package or version; non-null
     */
    public void delete(DBItem item) {
        Validator.nonnull(item);
        // Narrower than checkOut: roots and organizations cannot be deleted.
        if (!(item instanceof DBScriptPackage || item instanceof DBPackageVersion)) {
            throw StandardExceptions.newInstance(IllegalArgumentException.class,
                    A[12], item.getClass().toString());
        }
        progress = new ProgressDialog(
                StandardMessages.newInstance(A[11]), parent,
                new DatabaseController$DeleteThread(this, item));
        progress.setVisible(true);
    }

    /**
     * Rebuild the database model.
     */
    public void rebuildModel() {
        // Uses the builder last registered by a run; before any builder has run this field is
        // unset.
        try {
            builderThread.rebuild();
        } catch (Exception ex) {
            ErrorHandler.nonfatalInform(parent, ex);
            // Matches the builder's own error handling: report without ending the program, then
            // hide the progress dialog.
            progress.setVisible(false);
        }
    }

    /**
     * Get the map of organizations by name.
     * 
     * @return map specified above, otherwise null if an error occurred
     */
    public Map<String, DBOrganization> getOrganisations() {
        // Keys are organization names, so a later organization with the same name replaces an
        // earlier one.
        Map<String, DBOrganization> orgMap = new HashMap<String, DBOrganization>();
        try {
            for (Enumeration<DBOrganization> en = getDatabaseOrganizations();
                    en.hasMoreElements();) {
                DBOrganization org = en.nextElement();
                orgMap.put(org.getName(), org);
            }
        } catch (Exception ex) {
            // Any failure, including an unreadable connection, yields null after the error is
            // reported as fatal.
            orgMap = null;
            ErrorHandler.fatal(parent, ex);
        }
        return orgMap;
    }

    /**
     * Get the current number of organizations in the database.
     * 
     * @return the number of organizations
     */
    public int getNumOrganizations() {
        // Re-queries the database on every call and counts distinct names, since the map collapses
        // duplicates.
        return getOrganisations().size();
    }

    /**
     * Get the organizations.
     * 
     * @return the organizations
     * @throws SQLException an database error occurred
     */
    private Enumeration<DBOrganization> getDatabaseOrganizations() throws SQLException,
            IOException {
        Connection conn = getConnection();
        try {
            return db.getOrganizations(conn, new DatabaseController$OrganizationComparator(this, null));
        } finally {
            // Closed on every path, including when the query throws.
            conn.close();
        }
    }

    /**
     * Get the database connection.
     * 
     * @return the database connection; non-null
     * @throws SQLException a database error occurred
     */
    private Connection getConnection() throws SQLException {
        // Without a selected connection no connection is opened, and IllegalStateException is
        // raised instead.
        if (cn.hasSelection()) {
            // The progress field is unset until the first action runs, so the note is skipped when
            // called before that.
            if (progress != null) {
                progress.setNote(StandardMessages.newInstance(A[2]));
            }
            return cn.getSelection().getConnection();
        }
        throw StandardExceptions.newInstance(IllegalStateException.class,
                A[1]);
    }

    /**
     * Show an 'item in use' dialog to the user.
     */
    private void showScriptInUseWarning() {
        String okString = Localization.getLabel(A[10]);
        String messageText = StandardMessages.newInstance(A[9]);
        // The dialog has a single button, and its return value is ignored. The title comes from
        // the current progress dialog, so one must exist when this runs.
        JOptionPane.showOptionDialog(parent,
                messageText,
                progress.getTitle(),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new Object[] { okString },
                okString);
    }

    /* Accessors for the worker classes of this controller. */

    static void setBuilderThread(DatabaseController controller,
            DatabaseController$BuilderThread builderThread) {
        // Called by a builder at the start of its run; rebuildModel depends on this.
        controller.builderThread = builderThread;
    }

    static JFrame parentOf(DatabaseController controller) {
        return controller.parent;
    }

    static ProgressDialog progressOf(DatabaseController controller) {
        return controller.progress;
    }

    /**
     * Goes through getConnection, so workers get the same note update and no-selection error; the
     * caller closes the connection, as the builder does.
     */
    static Connection connectionOf(DatabaseController controller) throws SQLException {
        return controller.getConnection();
    }

    static DatabaseModel databaseOf(DatabaseController controller) {
        return controller.db;
    }

    static CheckOutDialog checkOutDialogOf(DatabaseController controller) {
        return controller.checkOutDialog;
    }

    static WorkspaceModel workspaceOf(DatabaseController controller) {
        return controller.ws;
    }

    static DesktopModel desktopOf(DatabaseController controller) {
        return controller.dt;
    }

    static WorkspaceController workspaceControllerOf(DatabaseController controller) {
        return controller.wsCtrl;
    }

    /**
     * Lets workers show the in-use warning without access to the private method.
     */
    static void warnScriptInUse(DatabaseController controller) {
        controller.showScriptInUseWarning();
    }

    /**
     * First decoding step: flips the single character of one-character keys.
     */
    private static char[] decode(String s) {
        char[] chars = s.toCharArray();
        // Only one-character inputs are changed here; longer ones pass through as their
        // characters.
        if (chars.length == 1) {
            chars[0] ^= 0x3f;
        }
        return chars;
    }

    /**
     * Second decoding step: XOR of every character with a rotating mask.
     */
    private static String decode(char[] chars) {
        // The mask depends on the index modulo 5: index 7 gives 7 % 5 = 2, so mask 79. For a
        // one-character key, index 0 uses mask 19, so the two steps together XOR that character
        // with 63 ^ 19 = 44.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 37;
                    break;
                case 2:
                    mask = 79;
                    break;
                case 3:
                    mask = 28;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[i] ^= mask;
        }
        // Interned, so equal decoded keys share one String instance.
        return new String(chars).intern();
    }
}
