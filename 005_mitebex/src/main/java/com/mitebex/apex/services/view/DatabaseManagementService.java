/*
 * Declares database upkeep: expiring and purging stale data, mostly per organization, reporting
 * the current DBMS and partition use, auditing purges, and running lists of schema commands.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.audit.PurgeType;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.model.Person;

import java.util.List;

public interface DatabaseManagementService {

    /**
     * Processes expired data for the given organization.
     */
    public void processExpiredData(long organizationId, long timeoutDuration, boolean purgePersistentNotifications);

    public void processExpiredCoverages(long organizationId);

    public void processExpiredLowUseUserData(long organizationId);

    public void purgeExpiredRevisionData(long organizationId);

    /**
     * Takes only a maximum age, with no organization id, and returns an int.
     */
    public int purgeExpiredPerformanceData(long extendedMaxAge);

    /**
     * Expires runtime data according to the given purge type.
     */
    public void expireRuntimeData(Person loggedInPerson, PurgeType purgeType);

    public TelviRoSupportedDBMS getCurrentDBMS();

    public Boolean isPartitionInUse();

    public void savePurgeAuditEvent(Person loggedInPerson, PurgeType purgeType);
    
    /**
     * The three command lists are named for dropping, creating and the remaining commands.
     */
    void updateDatabase(List<String> dropAllCommands, List<String> createAllCommands, List<String> remainingCommands);

}
