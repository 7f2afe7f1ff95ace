/*
 * Builds the database tree model for the checkout dialog, as the Runnable handed to a progress
 * dialog by the owning controller. On each run it first registers itself with the controller, so a
 * later rebuildModel call can reach it. build and rebuild both open a connection, check for
 * cancellation, and ask the database model for a tree using a callback and four comparators. build
 * then hides the progress dialog and shows the checkout dialog with the new model, while rebuild
 * only swaps the model of the already created dialog. Each path closes its connection in a finally
 * block.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.foundation.utility.ErrorHandler;

import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.tree.TreeModel;

/**
 * Builder thread, for building and rebuilding the database model tree.
 */
class DatabaseController$BuilderThread implements Runnable {

    /** The owning controller. */
    final DatabaseController controller;

    /**
     * Create the builder.
     */
    private DatabaseController$BuilderThread(DatabaseController controller) {
        this.controller = controller;
    }

    /**
     * Ignores its second argument; the controller passes null here.
     */
    DatabaseController$BuilderThread(DatabaseController controller,
            DatabaseController$BuilderThread thread) {
        this(controller);
    }

    @Override
    public void run() {
        // Registered before building, so rebuildModel uses the builder that ran most recently.
        DatabaseController.setBuilderThread(controller, this);
        try {
            build();
        } catch (Exception ex) {
            // Failures are reported without ending the program, and the progress dialog is hidden
            // so it does not stay open on error.
            ErrorHandler.nonfatalInform(DatabaseController.parentOf(controller), ex);
            DatabaseController.progressOf(controller).setVisible(false);
        }
    }

    /**
     * Build the database model tree and show the checkout dialog.
     * 
     * @throws SQLException a database error occurred
     */
    private void build() throws SQLException {
        Connection conn = DatabaseController.connectionOf(controller);
        try {
            // A cancel made while the connection was being opened skips the query entirely.
            if (DatabaseController.progressOf(controller).isCanceled()) {
                return;
            }
            TreeModel model = DatabaseController.databaseOf(controller).getTreeModel(conn,
                    new DatabaseController$BuilderThread$1(this),
                    new DatabaseController$OrganizationComparator(controller, null),
                    new DatabaseController$BuilderThread$PackageComparator(this, null),
                    new DatabaseController$BuilderThread$VersionComparator(this, null),
                    new DatabaseController$BuilderThread$ScriptComparator(this, null));
            // A cancel made during the query discards the model, and the checkout dialog is not
            // shown.
            if (DatabaseController.progressOf(controller).isCanceled()) {
                return;
            }
            DatabaseController.progressOf(controller).setVisible(false);
            DatabaseController.checkOutDialogOf(controller).setModel(model);
            DialogUtilities.updateSize(DatabaseController.checkOutDialogOf(controller));
            DatabaseController.checkOutDialogOf(controller).setVisible(true);
        } finally {
            // On a cancelled return nothing else hides the progress dialog; on the normal path it
            // was already hidden above.
            if (DatabaseController.progressOf(controller).isCanceled()) {
                DatabaseController.progressOf(controller).setVisible(false);
            }
            // Runs on every exit: early return, success or exception.
            conn.close();
        }
    }

    /**
     * Rebuild the database model tree.
     * 
     * @throws SQLException a database error occurred
     */
    public void rebuild() throws SQLException {
        // Needs the checkout dialog to exist already; it does not hide the progress dialog or show
        // the checkout dialog.
        Connection conn = DatabaseController.connectionOf(controller);
        try {
            if (DatabaseController.progressOf(controller).isCanceled()) {
                return;
            }
            TreeModel model = DatabaseController.databaseOf(controller).getTreeModel(conn,
                    new DatabaseController$BuilderThread$2(this),
                    new DatabaseController$OrganizationComparator(controller, null),
                    new DatabaseController$BuilderThread$PackageComparator(this, null),
                    new DatabaseController$BuilderThread$VersionComparator(this, null),
                    new DatabaseController$BuilderThread$ScriptComparator(this, null));
            DatabaseController.checkOutDialogOf(controller).setModel(model);
            DialogUtilities.updateSize(DatabaseController.checkOutDialogOf(controller));
        } finally {
            if (DatabaseController.progressOf(controller).isCanceled()) {
                DatabaseController.progressOf(controller).setVisible(false);
            }
            conn.close();
        }
    }

    /**
     * Lets code that holds only a builder reach its controller.
     */
    static DatabaseController controllerOf(DatabaseController$BuilderThread thread) {
        return thread.controller;
    }
}
