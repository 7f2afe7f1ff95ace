/*
 * Orders package versions by revision, using the revision's own compareTo in ascending order, so
 * the lowest revision comes first and names play no part. As in the other comparators, the second
 * constructor argument is ignored.
 */
package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;

import java.util.Comparator;

class DatabaseController$BuilderThread$VersionComparator implements Comparator<DBPackageVersion> {
    final DatabaseController$BuilderThread thread;

    public int compare(DBPackageVersion vers1, DBPackageVersion vers2) {
        return vers1.getRevision().compareTo(vers2.getRevision());
    }
    private DatabaseController$BuilderThread$VersionComparator(DatabaseController$BuilderThread thread){
        this.thread = thread;
    }
    DatabaseController$BuilderThread$VersionComparator(DatabaseController$BuilderThread thread, DatabaseController$BuilderThread$VersionComparator unused){
        this(thread);
    }
}
