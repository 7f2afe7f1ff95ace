/*
 * Gives the current connection, the DBMS in use and whether partition pruning is available.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.database.TelviRoSupportedDBMS;
import java.sql.Connection;

public interface DBMetaDataDAO {

    Connection getCurrentConnection();

    TelviRoSupportedDBMS getCurrentDBMS();

    Boolean isPartitionPruneAvailable();
}

