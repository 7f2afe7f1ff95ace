/*
 * Builds the database client tree model on a worker thread and displays it. run hands this
 * runnable to the controller through _access$0, then build takes a connection from _access$3, asks
 * the _access$4 object for a TreeModel with an anonymous callback and four comparators, and
 * installs the model in the _access$5 component. The _access$2 object is polled through isCanceled
 * before and after the slow fetch. rebuild repeats the fetch but only swaps and resizes the model.
 * Both paths close the connection in a finally block, and failures in run are logged through the
 * ExceptionLogging aspect and reported non-fatally.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.tree.TreeModel;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * The thread that creates the database client trees.
 * 
 */
class DatabaseController$BuilderThread implements Runnable {
    /**
     * Every step reads controller state through its static _access$ methods, and the nested
     * callback and comparator objects are constructed with this instance.
     */
    final DatabaseController controller;
    /**
     * Join point handed to the ExceptionLogging advice in run; it is built once in the static
     * initializer from the STRINGS entries.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    /**
     * Filled once at class load by decode: index 0 is the class name given to Class.forName, index
     * 1 is the Factory's first argument.
     */
    private static final String[] STRINGS;

    static {
        try {
            STRINGS = new String[] { decode(toChars("")), decode(toChars("")) };
            Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[0], "", "", "", decode(toChars(""))),
                    287);
        } catch (Throwable thrown) {
            // The static initializer cannot declare checked exceptions, so rethrow passes the
            // original throwable on; any non-Error then surfaces as ExceptionInInitializerError
            // and the class cannot be used.
            throw rethrow(thrown);
        }
    }

    /**
     * Create the build thread.
     *
     */
    private DatabaseController$BuilderThread(DatabaseController controller) {
        this.controller = controller;
    }

    /**
     * Run the thread.
     *
     */
    @Override
    public void run() {
        // _access$0 receives this instance before build starts, so that call happens even when
        // build throws.
        DatabaseController._access$0(this.controller, this);
        try {
            this.build();
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            // build's finally hides the _access$2 object only when canceled, so a failure must
            // hide it here or it would stay visible.
            ErrorHandler.nonfatalInform(DatabaseController._access$1(this.controller), e);
            DatabaseController._access$2(this.controller).setVisible(false);
        }

    }

    /**
     * Build the client trees.
     *
     */
    private void build() throws SQLException {
        // Taken before the try, so if _access$3 throws there is nothing to close; after that, the
        // finally closes the connection on every path, early returns included.
        Connection connection = DatabaseController._access$3(this.controller);

        try {
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            // This is the long call; a cancel requested during it is caught by the next check, and
            // the fetched model is dropped without being installed.
            TreeModel treeModel = DatabaseController._access$4(this.controller).getTreeModel(connection, new DatabaseController$BuilderThread$1(this), new DatabaseController$OrganizationComparator(this.controller, null), new DatabaseController$BuilderThread$PackageComparator(this, null), new DatabaseController$BuilderThread$VersionComparator(this, null), new DatabaseController$BuilderThread$ScriptComparator(this, null));
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            // Hides the _access$2 object, then installs the model, resizes the component to fit it
            // and only then shows it.
            DatabaseController._access$2(this.controller).setVisible(false);
            DatabaseController._access$5(this.controller).setModel(treeModel);
            DialogUtilities.updateSize(DatabaseController._access$5(this.controller));
            DatabaseController._access$5(this.controller).setVisible(true);
        } finally {
            // On success the _access$2 object was already hidden above, so this only matters when
            // a cancel caused an early return.
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                DatabaseController._access$2(this.controller).setVisible(false);
            }

            // Runs after the cancel check; a SQLException from close propagates to run like any
            // build failure.
            connection.close();
        }

    }

    /**
     * Rebuild the client trees.
     *
     */
    public void rebuild() throws SQLException {
        // Unlike build, there is no cancel check after the fetch, the _access$2 object is hidden
        // only when canceled, and _access$5 is never made visible; only the model is replaced and
        // resized.
        Connection connection = DatabaseController._access$3(this.controller);

        try {
            if (DatabaseController._access$2(this.controller).isCanceled()) {
                return;
            }

            TreeModel treeModel = DatabaseController._access$4(this.controller).getTreeModel(connection, new DatabaseController$BuilderThread$2(this), new DatabaseController$OrganizationComparator(this.controller, null), new DatabaseController$BuilderThread$PackageComparator(this, null), new DatabaseController$BuilderThread$VersionComparator(this, null), new DatabaseController$BuilderThread$ScriptComparator(this, null));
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
    DatabaseController$BuilderThread(DatabaseController controller, DatabaseController$BuilderThread thread) {
        this(controller);
    }

    /**
     * Static accessor returning the thread's controller.
     */
    static DatabaseController _access$1(DatabaseController$BuilderThread thread) {
        return thread.controller;
    }

    // A single-character string carries an extra mask on its only character.
    private static char[] toChars(String s) {
        // Only a one-character string has its character XORed with 0x4e first; because the
        // position-0 mask in decode is 127, that character ends up XORed with both values, while
        // longer strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x4e;
        }
        return chars;
    }

    // Removes the repeating five-step mask from a stored string.
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles by position i % 5 through 127, 110, 114, 41, 78; for example i = 7
            // gives 7 % 5 = 2 and mask 114.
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
        // XOR is applied in place on the array from toChars, and intern returns the pooled
        // instance, so equal results share one String object.
        return new String(chars).intern();
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets callers write "throw rethrow(t)" without declaring T; the
        // original throwable is thrown and nothing is ever returned.
        throw (T) thrown;
    }
}
