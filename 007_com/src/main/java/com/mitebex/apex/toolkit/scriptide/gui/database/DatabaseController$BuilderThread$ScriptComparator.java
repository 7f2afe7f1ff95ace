/*
 * Orders scripts by name, ignoring case: "init" and "Init" compare as 0, and "A.sql" sorts before
 * "b.sql" because case is folded before the characters are compared. The second constructor
 * argument is ignored.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScript;

import java.util.Comparator;

class DatabaseController$BuilderThread$ScriptComparator implements Comparator<DBScript> {
    final DatabaseController$BuilderThread thread;

    public int compare(DBScript script1, DBScript script2) {
        return script1.getName().compareToIgnoreCase(script2.getName());
    }
    private DatabaseController$BuilderThread$ScriptComparator(DatabaseController$BuilderThread thread){
        this.thread = thread;
    }
    DatabaseController$BuilderThread$ScriptComparator(DatabaseController$BuilderThread thread, DatabaseController$BuilderThread$ScriptComparator unused){
        this(thread);
    }
}
