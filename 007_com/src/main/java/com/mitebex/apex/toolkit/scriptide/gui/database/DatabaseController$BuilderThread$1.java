/*
 * Forwards the progress callbacks of a tree build to the dialog held in the controller's progress
 * field, reached through the builder thread's controller. The field is read again on every call,
 * so a replaced dialog is picked up at once.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.util.ProgressCallback;

/**
 * Local class defines call back / cancellation mechanism for the builder thread.
 */
final class DatabaseController$BuilderThread$1 implements ProgressCallback {
     final DatabaseController$BuilderThread thread;

     DatabaseController$BuilderThread$1(DatabaseController$BuilderThread thread){
         this.thread = thread;
     }
     public boolean isCanceled() {
         return DatabaseController._access$2(DatabaseController$BuilderThread._access$1(thread)).isCanceled();
     }
     public void setNote(String note) {
         DatabaseController._access$2(DatabaseController$BuilderThread._access$1(thread)).setNote(note);
     }
}
