/*
 * Orders script packages alphabetically by name, ignoring case, so "Tools" and "tools" compare as
 * equal and "alpha" sorts before "Beta". The package-visible constructor ignores its second
 * argument and passes the thread to the private constructor, which stores it.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;

import java.util.Comparator;

/**
 * Sorts the script packages by name, ignoring case.
 */
class DatabaseController$BuilderThread$PackageComparator implements Comparator<DBScriptPackage> {
    final DatabaseController$BuilderThread thread;

    public int compare(DBScriptPackage pack1, DBScriptPackage pack2) {
        return pack1.getName().compareToIgnoreCase(pack2.getName());
    }
    private DatabaseController$BuilderThread$PackageComparator(DatabaseController$BuilderThread thread){
        this.thread = thread;
    }
    DatabaseController$BuilderThread$PackageComparator(DatabaseController$BuilderThread thread, DatabaseController$BuilderThread$PackageComparator unused){
        this(thread);
    }
}
