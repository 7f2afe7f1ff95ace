/*
 * Connects the database model, the selected connection, the workspace and the desktop to the Swing
 * dialogs for checkout, check-in and delete. Each public operation first checks the kind of item
 * it was given. It then passes a Runnable worker (BuilderThread, CheckInThread, CheckOutThread or
 * DeleteThread) to a new ProgressDialog, stores that dialog in the progress field and shows it.
 * Workers reach the controller's private state only through the static accessors, and they read
 * progress again on every cancellation check or note. A BuilderThread records itself in
 * builderThread when it runs, and rebuildModel relies on that. Whoever obtains a connection from
 * getConnection closes it in a finally block.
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
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import javax.swing.tree.TreeModel;
import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.DuplicatePolicy;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import java.io.BufferedWriter;
import java.text.MessageFormat;
import java.util.Date;
import com.mitebex.apex.toolkit.scriptide.util.ProgressCallback;
import java.util.Comparator;

/**
 * This class access the database model and shows the checkout view.
 */
public class DatabaseController {

    private DatabaseModel db;
    private ConnectionModel cn;
    private WorkspaceModel ws;
    private DesktopModel   dt;
    private WorkspaceController wsCtrl;
    private JFrame                 parent;
    /**
     * Created once, the first time showCheckOutDialog runs, and reused after that. BuilderThread
     * gives it its tree model and makes it visible.
     */
    private CheckOutDialog         checkOutDialog;
    /**
     * Replaced by every operation that opens a progress dialog. Workers and callbacks read this
     * field at the moment they need it, so they always act on the most recently created dialog.
     * Before the first operation it is null.
     */
    private ProgressDialog         progress;
    /**
     * Written only by _access$0 when a BuilderThread starts running. rebuildModel calls through
     * it.
     */
    private BuilderThread builderThread;
    /**
     * Join point descriptors built in the static initializer. The one ending in 0 goes with
     * rebuildModel's handler and the one ending in 1 with getOrganisations' handler, when the
     * exception logging advice is invoked.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    /**
     * Read by CheckOutThread's loops. While it is true, each loop takes its first element before
     * checking for more elements or for cancellation.
     */
    public static boolean z;
    /**
     * Text table filled once at class load and indexed throughout the class. Entries 13 and 14 are
     * used to build the AspectJ Factory, and entry 14 is loaded as a class by name.
     */
    private static final String[] STRINGS;

    /*
     * The strings are stored encoded and decoded when the class is loaded.
     */
    static {
        // Any failure while building the table or the join points is rethrown unchanged through
        // rethrow. A Throwable that escapes a static initializer fails initialization of the
        // class.
        try {
            STRINGS = new String[] {
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")) };
            Factory factory = new Factory(STRINGS[13], Class.forName(STRINGS[14]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[14], "", "", "", decode(toChars(""))),
                    1371);
            ajc$tjp_1 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[14], "", "", "", decode(toChars(""))),
                    1389);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Constructor accepts associated model objects and JFrame for dialog parent.
     */
    public DatabaseController(DatabaseModel db, ConnectionModel cn,WorkspaceModel ws, DesktopModel dt, 
            WorkspaceController wsCtrl, JFrame parent) {

        // All six arguments go through Validator.nonnull before any field is assigned.
        Validator.nonnull(db);
        Validator.nonnull(cn);
        Validator.nonnull(ws);
        Validator.nonnull(dt);
        Validator.nonnull(wsCtrl);

        Validator.nonnull(parent);

        this.db     = db;
        this.cn     = cn;
        this.ws     = ws;
        this.dt     = dt;
        this.wsCtrl = wsCtrl;
        this.parent = parent;
    }

    /**
     * Launches dialog box for browsing and selection of checkouts.
     */
    public void showCheckOutDialog() {
        // The checkout dialog is not shown here. BuilderThread shows it only after the tree model
        // has been built and the build was not canceled.
        if (checkOutDialog == null) {
            checkOutDialog = new CheckOutDialog(this, parent);
        }
        // The null second argument selects the package-visible BuilderThread constructor. A new
        // progress dialog replaces any earlier one on each call.
        progress = new ProgressDialog(StandardMessages.newInstance(STRINGS[10]), 
                parent, new BuilderThread(this, null));
        progress.setVisible(true);
    }

    /**
     * Check in elements of the workspace.
     */
    public void checkIn(WSItem element) {

        Validator.nonnull(element);

        // Only the root, organization, script package and package version nodes can be checked in.
        // Any other WSItem raises IllegalArgumentException, with its class name as the message
        // argument.
        if( !(element instanceof WSRoot)     &&
            !(element instanceof WSOrganization) &&
            !(element instanceof WSScriptPackage)      &&
            !(element instanceof WSPackageVersion) )   {
            
            throw StandardExceptions.newInstance(IllegalArgumentException.class, 
                    STRINGS[6], element.getClass().toString());
        }

        // The outdated-script check runs before the validation check, and both run before any
        // dialog is created. A rejected check-in therefore leaves the progress field unchanged.
        if (dt.containsOutdated(ws.getScripts(element))) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[9]);
        }
        if (!ws.isValidated(element)) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[8]);
        }
        progress =  new ProgressDialog(StandardMessages.newInstance(STRINGS[7]),
                                             parent,
                                             new CheckInThread(this, element));
        progress.setVisible(true);
    }


    /**
     * Checkout a database item into the workspace.
     */
    public void checkOut(DBItem dbItem) {

        Validator.nonnull(dbItem);

        // Checkout accepts the same four levels of the database tree as check-in. Unlike check-in,
        // it makes no outdated or validation checks before starting.
        if( !(dbItem instanceof DBRoot)           &&
            !(dbItem instanceof DBOrganization)   &&
            !(dbItem instanceof DBScriptPackage)  &&
            !(dbItem instanceof DBPackageVersion) )   {
            
            throw StandardExceptions.newInstance(IllegalArgumentException.class, 
                    STRINGS[2], dbItem.getClass().toString());
        }
        
        progress =  new ProgressDialog(StandardMessages.newInstance(STRINGS[3]),
                                             parent,
                                             new CheckOutThread(this, dbItem));
        progress.setVisible(true);
    }
    
    /**
     * Delete a script package or package version in the database.
     * 
     * @param dbItem A script package or version to delete.
     */
    public void delete(DBItem dbItem) {
        
        Validator.nonnull(dbItem);
        
        // Only a script package or a package version may be deleted. Roots and organizations are
        // rejected with IllegalArgumentException.
        if( !(dbItem instanceof DBScriptPackage) &&
            !(dbItem instanceof DBPackageVersion) ) {
        
            throw StandardExceptions.newInstance(IllegalArgumentException.class,
                    STRINGS[0], dbItem.getClass().toString());
            }

        progress = new ProgressDialog(StandardMessages.newInstance(STRINGS[1]),
                                            parent, 
                                            new DeleteThread(this, dbItem));
        progress.setVisible(true);
    }

    /**
     * This causes the database tree model to be rebuilt.
     */
    public void rebuildModel() {
        // Runs on the calling thread with no new progress dialog. It uses the builder recorded by
        // the last BuilderThread run and the progress dialog that is current at the time.
        try {
            builderThread.rebuild();
        } catch (Exception e) {
            // The exception is passed to the logging advice first, then reported to the user as
            // non-fatal, and finally the current progress dialog is hidden.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(parent, e);
            progress.setVisible(false);
        }
    }
    
    /**
     * Builds a map of organizations by name from database info.
     * 
     * @return A map of DBOrganization objects by name.
     */
    public Map<String,DBOrganization> getOrganisations() {
    	
    	// The map is keyed by organization name. If two organizations share a name, the one
    	// enumerated later replaces the earlier one, so two entries named "A" leave a single key.
    	Map<String,DBOrganization> map = new HashMap<String,DBOrganization>();
    	
    	try {
	    	Enumeration<DBOrganization> organisations = getDatabaseOrganizations();
	    	while (organisations.hasMoreElements()) {
	    		DBOrganization organisation = organisations.nextElement();
	    		map.put(organisation.getName(), organisation);
	    	}		
	    	return map;
    	} catch (Exception e) {
    		ExceptionLogging.aspectOf()
    		        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
    		ErrorHandler.fatal(parent, e);
    		return null;
    	}
    }
    
    /**
     * A count of the organizations obtained from the database.
     * 
     * @return Number of organizations in the database.
     */
    public int getNumOrganizations() {
    	// Each call queries the database again, opening and closing a connection through
    	// getOrganisations.
    	return getOrganisations().size();
    }

    /**
     * This returns an enumeration of organizations 
     * obtained form the database. The connection used is closed afterwards.
     * 
     * @return A list of DBOrganizations.
     * @throws SQLException As thrown by the underlying JDBC connection.
     * @throws IOException As thrown by the database model.
     */
    private Enumeration<DBOrganization> getDatabaseOrganizations() throws SQLException, IOException {
    	
    	Connection con = null;
    	
    	// The connection is obtained before the try block, so if getConnection throws there is
    	// nothing to close. The finally block closes the connection as soon as getOrganizations
    	// returns, before the caller walks the enumeration.
    	con = getConnection();
    	try  {
    		return db.getOrganizations(con, new OrganizationComparator(this));
    	} finally {
    		con.close();
    	}
    }
    
    /**
     * Gets the connection from the connection model and also maintains the progress
     * dialog if it exists.
     */
    private Connection getConnection() throws SQLException {
    	
    	// With no selected connection, an IllegalStateException is raised before the progress
    	// dialog is touched.
    	if (!cn.hasSelection()) {
    		throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[5]);
    	}

    	// The progress field is null until the first operation creates a dialog, for example when
    	// getOrganisations is called directly. In that case no note is set.
    	if (progress != null) {
            progress.setNote(StandardMessages.newInstance(STRINGS[4]));
            
        }
        return cn.getSelection().getConnection();
    }
    
    /**
     * Warns the user that a script is still in use.
     */
    private void showScriptInUseWarning() {
    	
        // Shows a warning with one localized button, using the current progress dialog's title as
        // the window title.
        String option = Localization.getLabel(STRINGS[11]);
    	JOptionPane.showOptionDialog( 
                parent,
                StandardMessages.newInstance(STRINGS[12]),
                progress.getTitle(), 
                JOptionPane.OK_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, 
                new Object[] {option}, option);
    }

    /*
     * Accessors used by the worker threads and their helpers.
     */
    static void _access$0(DatabaseController controller, BuilderThread builderThread) {
        // This is the only place builderThread is assigned.
        controller.builderThread = builderThread;
    }

    static JFrame _access$1(DatabaseController controller) {
        return controller.parent;
    }

    static ProgressDialog _access$2(DatabaseController controller) {
        return controller.progress;
    }

    static Connection _access$3(DatabaseController controller) throws SQLException {
        return controller.getConnection();
    }

    static DatabaseModel _access$4(DatabaseController controller) {
        return controller.db;
    }

    static CheckOutDialog _access$5(DatabaseController controller) {
        return controller.checkOutDialog;
    }

    static WorkspaceModel _access$6(DatabaseController controller) {
        return controller.ws;
    }

    static DesktopModel _access$7(DatabaseController controller) {
        return controller.dt;
    }

    static WorkspaceController _access$8(DatabaseController controller) {
        return controller.wsCtrl;
    }

    static void _access$9(DatabaseController controller) {
        controller.showScriptInUseWarning();
    }

    /*
     * Accessors used by the check-in and delete threads.
     */
    static JFrame getParentComponent(DatabaseController controller) {
        return controller.parent;
    }

    static ProgressDialog getProgressDialog(DatabaseController controller) {
        return controller.progress;
    }

    static Connection getConnection(DatabaseController controller) throws SQLException {
        return controller.getConnection();
    }

    static DatabaseModel getDatabaseService(DatabaseController controller) {
        return controller.db;
    }

    static WorkspaceModel getWorkspace(DatabaseController controller) {
        return controller.ws;
    }

    static DesktopModel getDesktop(DatabaseController controller) {
        return controller.dt;
    }

    /**
     * Called by the delete thread when versions were kept because scripts still use them: warns
     * the user.
     */
    static void refreshView(DatabaseController controller) {
        // Has the same effect as _access$9. Nothing is redrawn or reloaded here.
        controller.showScriptInUseWarning();
    }

    /**
     * First decoding step: a single character string has its character flipped.
     */
    private static char[] toChars(String s) {
        // Only a one-character string has its single character XORed with 0x57. Longer strings
        // pass through unchanged, and the array is returned for decode to change in place.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is combined with a rotating key.
     */
    private static String decode(char[] chars) {
        // The key depends on the position modulo 5: 30, 85, 29, 126, 87 in turn. For example,
        // position 7 gives 7 % 5 = 2 and so key 29. XOR undoes itself, so applying the same keys
        // twice gives back the input.
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so a checked Throwable is thrown
        // without being declared. The RuntimeException return type lets callers write throw
        // rethrow(x) so the compiler sees the block end.
        throw (T) thrown;
    }

/**
 * The thread that creates the database client trees.
 * 
 */
static class BuilderThread implements Runnable {
    /**
     * The controller whose fields the build reads and writes through the static accessors.
     */
    final DatabaseController controller;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] STRINGS;

    static {
        // Builds this class's own text table and join point descriptor, with its own keys. Any
        // failure is rethrown through rethrow.
        try {
            STRINGS = new String[] { decode(toChars("")), decode(toChars("")) };
            Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[0], "", "", "", decode(toChars(""))),
                    287);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Create the build thread.
     *
     */
    private BuilderThread(DatabaseController controller) {
        this.controller = controller;
    }

    /**
     * Run the thread.
     *
     */
    @Override
    public void run() {
        // The thread registers itself before building so that rebuildModel can reuse it later,
        // even if this build fails. Errors are logged, reported as non-fatal and followed by
        // hiding the progress dialog.
        DatabaseController._access$0(this.controller, this);
        try {
            this.build();
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(DatabaseController._access$1(this.controller), e);
            DatabaseController._access$2(this.controller).setVisible(false);
        }

    }

    /**
     * Build the client trees.
     *
     */
    private void build() throws SQLException {
        // The connection is obtained before the try block, so a failure here leaves nothing to
        // close and reaches run's handler.
        Connection connection = DatabaseController._access$3(this.controller);

        try {
            // Cancellation is checked before and after the possibly long getTreeModel call. A
            // cancel at either point returns without touching the checkout dialog.
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            // The comparators are passed in the order organization, package, version, script.
            // Progress notes and cancellation checks go through BuildProgressCallback.
            TreeModel treeModel = DatabaseController._access$4(this.controller).getTreeModel(connection, new BuilderThread.BuildProgressCallback(this), new OrganizationComparator(this.controller), new BuilderThread.PackageComparator(this, null), new BuilderThread.VersionComparator(this, null), new BuilderThread.ScriptComparator(this, null));
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            // The progress dialog is hidden first. The checkout dialog then gets the new model and
            // is resized to fit it before it is made visible.
            DatabaseController._access$2(this.controller).setVisible(false);
            DatabaseController._access$5(this.controller).setModel(treeModel);
            DialogUtilities.updateSize(DatabaseController._access$5(this.controller));
            DatabaseController._access$5(this.controller).setVisible(true);
        } finally {
            // This runs on success, on cancel and on error. The progress dialog is hidden only if
            // it was canceled, and the connection is always closed.
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                DatabaseController._access$2(this.controller).setVisible(false);
            }

            connection.close();
        }

    }

    /**
     * Rebuild the client trees.
     *
     */
    public void rebuild() throws SQLException {
        // Unlike build, this does not check for cancellation after getTreeModel, does not hide the
        // progress dialog on success and does not show the checkout dialog. It only replaces the
        // model and resizes the dialog.
        Connection connection = DatabaseController._access$3(this.controller);

        try {
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            TreeModel treeModel = DatabaseController._access$4(this.controller).getTreeModel(connection, new BuilderThread.RebuildProgressCallback(this), new OrganizationComparator(this.controller), new BuilderThread.PackageComparator(this, null), new BuilderThread.VersionComparator(this, null), new BuilderThread.ScriptComparator(this, null));
            DatabaseController._access$5(this.controller).setModel(treeModel);
            DialogUtilities.updateSize(DatabaseController._access$5(this.controller));
        } finally {
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                DatabaseController._access$2(this.controller).setVisible(false);
            }

            connection.close();
        }

    }

    // The second parameter only distinguishes this constructor from the private one.
    BuilderThread(DatabaseController controller, BuilderThread thread) {
        this(controller);
    }

    /**
     * Used by the progress callbacks to reach the controller's current progress dialog.
     */
    static DatabaseController _access$1(BuilderThread thread) {
        return thread.controller;
    }

    // A single-character string carries an extra mask on its only character.
    private static char[] toChars(String s) {
        // As in the outer class, but the single character is XORed with 0x4e.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }

    // Removes the repeating five-step mask from a stored string.
    private static String decode(char[] chars) {
        // The keys are 127, 110, 114, 41, 78 by position modulo 5, so position 4 uses 78. With a
        // for loop, an empty array is returned unchanged.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 127;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 114;
                    break;
                case 3:
                    mask = 41;
                    break;
                default:
                    mask = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

/**
 * Local class defines call back / cancellation mechanism for the builder thread.
 */
static final class BuildProgressCallback implements ProgressCallback {
     /**
      * Both callback classes forward to the progress dialog that is current at each call, not to
      * the one that existed when the callback was created.
      */
     final BuilderThread thread;

     BuildProgressCallback(BuilderThread thread){
         this.thread = thread;
     }
     public boolean isCanceled() {
         return DatabaseController._access$2(BuilderThread._access$1(thread)).isCanceled();
     }
     public void setNote(String note) {
         DatabaseController._access$2(BuilderThread._access$1(thread)).setNote(note);
     }
}

/**
 * Local class defines call back / cancellation mechanism for the builder thread.
 */
static final class RebuildProgressCallback implements ProgressCallback {
    final BuilderThread thread;

    RebuildProgressCallback(BuilderThread thread) {
        this.thread = thread;
    }

    public boolean isCanceled() {
        return DatabaseController._access$2(BuilderThread._access$1(thread)).isCanceled();
    }
    public void setNote(String note) {
        DatabaseController._access$2(BuilderThread._access$1(thread)).setNote(note);
    }
}

/**
 * Sorts the script packages by name, ignoring case.
 */
static class PackageComparator implements Comparator<DBScriptPackage> {
    final BuilderThread thread;

    public int compare(DBScriptPackage pack1, DBScriptPackage pack2) {
        return pack1.getName().compareToIgnoreCase(pack2.getName());
    }
    private PackageComparator(BuilderThread thread){
        this.thread = thread;
    }
    PackageComparator(BuilderThread thread, PackageComparator unused){
        this(thread);
    }
}

/**
 * Case-insensitive name order for scripts within a script type.
 */
static class ScriptComparator implements Comparator<DBScript> {
    final BuilderThread thread;

    public int compare(DBScript script1, DBScript script2) {
        return script1.getName().compareToIgnoreCase(script2.getName());
    }
    private ScriptComparator(BuilderThread thread){
        this.thread = thread;
    }
    ScriptComparator(BuilderThread thread, ScriptComparator unused){
        this(thread);
    }
}

/**
 * Orders versions by ascending revision, using the revision's own compareTo.
 */
static class VersionComparator implements Comparator<DBPackageVersion> {
    final BuilderThread thread;

    public int compare(DBPackageVersion vers1, DBPackageVersion vers2) {
        return vers1.getRevision().compareTo(vers2.getRevision());
    }
    private VersionComparator(BuilderThread thread){
        this.thread = thread;
    }
    VersionComparator(BuilderThread thread, VersionComparator unused){
        this(thread);
    }
}
}

/**
 * The thread that checks out the data to the workspace.
 * 
 */
static class CheckOutThread implements Runnable {
    /**
     * The database node chosen for checkout. Its branch is copied into a fresh workspace model and
     * then merged into the live workspace.
     */
    private DBItem item;
    final DatabaseController controller;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final String[] STRINGS;

    static {
        // Builds this class's own text table and join point descriptor. Entry 2 is loaded as a
        // class and entry 3 names the Factory source.
        try {
            STRINGS = new String[] { decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")) };
            Factory factory = new Factory(STRINGS[3], Class.forName(STRINGS[2]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[2], "", "", "", decode(toChars(""))),
                    982);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Create the check out thread.
     *
     */
    public CheckOutThread(DatabaseController controller, DBItem item) {
        this.controller = controller;
        this.item = item;
    }

    /**
     * Run the thread.
     *
     */
    @Override
    public void run() {
        // Any failure is logged, reported as non-fatal to the parent frame, and then the progress
        // dialog is hidden.
        try {
            this.checkOut();
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(DatabaseController._access$1(this.controller), e);
            DatabaseController._access$2(this.controller).setVisible(false);
        }

    }

    /**
     * Check out the data to the workspace.
     *
     */
    private void checkOut() throws SQLException, IOException {
        Connection connection = DatabaseController._access$3(this.controller);

        try {
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            // The branch is copied into a new, separate WorkspaceModel. The live workspace is
            // changed only by the merge below, after the whole branch has been copied without
            // cancellation.
            DBRoot branch = DatabaseController._access$4(this.controller).getBranch(this.item);
            WorkspaceModel model = new WorkspaceModel();
            Enumeration organizations = branch.children();

            // While DatabaseController.z is set, the first element is taken without checking.
            boolean forceFirst = DatabaseController.z;
            while (forceFirst || (organizations.hasMoreElements()
                    && !DatabaseController._access$2(this.controller).isCanceled())) {
                forceFirst = false;
                // Each organization goes at the current end of the new root: the first at index 0,
                // the next at index 1, and so on.
                this.checkOut((DBOrganization) organizations.nextElement(), model.getRoot().getChildCount(), model, connection);
            }

            // A cancel during the loops skips the merge, so the partly built model is dropped.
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
        // An organization that already exists in the new model is an error under
        // DuplicatePolicy.error. Packages are numbered from 0 within each organization.
        WSOrganization wsOrganization = model.createOrganization(index, organization.getOrgId(), organization.getName(), DuplicatePolicy.error);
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
        // A duplicate package name within the organization is an error. Versions are then copied
        // in enumeration order.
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
        // The version is appended after the package's current children. Its text is a localized
        // message formatted with the revision as a Long, so revision 42 is passed as 42L.
        // Duplicates are renamed rather than rejected.
        WSPackageVersion wsVersion = model.createPackageVersion(wsPackage, wsPackage.getChildCount(), version.getRevision(), version.getVersion(), version.getStatus(), MessageFormat.format(Localization.getMessage(STRINGS[1]), Long.valueOf(version.getRevision().longValue())), DuplicatePolicy.rename);
        Enumeration types = version.children();

        boolean forceFirstType = DatabaseController.z;
        while (forceFirstType || (types.hasMoreElements()
                && !DatabaseController._access$2(this.controller).isCanceled())) {
            forceFirstType = false;
            DBScriptType type = (DBScriptType) types.nextElement();
            // Looks up the workspace type node that matches the database script type under the new
            // version.
            WSScriptType scriptType = model.getScriptType(wsVersion, type.getType());
            Enumeration scripts = type.children();

            boolean forceFirstScript = DatabaseController.z;
            while (forceFirstScript || (scripts.hasMoreElements()
                    && !DatabaseController._access$2(this.controller).isCanceled())) {
                forceFirstScript = false;
                DBScript script = (DBScript) scripts.nextElement();
                // Updates the progress note with each script's name before its code is fetched.
                DatabaseController._access$2(this.controller).setNote(StandardMessages.newInstance(STRINGS[0], script.getName()));
                WSScript wsScript = model.createScript(scriptType, scriptType.getChildCount(), script.getName(), script.getNotes(), null, Settings.getWorkspaceEncoding(), DuplicatePolicy.error);
                // The script's code is written to its code path in the workspace encoding from
                // Settings. The writer is closed in finally even if getCode throws.
                BufferedWriter fileWriter = FileUtilities.getFileWriter(wsScript.getCodePath(), wsScript.getEncoding());

                try {
                    DatabaseController._access$4(this.controller).getCode(script, fileWriter, connection);
                } finally {
                    fileWriter.close();
                }

                // The update runs after the file is closed, so the recorded date is the file's
                // last-modified time after the code was written.
                model.update(wsScript, wsScript.getName(), wsScript.getNotes(), new Date(wsScript.getCodePath().lastModified()), DuplicatePolicy.error);
            }
        }

    }

    // A single-character string carries an extra mask on its only character.
    private static char[] toChars(String s) {
        // A single-character string has its character XORed with 2. Other strings are unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 2;
        }
        return chars;
    }

    // Removes the repeating five-step mask from a stored string.
    private static String decode(char[] chars) {
        // The keys are 60, 106, 32, 35, 2 by position modulo 5. For example, position 6 gives 6 %
        // 5 = 1 and so key 106.
        for (int i = 0; i < chars.length; i++) {
            int mask;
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
        return new String(chars).intern();
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Lets the static initializer rethrow any failure without declaring it.
        throw (T) thrown;
    }
}
}
